package com.beltafen.lookbook.components;

import android.content.Context;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltafen.LookbookApplication;

/**
 * Search field shown as the action bar's custom view on the search screen: a single-line query
 * editor whose keyboard offers a search key. The owner hears about the search key through the
 * editor listener.
 */
public class LBSearchBar extends LinearLayout
{
	private EditText		m_edtSearchQuery = null;
	
	public LBSearchBar(Context context)
	{
		super(context);
		
		initViews(context);
	}
	
	private void initViews(Context context)
	{
		setOrientation(HORIZONTAL);
		
		m_edtSearchQuery = new EditText(context);
		// A single line makes the Enter key send the editor action instead of a newline.
		m_edtSearchQuery.setSingleLine(true);
		m_edtSearchQuery.setInputType(InputType.TYPE_CLASS_TEXT);
		// The search key reaches the listener as IME_ACTION_SEARCH.
		m_edtSearchQuery.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		m_edtSearchQuery.setTypeface(LookbookApplication.getInstance().getLBTypeface());
		
		// Width 0 with weight 1 makes the field fill the bar.
		addView(m_edtSearchQuery, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}
	
	public void setSearchQueryEditorListener(TextView.OnEditorActionListener listener)
	{
		m_edtSearchQuery.setOnEditorActionListener(listener);
	}
	
	/**
	 * Puts the query into the field with the cursor at its end; null clears the field.
	 */
	public void setSearchQuery(String sQuery)
	{
		m_edtSearchQuery.setText(sQuery);
		// Moves the cursor to the end of the new text; after a null query the length is 0.
		m_edtSearchQuery.setSelection(m_edtSearchQuery.getText().length());
	}
	
	/**
	 * The query as typed, without leading or trailing spaces
	 */
	public String getSearchQuery()
	{
		return m_edtSearchQuery.getText().toString().trim();
	}
	
	public void hideKeyboard(Context context)
	{
		InputMethodManager		imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// The service can be missing, in which case the keyboard is left as it is.
		if (imm != null)
		{
			imm.hideSoftInputFromWindow(m_edtSearchQuery.getWindowToken(), 0);
		}
	}
}
