package com.beltafen.lookbook.components;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.beltafen.LookbookApplication;
import com.beltafen.lookbook.R;
import com.beltafen.lookbook.fragments.LooksHandlerFragment;
import com.beltafen.lookbook.model.LBStream;
import com.beltafen.lookbook.util.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Action bar view of the looks screen. For Hot, New, Top and the streams it is a drop-down whose
 * entries are Hot, New, Top and the streams cached by the streams hub; picking another entry
 * switches the looks screen to that list. Other lists (user looks, feed, a collection) call hideDropDown
 * and show a plain title.
 */
public class LBStreamsToolbar extends LinearLayout
{
	// Entry positions of the fixed lists; the streams follow them
	private static final int	ENTRY_HOT = 0;
	private static final int	ENTRY_NEW = 1;
	private static final int	ENTRY_TOP = 2;
	
	private Spinner					m_spStreams = null;
	private TextView				m_tvTitle = null;
	private ArrayAdapter<String>	m_adapter = null;
	/**
	 * The adapter is built over this list, so m_adapter.add appends here too. setTitle relies on
	 * that when it takes size() - 1 as the new entry's position.
	 */
	private ArrayList<String>		m_zEntries = new ArrayList<String>();
	private Typeface				m_typeface = null;
	private Typeface				m_typefaceBold = null;
	
	/**
	 * Entry of the list this toolbar belongs to. onItemSelected ignores it, which also covers the
	 * selection the spinner reports when it is first laid out.
	 */
	private int						m_nSelected = -1;
	
	public LBStreamsToolbar(Context context)
	{
		super(context);
		
		initViews(context);
	}
	
	private void initViews(Context context)
	{
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		
		m_typeface = LookbookApplication.getInstance().getLBTypeface();
		m_typefaceBold = LookbookApplication.getInstance().getLBTypefaceBold();
		
		m_zEntries.add(Utilities.getStringFromResource(R.string.lbl_hot_stream));
		m_zEntries.add(Utilities.getStringFromResource(R.string.lbl_new_stream));
		m_zEntries.add(Utilities.getStringFromResource(R.string.lbl_top_stream));
		// The cached streams follow the three fixed entries. Every stream position is therefore 3
		// or more and reaches the default branch of onEntrySelected.
		m_zEntries.addAll(getCachedStreamNames());
		
		m_adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, m_zEntries)
		{
			@Override
			public View getView(int nPos, View convertView, ViewGroup parent)
			{
				// The closed drop-down reads as the screen title
				TextView	tv = (TextView) super.getView(nPos, convertView, parent);
				// The bold typeface is set after the text appearance, so it is applied last and is
				// the one the title ends with.
				tv.setTextAppearance(getContext(), R.style.LBActionBarTitleStyle);
				tv.setTypeface(m_typefaceBold);
				return tv;
			}
			
			@Override
			public View getDropDownView(int nPos, View convertView, ViewGroup parent)
			{
				TextView	tv = (TextView) super.getDropDownView(nPos, convertView, parent);
				tv.setTypeface(m_typeface);
				return tv;
			}
		};
		m_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		m_spStreams = new Spinner(context);
		m_spStreams.setAdapter(m_adapter);
		m_spStreams.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int nPos, long id)
			{
				// Negative only until setTitle runs or the spinner reports its first selection.
				if (m_nSelected < 0)
				{
					// No title was set: the spinner's first selection is taken as the current one
					m_nSelected = nPos;
				}
				else if (nPos != m_nSelected)
				{
					onEntrySelected(nPos);
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		addView(m_spStreams, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		m_tvTitle = new TextView(context);
		m_tvTitle.setTextAppearance(context, R.style.LBActionBarTitleStyle);
		m_tvTitle.setTypeface(m_typefaceBold);
		m_tvTitle.setSingleLine(true);
		m_tvTitle.setVisibility(View.GONE);
		addView(m_tvTitle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Names of the streams the streams hub saved in the shared preferences (a JSON array of
	 * streams); empty when nothing was saved yet.
	 */
	private ArrayList<String> getCachedStreamNames()
	{
		ArrayList<String>	zNames = new ArrayList<String>();
		// The streams hub's saved array; an empty value or the stored null_string marker means
		// nothing was saved.
		String				sStreamsData = Utilities.getStringFromSharedPrefs(Utilities.getStringFromResource(R.string.streams_hub_data_key));
		
		if (sStreamsData.length() > 0 && 
			sStreamsData.equals(Utilities.getStringFromResource(R.string.null_string)) == false)
		{
			try
			{
				JSONArray	jzStreams = new JSONArray(sStreamsData);
				for (int i = 0; i < jzStreams.length(); i++)
				{
					String	sName = new LBStream(jzStreams.getJSONObject(i)).getName();
					// Unnamed streams and repeated names are skipped, so each name has exactly one
					// position and indexOf in setTitle finds it.
					if (sName != null && sName.length() > 0 && zNames.contains(sName) == false)
					{
						zNames.add(sName);
					}
				}
			}
			catch (JSONException e)
			{
				// A malformed array still yields the names read before the failing element.
				e.printStackTrace();
			}
		}
		
		return zNames;
	}
	
	/**
	 * Shows the title and selects the matching drop-down entry. A name that is not an entry yet
	 * (a stream missing from the cache) is added as one.
	 */
	public void setTitle(String sTitle)
	{
		m_tvTitle.setText(sTitle);
		
		// A null title still clears the text but leaves the selection as it was.
		if (sTitle != null)
		{
			int		nPos = m_zEntries.indexOf(sTitle);
			if (nPos < 0)
			{
				// Appends to m_zEntries as well and notifies the spinner.
				m_adapter.add(sTitle);
				nPos = m_zEntries.size() - 1;
			}
			
			// Set before setSelection: the spinner then reports this same position, which
			// onItemSelected ignores.
			m_nSelected = nPos;
			m_spStreams.setSelection(nPos);
		}
	}
	
	/**
	 * Replaces the drop-down with the plain title, for lists that are not streams.
	 */
	public void hideDropDown()
	{
		m_spStreams.setVisibility(View.GONE);
		m_tvTitle.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Switches the looks screen this toolbar belongs to (the one in the main content) to the
	 * picked list.
	 */
	private void onEntrySelected(int nPos)
	{
		// The context must be a FragmentActivity; any other context makes this cast throw.
		Fragment	frag = ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentById(R.id.lMainContent);
		if (isShown() == false || (frag instanceof LooksHandlerFragment) == false)
		{
			// Nothing switches from a toolbar that is off screen; keep showing the current list
			m_spStreams.setSelection(m_nSelected);
			return;
		}
		
		LooksHandlerFragment	fragLooks = (LooksHandlerFragment) frag;
		// Recorded before loading, so the spinner's later report of this position is ignored.
		m_nSelected = nPos;
		// The loaders show looks already loaded; those are the previous list's
		fragLooks.clearLooksData();
		switch (nPos)
		{
			case ENTRY_HOT:
				fragLooks.getHotLooks();
				break;
				
			case ENTRY_NEW:
				fragLooks.getNewLooks();
				break;
				
			case ENTRY_TOP:
				fragLooks.getTopLooks();
				break;
				
			default:
				// The entry text is the stream name, the same string setTitle matches against.
				fragLooks.setStream(m_zEntries.get(nPos));
				fragLooks.getStream();
				break;
		}
	}
}
