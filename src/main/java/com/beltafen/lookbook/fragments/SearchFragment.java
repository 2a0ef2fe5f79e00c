/*
 * Runs the search screen: a search bar placed in the action bar, a filter panel installed as the
 * sliding menu's right-hand secondary menu, and a two-page ViewPager of looks results and people
 * results kept in step with a two-state toggle. The chosen sorting, time and gender filter items
 * are tracked by their title strings, which lets the selection be restored when the view is
 * rebuilt and lets performSearch map each choice to a URL parameter. performSearch URL-encodes the
 * query, appends the filter parameters and passes the URL to the child fragment on the current
 * page. The filter panel is attached only if setMenu was called before onCreateView.
 */
package com.beltafen.lookbook.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.beltafen.LookbookApplication;
import com.beltafen.lookbook.R;
import com.beltafen.lookbook.components.LBSearchBar;
import com.beltafen.lookbook.components.MultiStateToggle;
import com.beltafen.lookbook.components.MultiStateToggle.MultiStateToggleListener;
import com.beltafen.lookbook.components.ScreenSlidePagerAdapter;
import com.beltafen.lookbook.components.SearchFiltersItem;
import com.beltafen.lookbook.util.Utilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SearchFragment extends LBFragment implements View.OnClickListener
{
	/**
	 * Toggle indices double as ViewPager positions and adapter indices: looks is 0 and users is 1,
	 * matching the order the two child fragments are added in onCreateView.
	 */
	private static final int TOGGLE_STATE_LOOKS = 0;
	private static final int TOGGLE_STATE_USERS = 1;


	private LBSearchBar m_vSearchBar = null;
	private MultiStateToggle m_tglSearchType = null;

	/**
	 * Supplied through setMenu and may be null; every use checks it first.
	 */
	private SlidingMenu m_menu = null;

	private LinearLayout m_lSorting = null;
	/**
	 * The three selected-item fields are not cleared in onDestroyView, so after the view is
	 * rebuilt their titles pick the matching newly inflated item.
	 */
	private SearchFiltersItem m_vSelectedSortingItem = null;
	private SearchFiltersItem m_vSortingHypes = null;
	private SearchFiltersItem m_vSortingLatest = null;

	private LinearLayout m_lTime = null;
	private SearchFiltersItem m_vSelectedTimeItem = null;
	private SearchFiltersItem m_vTimeAllTime = null;
	private SearchFiltersItem m_vTimeToday = null;
	private SearchFiltersItem m_vTimeThisWeek = null;
	private SearchFiltersItem m_vTimeThisMonth = null;
	private SearchFiltersItem m_vTimeThisYear = null;

	private LinearLayout m_lGender = null;
	private SearchFiltersItem m_vSelectedGenderItem = null;
	private SearchFiltersItem m_vGenderGuysAndGirls = null;
	private SearchFiltersItem m_vGenderGuys = null;
	private SearchFiltersItem m_vGenderGirls = null;

	private ViewPager m_vpResults = null;
	private ScreenSlidePagerAdapter m_adapterResults = null;

	/**
	 * Page index, 0 or 1, that onStart pushes back into the toggle.
	 */
	private int m_nCurrentPage = 0;


	/**
	 * Last query read by performSearch; onStart writes it back into the search bar.
	 */
	private String m_sSearchQuery = "";



	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);		// enable this fragment to create its own action bar menu
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Built in code rather than inflated; onStart installs it as the action bar's custom view.
		m_vSearchBar = new LBSearchBar(getActivity());
		m_vSearchBar.setSearchQueryEditorListener(
			new OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					// Returning false for any other action leaves that action to the editor's
					// default handling.
					boolean bProcessed = false;


					// The keyboard's search key comes without a key event, the enter key with one
					if ((actionId == EditorInfo.IME_ACTION_SEARCH) || ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))
					{
						performSearch();
						bProcessed = true;
					}

					return bProcessed;
				}
			}
		);


		// m_menu is passed only to supply layout parameters; with attachToRoot false the panel is
		// not added to it here.
		View vFilters = inflater.inflate(R.layout.search_filters_panel, m_menu, false);

		// set typefaces
		((TextView)vFilters.findViewById(R.id.tvSearchFiltersTitle)).setTypeface(LookbookApplication.getInstance().getLBTypefaceBold());
		((TextView)vFilters.findViewById(R.id.tvSearchFiltersHeaderSorting)).setTypeface(LookbookApplication.getInstance().getLBTypefaceBold());
		((TextView)vFilters.findViewById(R.id.tvSearchFiltersHeaderTime)).setTypeface(LookbookApplication.getInstance().getLBTypefaceBold());
		((TextView)vFilters.findViewById(R.id.tvSearchFiltersHeaderGender)).setTypeface(LookbookApplication.getInstance().getLBTypefaceBold());


		m_lSorting = (LinearLayout)vFilters.findViewById(R.id.lSearchFiltersSorting);
		m_vSortingHypes = (SearchFiltersItem)vFilters.findViewById(R.id.vSearchFiltersHypes);
		m_vSortingHypes.setTitle(getString(R.string.search_filter_hypes));
		m_vSortingHypes.setIcons(R.drawable.filters_icon_hypes, R.drawable.filters_icon_hypes_selected);
		m_vSortingLatest = (SearchFiltersItem)vFilters.findViewById(R.id.vSearchFiltersLatest);
		m_vSortingLatest.setTitle(getString(R.string.search_filter_latest));
		m_vSortingLatest.setIcons(R.drawable.filters_icon_latest, R.drawable.filters_icon_latest_selected);

		m_lTime = (LinearLayout)vFilters.findViewById(R.id.lSearchFiltersTime);
		m_vTimeAllTime = (SearchFiltersItem)vFilters.findViewById(R.id.vSearchFiltersAllTime);
		m_vTimeAllTime.setTitle(getString(R.string.search_filter_all_time));
		m_vTimeAllTime.setIcons(R.drawable.filters_icon_all_time, R.drawable.filters_icon_all_time_selected);
		m_vTimeToday = (SearchFiltersItem)vFilters.findViewById(R.id.vSearchFiltersToday);
		m_vTimeToday.setTitle(getString(R.string.search_filter_today));
		m_vTimeToday.setIcons(R.drawable.filters_icon_today, R.drawable.filters_icon_today_selected);
		m_vTimeThisWeek = (SearchFiltersItem)vFilters.findViewById(R.id.vSearchFiltersThisWeek);
		m_vTimeThisWeek.setTitle(getString(R.string.search_filter_this_week));
		m_vTimeThisWeek.setIcons(R.drawable.filters_icon_this_week, R.drawable.filters_icon_this_week_selected);
		m_vTimeThisMonth = (SearchFiltersItem)vFilters.findViewById(R.id.vSearchFiltersThisMonth);
		m_vTimeThisMonth.setTitle(getString(R.string.search_filter_this_month));
		m_vTimeThisMonth.setIcons(R.drawable.filters_icon_this_month, R.drawable.filters_icon_this_month_selected);
		m_vTimeThisYear = (SearchFiltersItem)vFilters.findViewById(R.id.vSearchFiltersThisYear);
		m_vTimeThisYear.setTitle(getString(R.string.search_filter_this_year));
		m_vTimeThisYear.setIcons(R.drawable.filters_icon_this_year, R.drawable.filters_icon_this_year_selected);

		m_lGender = (LinearLayout)vFilters.findViewById(R.id.lSearchFiltersGender);
		m_vGenderGuysAndGirls = (SearchFiltersItem)vFilters.findViewById(R.id.vSearchFiltersGuysAndGirls);
		m_vGenderGuysAndGirls.setTitle(getString(R.string.search_filter_guys_and_girls));
		m_vGenderGuysAndGirls.setIcons(R.drawable.filters_icon_guys_and_girls, R.drawable.filters_icon_guys_and_girls_selected);
		m_vGenderGuys = (SearchFiltersItem)vFilters.findViewById(R.id.vSearchFiltersGuys);
		m_vGenderGuys.setTitle(getString(R.string.search_filter_guys));
		m_vGenderGuys.setIcons(R.drawable.filters_icon_guys, R.drawable.filters_icon_guys_selected);
		m_vGenderGirls = (SearchFiltersItem)vFilters.findViewById(R.id.vSearchFiltersGirls);
		m_vGenderGirls.setTitle(getString(R.string.search_filter_girls));
		m_vGenderGirls.setIcons(R.drawable.filters_icon_girls, R.drawable.filters_icon_girls_selected);


		// On first creation the defaults are Hypes, All time and Guys and girls. On a rebuild the
		// old item belongs to the destroyed view, so its title selects the new counterpart, and
		// any title not matched earlier falls to the last branch; for example an old Latest title
		// selects m_vSortingLatest.
		if (m_vSelectedSortingItem == null)
		{
			m_vSortingHypes.setSelected(true);
			m_vSelectedSortingItem = m_vSortingHypes;
		}
		else
		{
			String sSorting = m_vSelectedSortingItem.getTitle();

			if (sSorting.equals(getString(R.string.search_filter_hypes)) == true)
				m_vSelectedSortingItem = m_vSortingHypes;
			else
				m_vSelectedSortingItem = m_vSortingLatest;

			m_vSelectedSortingItem.setSelected(true);
		}


		if (m_vSelectedTimeItem == null)
		{
			m_vTimeAllTime.setSelected(true);
			m_vSelectedTimeItem = m_vTimeAllTime;
		}
		else
		{
			String sTime = m_vSelectedTimeItem.getTitle();

			// A title equal to the this-month string selects m_vTimeThisMonth; any unmatched title
			// ends on m_vTimeThisYear.
			if (sTime.equals(getString(R.string.search_filter_all_time)) == true)
				m_vSelectedTimeItem = m_vTimeAllTime;
			else if (sTime.equals(getString(R.string.search_filter_today)) == true)
				m_vSelectedTimeItem = m_vTimeToday;
			else if (sTime.equals(getString(R.string.search_filter_this_week)) == true)
				m_vSelectedTimeItem = m_vTimeThisWeek;
			else if (sTime.equals(getString(R.string.search_filter_this_month)) == true)
				m_vSelectedTimeItem = m_vTimeThisMonth;
			else
				m_vSelectedTimeItem = m_vTimeThisYear;

			m_vSelectedTimeItem.setSelected(true);
		}


		if (m_vSelectedGenderItem == null)
		{
			m_vGenderGuysAndGirls.setSelected(true);
			m_vSelectedGenderItem = m_vGenderGuysAndGirls;
		}
		else
		{
			String sGender = m_vSelectedGenderItem.getTitle();

			if (sGender.equals(getString(R.string.search_filter_guys_and_girls)) == true)
				m_vSelectedGenderItem = m_vGenderGuysAndGirls;
			else if (sGender.equals(getString(R.string.search_filter_guys)) == true)
				m_vSelectedGenderItem = m_vGenderGuys;
			else
				m_vSelectedGenderItem = m_vGenderGirls;

			m_vSelectedGenderItem.setSelected(true);
		}


		// All ten items share this fragment's onClick, which tells their groups apart by title.
		m_vSortingHypes.setOnClickListener(this);
		m_vSortingLatest.setOnClickListener(this);
		m_vTimeAllTime.setOnClickListener(this);
		m_vTimeToday.setOnClickListener(this);
		m_vTimeThisWeek.setOnClickListener(this);
		m_vTimeThisMonth.setOnClickListener(this);
		m_vTimeThisYear.setOnClickListener(this);
		m_vGenderGuysAndGirls.setOnClickListener(this);
		m_vGenderGuys.setOnClickListener(this);
		m_vGenderGirls.setOnClickListener(this);


		// LEFT_RIGHT enables the right-hand panel holding the filters; onDestroyView sets the mode
		// back to LEFT.
		if (m_menu != null)
		{
			m_menu.setMode(SlidingMenu.LEFT_RIGHT);
			m_menu.setSecondaryMenu(vFilters);
		}



		View v = inflater.inflate(R.layout.search, container, false);


		m_tglSearchType = (MultiStateToggle)v.findViewById(R.id.vSearchToggle);

		// The order of this string array has to match TOGGLE_STATE_LOOKS and TOGGLE_STATE_USERS.
		String[] szSearchTypes = getResources().getStringArray(R.array.search_type);
		m_tglSearchType.setItems(szSearchTypes);


		m_vpResults = (ViewPager)v.findViewById(R.id.vpSearchResultsContainer);

		// The adapter outlives the view, so the child fragments and their results are reused and
		// rebuilt only when the adapter is missing or empty. Child fragments use the child
		// fragment manager.
		if ((m_adapterResults == null) || (m_adapterResults.getCount() == 0))
		{
			m_adapterResults = new ScreenSlidePagerAdapter(getChildFragmentManager());

			SearchLooksFragment fragSearchLooks = new SearchLooksFragment();
			// Tapping a suggested query fills the bar and searches at once, with whichever toggle
			// state is current at that moment.
			fragSearchLooks.setOnTopSearchQuerySelectedListener(
				new SearchLooksFragment.OnTopSearchQuerySelectedListener()
				{
					@Override
					public void onTopSearchQuerySelected(String sQuery)
					{
						m_vSearchBar.setSearchQuery(sQuery);
						performSearch();
					}
				}
			);

			m_adapterResults.addItem(fragSearchLooks);
			m_adapterResults.addItem(new SearchPeopleFragment());
			m_adapterResults.notifyDataSetChanged();
		}


		m_vpResults.setAdapter(m_adapterResults);


		// A toggle change moves the pager: looks shows all three filter groups, while users hides
		// sorting and time and keeps gender. Each visibility check skips a call when the state
		// already matches.
		m_tglSearchType.setOnStateChangedListener(
			new MultiStateToggleListener()
			{
				@Override
				public void onToggleStateChanged()
				{
					Log.v("Search", "toggleState:" + m_tglSearchType.getSelectedItemIndex());


					switch (m_tglSearchType.getSelectedItemIndex())
					{
						case TOGGLE_STATE_LOOKS:
							m_vpResults.setCurrentItem(0);

							if (m_lSorting.getVisibility() != View.VISIBLE)
								m_lSorting.setVisibility(View.VISIBLE);

							if (m_lTime.getVisibility() != View.VISIBLE)
								m_lTime.setVisibility(View.VISIBLE);

							if (m_lGender.getVisibility() != View.VISIBLE)
								m_lGender.setVisibility(View.VISIBLE);

							m_nCurrentPage = 0;

							break;

						case TOGGLE_STATE_USERS:
							m_vpResults.setCurrentItem(1);

							if (m_lSorting.getVisibility() != View.GONE)
								m_lSorting.setVisibility(View.GONE);

							if (m_lTime.getVisibility() != View.GONE)
								m_lTime.setVisibility(View.GONE);

							if (m_lGender.getVisibility() != View.VISIBLE)
								m_lGender.setVisibility(View.VISIBLE);

							m_nCurrentPage = 1;

							break;
					}
				}
			}
		);


		// Swiping reaches the same state from the other side: the toggle is set to the new page,
		// then the same visibility rules as the toggle listener are applied.
		m_vpResults.setOnPageChangeListener(
			new OnPageChangeListener()
			{
				@Override
				public void onPageScrollStateChanged(int nState) {}

				@Override
				public void onPageScrolled(int nPos, float fPosOffset, int nPosOffsetPixels) {}

				@Override
				public void onPageSelected(int nPos)
				{
					m_nCurrentPage = nPos;
					// The false argument goes to the toggle with the update. The switch below then
					// reads the index it now holds, and setCurrentItem targets the page just
					// selected.
					m_tglSearchType.setSelectedItem(nPos, false);


					switch (m_tglSearchType.getSelectedItemIndex())
					{
						case TOGGLE_STATE_LOOKS:
							m_vpResults.setCurrentItem(0);

							if (m_lSorting.getVisibility() != View.VISIBLE)
								m_lSorting.setVisibility(View.VISIBLE);

							if (m_lTime.getVisibility() != View.VISIBLE)
								m_lTime.setVisibility(View.VISIBLE);

							if (m_lGender.getVisibility() != View.VISIBLE)
								m_lGender.setVisibility(View.VISIBLE);

							m_nCurrentPage = 0;

							break;

						case TOGGLE_STATE_USERS:
							m_vpResults.setCurrentItem(1);

							if (m_lSorting.getVisibility() != View.GONE)
								m_lSorting.setVisibility(View.GONE);

							if (m_lTime.getVisibility() != View.GONE)
								m_lTime.setVisibility(View.GONE);

							if (m_lGender.getVisibility() != View.VISIBLE)
								m_lGender.setVisibility(View.VISIBLE);

							m_nCurrentPage = 1;

							break;
					}
				}
			}
		);


		return v;
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);


		// This menu supplies the miSearchFilter item handled below.
		inflater.inflate(R.menu.search, menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean bEventHandled = true;


		switch (item.getItemId())
		{
			// Opens the filter panel, or closes it if it is showing. This case returns true even
			// when m_menu is null.
			case R.id.miSearchFilter:
				if (m_menu != null)
					if (m_menu.isSecondaryMenuShowing() == true)
						m_menu.toggle(true);
					else
						m_menu.showSecondaryMenu(true);

				break;

			default:
				bEventHandled = super.onOptionsItemSelected(item);

				break;
		}


		return bEventHandled;
	}


	@Override
	public void onStart()
	{
		super.onStart();


		// The casts require the host to be an ActionBarActivity. SHOW_CUSTOM shows the search bar
		// here, and onStop swaps it back for SHOW_TITLE.
		ActionBar bar = ((ActionBarActivity)getActivity()).getSupportActionBar();
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
		bar.setCustomView(m_vSearchBar, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));

		// Reports the fragment's title string through the listener inherited from LBFragment.
		m_listenerVisible.onFragmentVisible(getString(R.string.fragment_search));


		// Restores the remembered page and the last query, since the toggle and bar may belong to
		// a newly built view.
		m_tglSearchType.setSelectedItem(m_nCurrentPage, false);

		Log.v("Search", "query:" + m_sSearchQuery);

		m_vSearchBar.setSearchQuery(m_sSearchQuery);
	}


	@Override
	public void onStop()
	{
		super.onStop();


		((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();


		// Going back to LEFT mode stops the right-hand filter panel from being reached while this
		// view is gone.
		if (m_menu != null)
			m_menu.setMode(SlidingMenu.LEFT);

		// Only view references are cleared; the selected-item fields and the adapter stay set,
		// because onCreateView uses them to restore selections and reuse pages.
		m_vSearchBar = null;
		m_tglSearchType = null;

		m_lSorting = null;
		m_vSortingHypes = null;
		m_vSortingLatest = null;

		m_lTime = null;
		m_vTimeAllTime = null;
		m_vTimeToday = null;
		m_vTimeThisWeek = null;
		m_vTimeThisMonth = null;
		m_vTimeThisYear = null;

		m_lGender = null;
		m_vGenderGuysAndGirls = null;
		m_vGenderGuys = null;
		m_vGenderGirls = null;
	}


	@Override
	public void onClick(View v)
	{
		// Clicks are ignored while the fragment is hidden. The clicked item is marked selected
		// first, then its title decides the group. Clicking the item that is already selected
		// changes nothing else and sends no analytics event.
		if ((isVisible() == true) && (v instanceof SearchFiltersItem))
		{
			SearchFiltersItem item = (SearchFiltersItem)v;
			item.setSelected(true);

			String sTitle = item.getTitle();

			if ((sTitle.equals(getString(R.string.search_filter_hypes)) == true) ||
					(sTitle.equals(getString(R.string.search_filter_latest)) == true))
			{
				// Only a real change deselects the previous item, replaces it and records an
				// analytics event.
				if (sTitle.equals(m_vSelectedSortingItem.getTitle()) == false)
				{
					m_vSelectedSortingItem.setSelected(false);
					m_vSelectedSortingItem = item;


					// The tracker may be null, so the event is sent only when one exists. It
					// carries just a category and an action, with no label or value.
					EasyTracker tracker = EasyTracker.getInstance(getActivity());

					if (tracker != null)
						tracker.send(
							MapBuilder.createEvent(
								Utilities.getStringFromResource(R.string.ga_event_category_filter),
								Utilities.getStringFromResource(R.string.ga_event_action_sort),
								null,
								null
							).build()
						);
				}
			}
			else if ((sTitle.equals(getString(R.string.search_filter_all_time)) == true) ||
					(sTitle.equals(getString(R.string.search_filter_today)) == true) ||
					(sTitle.equals(getString(R.string.search_filter_this_week)) == true) ||
					(sTitle.equals(getString(R.string.search_filter_this_month)) == true) ||
					(sTitle.equals(getString(R.string.search_filter_this_year)) == true))
			{
				// Same pattern for the time group: swap the selection, then log a time-filter
				// event.
				if (sTitle.equals(m_vSelectedTimeItem.getTitle()) == false)
				{
					m_vSelectedTimeItem.setSelected(false);
					m_vSelectedTimeItem = item;


					EasyTracker tracker = EasyTracker.getInstance(getActivity());

					if (tracker != null)
						tracker.send(
							MapBuilder.createEvent(
								Utilities.getStringFromResource(R.string.ga_event_category_filter),
								Utilities.getStringFromResource(R.string.ga_event_action_time),
								null,
								null
							).build()
						);
				}
			}
			else if ((sTitle.equals(getString(R.string.search_filter_guys_and_girls)) == true) ||
					(sTitle.equals(getString(R.string.search_filter_guys)) == true) ||
					(sTitle.equals(getString(R.string.search_filter_girls)) == true))
			{
				// Same pattern for the gender group, logged as a gender-filter event.
				if (sTitle.equals(m_vSelectedGenderItem.getTitle()) == false)
				{
					m_vSelectedGenderItem.setSelected(false);
					m_vSelectedGenderItem = item;


					EasyTracker tracker = EasyTracker.getInstance(getActivity());

					if (tracker != null)
						tracker.send(
							MapBuilder.createEvent(
								Utilities.getStringFromResource(R.string.ga_event_category_filter),
								Utilities.getStringFromResource(R.string.ga_event_action_gender),
								null,
								null
							).build()
						);
				}
			}
		}
	}


	/**
	 * The panel is attached only in onCreateView, so a menu set later gets no filter panel until
	 * the view is rebuilt.
	 */
	public void setMenu(SlidingMenu menu)
	{
		m_menu = menu;
	}


	private void performSearch()
	{
		// Does nothing while hidden. An empty query shows an error message, sends no request and
		// leaves the keyboard open.
		if (isVisible() == true)
		{
			m_sSearchQuery = m_vSearchBar.getSearchQuery();


			if (m_sSearchQuery.length() == 0)		// display error if search query empty
				Utilities.displayMsg(getString(R.string.error_msg_no_search_query));
			else
			{
				try
				{
					// URLEncoder turns spaces into plus signs, so "red coat" becomes "red+coat".
					// The same encoded string is sent as the analytics label.
					String sEncodedQuery = URLEncoder.encode(m_sSearchQuery, "UTF-8");		// encode search query
					String sURL;


					// The toggle index, not m_nCurrentPage, picks the search type and the child
					// fragment that receives the URL.
					switch (m_tglSearchType.getSelectedItemIndex())		// switch to corresponding search fragment
					{
						case TOGGLE_STATE_LOOKS:
							EasyTracker tracker = EasyTracker.getInstance(getActivity());

							if (tracker != null)
								tracker.send(
									MapBuilder.createEvent(
										Utilities.getStringFromResource(R.string.ga_event_category_search),
										Utilities.getStringFromResource(R.string.ga_event_action_search_looks),
										sEncodedQuery,
										null
									).build()
								);

							// The encoded query fills the format argument of the API string. Each
							// filter then appends "&" plus its parameter string.
							sURL = getString(R.string.api_search_looks, sEncodedQuery);		// compose URL

							// process sorting filter
							String sSorting = m_vSelectedSortingItem.getTitle();

							if (sSorting.equals(getString(R.string.search_filter_hypes)) == true)
								sURL += "&" + getString(R.string.looks_param_hypes);
							else
								sURL += "&" + getString(R.string.looks_param_latest);


							// process time filter
							String sTime = m_vSelectedTimeItem.getTitle();

							// All time matches no branch, so it adds no time parameter.
							if (sTime.equals(getString(R.string.search_filter_today)) == true)
								sURL += "&" + getString(R.string.looks_param_today);
							else if (sTime.equals(getString(R.string.search_filter_this_week)) == true)
								sURL += "&" + getString(R.string.looks_param_this_week);
							else if (sTime.equals(getString(R.string.search_filter_this_month)) == true)
								sURL += "&" + getString(R.string.looks_param_this_month);
							else if (sTime.equals(getString(R.string.search_filter_this_year)) == true)
								sURL += "&" + getString(R.string.looks_param_this_year);


							// process gender filter
							String sGender = m_vSelectedGenderItem.getTitle();

							// Any gender title other than the first two falls to the girls
							// parameter.
							if (sGender.equals(getString(R.string.search_filter_guys_and_girls)) == true)
								sURL += "&" + getString(R.string.looks_param_both);
							else if (sGender.equals(getString(R.string.search_filter_guys)) == true)
								sURL += "&" + getString(R.string.looks_param_guys);
							else
								sURL += "&" + getString(R.string.looks_param_girls);


							// Index 0 holds the looks fragment because of the order items were
							// added, which is what makes this cast hold.
							SearchLooksFragment frag = (SearchLooksFragment)m_adapterResults.getItem(TOGGLE_STATE_LOOKS);
							frag.setSearchURL(sURL);

							break;

						case TOGGLE_STATE_USERS:
							EasyTracker trackerUsers = EasyTracker.getInstance(getActivity());

							if (trackerUsers != null)
								trackerUsers.send(
									MapBuilder.createEvent(
										Utilities.getStringFromResource(R.string.ga_event_category_search),
										Utilities.getStringFromResource(R.string.ga_event_action_search_users),
										sEncodedQuery,
										null
									).build()
								);

							// People search applies only the gender filter, and it reuses the
							// looks parameter strings.
							sURL = getString(R.string.api_search_users, sEncodedQuery);		// compose URL


							// process gender filter
							String sGenderUsers = m_vSelectedGenderItem.getTitle();

							if (sGenderUsers.equals(getString(R.string.search_filter_guys_and_girls)) == true)
								sURL += "&" + getString(R.string.looks_param_both);
							else if (sGenderUsers.equals(getString(R.string.search_filter_guys)) == true)
								sURL += "&" + getString(R.string.looks_param_guys);
							else
								sURL += "&" + getString(R.string.looks_param_girls);


							// Index 1 holds SearchPeopleFragment, the second item added to the
							// adapter.
							SearchPeopleFragment fragSearchPeople = (SearchPeopleFragment)m_adapterResults.getItem(TOGGLE_STATE_USERS);
							fragSearchPeople.setSearchURL(sURL);

							break;
					}
				}
				catch (UnsupportedEncodingException e)
				{
					// The exception is only printed. The keyboard is still hidden below, and no
					// URL is passed on.
					e.printStackTrace();
				}


				// Runs after every non-empty query, including one whose encoding failed.
				m_vSearchBar.hideKeyboard(getActivity());
			}
		}
	}
}
