/*
 * Shows a sectioned list of item categories and returns the one the user taps to the calling
 * activity. onCreate calls initViews, which styles the toolbar, fills the adapter through
 * initCategories and then attaches it and a click listener. A tap on a category row passes its
 * string to selectCategory, which puts it in the result intent, sets RESULT_OK and closes the
 * screen. Header rows sit in the same adapter but are ignored on click.
 */
package com.beltafen.lookbook;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.beltafen.LookbookApplication;
import com.beltafen.lookbook.components.ListHeaderItem;
import com.beltafen.lookbook.components.ListItem;
import com.beltafen.lookbook.components.ListItemAdapter;
import com.beltafen.lookbook.components.ListWithHeadersView;
import com.beltafen.lookbook.model.LBItemCategory;
import com.beltafen.lookbook.util.CustomTypefaceSpan;

import java.util.ArrayList;

public class CategoryPickerActivity extends ActionBarActivity
{
	private ListWithHeadersView m_lvCategories = null;
	private ArrayAdapter<ListItem> m_adapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		initViews();
	}
	
	// region -------------------------- Private methods ------------------------------
	
	private void initViews()
	{
		setContentView(R.layout.category_picker);
		
		// Set up the app-bar toolbar
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		// Without a toolbar in the layout, the title is not set and no support action bar is
		// installed.
		if (toolbar != null)
		{
			toolbar.setTitleTextAppearance(this, R.style.LBActionBarTitleStyle);
			
			String sTitle = getString(R.string.title_categories);
			SpannableString spanTitle = new SpannableString(sTitle);
			// The span covers the whole title, from index 0 to its length, so every character uses
			// the bold typeface.
			spanTitle.setSpan(new CustomTypefaceSpan("", LookbookApplication.getInstance().getLBTypefaceBold()),
							  0, sTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			toolbar.setTitle(spanTitle);
			
			// Use the toolbar as the action bar as well
			setSupportActionBar(toolbar);
		}
		
		m_lvCategories = (ListWithHeadersView)findViewById(R.id.lvCategoryPicker);		
		m_adapter = new ListItemAdapter(this, new ArrayList<ListItem>());
		// The adapter is filled before it is attached to the list, so the first layout already
		// shows every row.
		initCategories();
		m_lvCategories.setAdapter(m_adapter);
		
		m_lvCategories.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int nPos, long id)
			{
				ListItem item = m_adapter.getItem(nPos);
				// Header rows are not CategoryListItem, so taps on them do nothing.
				if (item instanceof CategoryListItem)
					selectCategory(((CategoryListItem)item).getCategory());
			}
		});
	}
	
	private void initCategories()
	{
		// Sections appear in fixed order, each header followed by its categories. If
		// getShoeCategories returned two strings, the Shoes header would be followed by exactly
		// two rows before Accessories.
		m_adapter.add(new ListHeaderItem("Clothing"));
		for(String sCategory : LBItemCategory.getClothingCategories())
			m_adapter.add(new CategoryListItem(sCategory));
		
		m_adapter.add(new ListHeaderItem("Shoes"));
		for(String sCategory : LBItemCategory.getShoeCategories())
			m_adapter.add(new CategoryListItem(sCategory));
		
		m_adapter.add(new ListHeaderItem("Accessories"));
		for(String sCategory : LBItemCategory.getAccessoryCategories())
			m_adapter.add(new CategoryListItem(sCategory));		
		
		m_adapter.add(new ListHeaderItem("Beauty"));
		for(String sCategory : LBItemCategory.getBeautyCategories())
			m_adapter.add(new CategoryListItem(sCategory));	
		
		m_adapter.add(new ListHeaderItem("Life"));
		for(String sCategory : LBItemCategory.getLifeCategories())
			m_adapter.add(new CategoryListItem(sCategory));	
	}
	
	private void selectCategory(String sCategory)
	{
		Intent intent = new Intent();
		// The caller reads the chosen category from the result intent under the
		// item_param_category_id key.
		intent.putExtra(getString(R.string.item_param_category_id), sCategory);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	// endregion
	
	// region ------------------------- List item classes -------------------------------------------------------------------

	public class CategoryListItem implements ListItem
	{
		private String m_sCategory = "";
		/**
		 * Reassigned on every getView call, so it refers to the most recently built row's text
		 * view.
		 */
		public TextView tvCategory = null;
		
		public CategoryListItem(String sCategory)
		{
			m_sCategory = sCategory;
		}
		
		public String getCategory()
		{
			return m_sCategory;
		}
		
		@Override
		public int getViewType()
		{
			// The ordinal of ITEM_ROW is the adapter view type for category rows.
			return ListWithHeadersView.RowType.ITEM_ROW.ordinal();
		}
	
		@Override
		public View getView(int nPos, LayoutInflater inflater, View convertView, ViewGroup parent)
		{
			// A new row is inflated on every call, and convertView is not reused.
			View view = inflater.inflate(R.layout.tab_category, parent, false);
			tvCategory = (TextView)view.findViewById(R.id.tvCategory);
			tvCategory.setText(m_sCategory);
			
			return view;
		}
	}

}
