/*
 * Shows one collection as a list row: a header with a title and an optional description, above a
 * horizontal gallery of the collection's looks. setCollection binds the data and picks one of two
 * modes. In viewing mode, tapping the header or a look pushes a fragment into the main content
 * area. In edit mode, setLookToAdd prepends an Add tile when the collection lacks that look, and
 * tapping that tile or the look itself sends an add or remove request. The response handlers
 * update the shared collection object and report the change through OnCollectionChangedListener,
 * and setCollection must run before setLookToAdd because the latter uses the collection and the
 * adapter it builds.
 */
package com.beltafen.lookbook.components;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.beltafen.LookbookApplication;
import com.beltafen.lookbook.R;
import com.beltafen.lookbook.fragments.LooksHandlerFragment;
import com.beltafen.lookbook.fragments.ShowScreenFragment;
import com.beltafen.lookbook.model.LBCollection;
import com.beltafen.lookbook.model.LBLook;
import com.beltafen.lookbook.util.LBClient;
import com.beltafen.lookbook.util.LBHttpResponseHandler;
import com.beltafen.lookbook.util.LBSession;
import com.beltafen.lookbook.util.Utilities;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionsListItem extends RelativeLayout 
{
	private RelativeLayout m_lHeader = null;
	private TextView 	m_tvTitle = null;
	private TextView 	m_tvDescription = null;
	private Gallery 	m_galLooks = null;
	private CollectionLooksAdapter	m_adapter = null;
	
	/**
	 * True until setCollection says otherwise; it decides which click listeners are attached and
	 * whether setLookToAdd inserts the Add tile.
	 */
	private boolean 	m_bInViewingMode = true;
	/**
	 * The look that an edit-mode row adds or removes; its ID is appended to the request URL and
	 * applied to m_collection on success.
	 */
	private LBLook		m_lookToAdd = null;
	/**
	 * Shared with the response handlers, which change its look list in place after a successful
	 * request.
	 */
	private LBCollection		m_collection = null;
	
	private OnCollectionChangedListener 	m_listenerCollection = null;
	
	public CollectionsListItem(Context context) 
	{
		super(context);
		
		initViews(context);
	}

	public CollectionsListItem(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		initViews(context);
	}

	public CollectionsListItem(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		
		initViews(context);
	}
	
	private void initViews(Context context)
	{
		// Inflates with attach set to true, into this view itself, so the IDs below are found
		// among its own children.
		LayoutInflater.from(context).inflate(R.layout.collections_list_item, this, true);
		
		m_lHeader = (RelativeLayout) findViewById(R.id.lCollectionsListItemHeader);
		m_tvTitle = (TextView) findViewById(R.id.tvCollectionsListItemTitle);
		m_tvDescription = (TextView) findViewById(R.id.tvCollectionsListItemDescription);
		m_galLooks = (Gallery) findViewById(R.id.galCollectionsListItemLooks);
		
		m_tvTitle.setTypeface(LookbookApplication.getInstance().getLBTypefaceBold());

		// Set the empty view shown while the gallery has no items
		TextView		tvEmptyView = (TextView) findViewById(R.id.tvCollectionsListItemEmptyView);
		tvEmptyView.setTypeface(LookbookApplication.getInstance().getLBTypefaceBold());
		// The gallery shows this label by itself whenever the adapter count is zero.
		m_galLooks.setEmptyView(tvEmptyView);
	}
	
	public void setCollection(LBCollection collection, boolean bInViewingMode)
	{
		m_collection = collection;
		m_bInViewingMode = bInViewingMode;
		
		if (m_bInViewingMode)
		{
			// The header opens the collection's full look list only in viewing mode; edit mode
			// clears any listener left from an earlier binding of a reused row.
			m_lHeader.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					pushCollectionList(m_collection);
				}
			});
		}
		else
		{
			m_lHeader.setOnClickListener(null);
		}
		
		m_tvTitle.setText(collection.getName());
		if (collection.hasDescription())
		{
			m_tvDescription.setText(collection.getDescription());
			m_tvDescription.setVisibility(View.VISIBLE);
		}
		else
		{
			m_tvDescription.setVisibility(View.GONE);
		}
		
		// A fresh adapter on each call drops any Add tile from an earlier setLookToAdd; its
		// overridden add does not notify, hence the explicit notifyDataSetChanged after the loop.
		m_adapter = new CollectionLooksAdapter(getContext(), new ArrayList<LBLook>());
		m_galLooks.setAdapter(m_adapter);
		ArrayList<LBLook>	zLooks = collection.getLooks();
		for (int i = 0; i < zLooks.size(); i++)
		{
			m_adapter.add(zLooks.get(i));
		}
		m_adapter.notifyDataSetChanged();
		
		if (m_bInViewingMode)
		{
			m_galLooks.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int nPos, long id) 
				{
					if (m_collection != null)
					{
						// Indexes the collection's own list rather than the adapter; in viewing
						// mode no Add tile is inserted, so the two positions match.
						pushShowScreenFragment(m_collection.getLooks().get(nPos));
					}
				}
			});
		}
		else
		{
			m_galLooks.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int nPos, long id) 
				{
					// A look at position 0 with no small photo URL is taken as the Add tile.
					// Tapping the look being added also calls onAddLookToCollection, which then
					// sends a delete because hasLook is true. Taps on other looks do nothing.
					LBLook		look = m_adapter.getItem(nPos);
					
					if (nPos == 0 &&
						(look.getPhotoSmallURL() == null || look.getPhotoSmallURL().length() == 0))
					{
						// Click on the Add button
						onAddLookToCollection();
					}
					else if (look.getID() == m_lookToAdd.getID())
					{
						onAddLookToCollection();
					}
				}
			});
		}
	}

	public void setSelection(int nPos)
	{
		m_galLooks.setSelection(nPos);
	}
	
	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener l)
	{
		m_galLooks.setOnItemSelectedListener(l);
	}
	
	/**
	 * Must follow setCollection. In viewing mode only the field is stored. Otherwise a blank
	 * LBLook goes to position 0 as the Add tile when the collection lacks the look; when it
	 * already holds the look, no tile is added and the user removes it by tapping the look.
	 */
	public void setLookToAdd(LBLook look)
	{
		m_lookToAdd = look;
		
		if (!m_bInViewingMode)
		{
			// Add a dummy look to the beginning of the gallery to represent the Add button if 
			// this collection doesn't already contain this look
			if (m_collection.hasLook(m_lookToAdd.getID()) == false)
			{
				m_adapter.insert(new LBLook(), 0);
				m_adapter.notifyDataSetChanged();
			}
		}		
	}
	
	/**
	 * Does nothing without a collection or when checkLogin fails. The endpoint is the resource
	 * string formatted with the collection ID, with the look ID appended: collection 7 and look 42
	 * give the formatted text for 7 followed by 42. The request is a POST to add or a DELETE to
	 * remove, chosen by whether the collection already holds the look.
	 */
	private void onAddLookToCollection()
	{
		if (m_collection != null && LBSession.getSession().checkLogin(getContext()))
		{
			String 		sURL = String.format(Utilities.getStringFromResource(R.string.api_collections_add_look), 
					m_collection.getID());
			sURL += m_lookToAdd.getID();

			if (m_collection.hasLook(m_lookToAdd.getID()) == false)
			{
				LBClient.post(sURL, null, new AddLookToCollectionResponseHandler());
			}
			else
			{
				// Already in this collection
				LBClient.delete(getContext(), sURL, new RemoveLookFromCollectionResponseHandler());
			}
		}
	}

	private void pushCollectionList(LBCollection collection)
	{
		LooksHandlerFragment 	frag = new LooksHandlerFragment();
		frag.setListType(LooksHandlerFragment.LOOKS_COLLECTION);
		frag.setCollection(String.valueOf(collection.getID()), collection.getName());

		// Casting the context means this row must live in a FragmentActivity. The transaction
		// replaces lMainContent and is added to the back stack so Back returns here, and
		// commitAllowingStateLoss lets the commit go through even after the activity state was
		// saved.
		FragmentManager 		fragmentManager = ((FragmentActivity)getContext()).getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.lMainContent, frag, null).addToBackStack(null).commitAllowingStateLoss();
	}
	
	private void pushShowScreenFragment(LBLook look)
	{
		// Ignores taps while the row is not on screen.
		if (isShown())
	        {
			ShowScreenFragment 	frag = new ShowScreenFragment();
			frag.setLook(look);

			FragmentManager 	fragmentManager = ((FragmentActivity)getContext()).getSupportFragmentManager();
			fragmentManager.beginTransaction().replace(R.id.lMainContent, frag, null).addToBackStack(null).commitAllowingStateLoss();			
		}
	}
	
	//-------------------------------------------------------------
	// Adapter for the Looks gallery
	
	private class CollectionLooksAdapter extends ArrayAdapter<LBLook>
	{
		/**
		 * View holder kept in each row view's tag, so getView skips findViewById on recycled
		 * views.
		 */
		public class LBCollectionLookWrapper
		{
			public SquareImageView	ivLook = null;
			public TextView			tvAddLookLbl = null;
		}
		
		private LayoutInflater	m_inflater = null;
		/**
		 * Backing list used by every overridden accessor below; none of them reads the list handed
		 * to the super constructor.
		 */
		private ArrayList<LBLook>	m_zLooks = new ArrayList<LBLook>();
		
		public CollectionLooksAdapter(Context context, ArrayList<LBLook> zItems) 
		{
			super(context, 0, zItems);
			
			m_inflater = LayoutInflater.from(context);
			m_zLooks.clear();
			m_zLooks.addAll(zItems);
		}

		@Override
		public LBLook getItem(int nPos)
		{
			// Returns null past the end instead of throwing; getItemId returns -1 in the same
			// case.
			return nPos < m_zLooks.size() ? m_zLooks.get(nPos) : null;
		}
		
		@Override
		public long getItemId(int nPos)
		{
			return nPos < m_zLooks.size() ? m_zLooks.get(nPos).getID() : -1;
		}
		
		@Override
		public int getCount()
		{
			return m_zLooks.size();
		}

		/**
		 * Unlike ArrayAdapter's own add, this one does not notify observers, so callers must call
		 * notifyDataSetChanged.
		 */
		@Override
		public void add(LBLook look)
		{
			m_zLooks.add(look);
		}
		
		@Override
		public void insert(LBLook look, int nPos)
		{
			m_zLooks.add(nPos, look);
		}
		
		/**
		 * Removes only the first look whose ID matches; when nothing matches the list stays
		 * unchanged.
		 */
		@Override
		public void remove(LBLook lookToRemove)
		{
			// Search for the look by ID and remove it
			int		nIndexToRemove = -1;
			for (int i = 0; i < m_zLooks.size(); i++)
			{
				LBLook	look = m_zLooks.get(i);
				if (look.getID() == lookToRemove.getID())
				{
					nIndexToRemove = i;
					break;
				}
			}
			
			if (nIndexToRemove >= 0)
			{
				m_zLooks.remove(nIndexToRemove);
			}
		}
		
		@Override 
		public View getView(int nPos, View view, ViewGroup parent)
		{
			LBCollectionLookWrapper 	wrapper = null;
			
			if (view == null)
			{
				wrapper = new LBCollectionLookWrapper();
				view = m_inflater.inflate(R.layout.collections_look_item, parent, false);
				wrapper.ivLook = (SquareImageView) view.findViewById(R.id.ivCollectionsLookItemLook);
				wrapper.tvAddLookLbl = (TextView) view.findViewById(R.id.tvCollectionsLookItemAddLookLbl);
				view.setTag(wrapper);
			}
			else
			{
				wrapper = (LBCollectionLookWrapper) view.getTag();
			}
			
			// Views are recycled, so a view once turned into the Add button gets its image back
			// and its label hidden when later reused for a real look.
			if (nPos < getCount())
			{
				LBLook 		look = getItem(nPos);
				if (look != null)
				{
					// A look with a photo shows the image and hides the Add label; a photo-less
					// look at position 0 shows the label instead.
					if (look.getPhotoSmallURL() != null && 
						look.getPhotoSmallURL().length() > 0)
					{
						wrapper.ivLook.setVisibility(View.VISIBLE);
						wrapper.tvAddLookLbl.setVisibility(View.GONE);
						ImageLoader.getInstance().displayImage(look.getPhotoSmallURL(), wrapper.ivLook);
					}
					else if (nPos == 0)
					{
						// Create the Add button
						wrapper.ivLook.setVisibility(View.GONE);
						wrapper.tvAddLookLbl.setVisibility(View.VISIBLE);
						wrapper.tvAddLookLbl.setTypeface(LookbookApplication.getInstance().getLBTypefaceBold());
					}
				}
			}
			
			return view;
		}
		
		/**
		 * Item IDs are look IDs, which stay with their look as positions shift, for example after
		 * the Add tile is inserted at 0.
		 */
		@Override
	    public boolean hasStableIds() 
	    {
			return true;
	    }
	}
	
	public void setOnCollectionChangedListener(OnCollectionChangedListener listener)
	{
		m_listenerCollection = listener;
	}
	
	/**
	 * bLookAdded is true from the add handler and false from the remove handler.
	 */
	public void notifyListenersCollectionChanged(boolean bLookAdded, int nCollectionID)
	{
		if (m_listenerCollection != null)
		{
			m_listenerCollection.onLookAddedToCollection(bLookAdded, nCollectionID);
		}
	}
	
	//-------------------------------------------------------------
	// Removal from Collections

	private class RemoveLookFromCollectionResponseHandler extends LBHttpResponseHandler 
	{
	    	@Override
	    	public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj) 
	    	{
	    		// Responses that arrive after the row has left the screen are dropped, so neither
	    		// the collection nor the listener hears about them.
	    		if (isShown())
	    		{
		    		try 
		    		{
		    			// The body must hold a boolean under the success key; a missing or
		    			// non-boolean value throws JSONException, which shows the error message.
		    			boolean			bSuccess = jsonObj.getBoolean(Utilities.getStringFromResource(R.string.response_key_success));
		    			if (bSuccess)
		    			{
		    			    EasyTracker easyTracker = EasyTracker.getInstance(getContext());
		    			    if (easyTracker != null)
		    			    {
		    			    	easyTracker.send(MapBuilder
		    			        	  .createEvent(Utilities.getStringFromResource(R.string.ga_event_category_collection), 
		    			        	               Utilities.getStringFromResource(R.string.ga_event_action_remove_from_collection),     // Event action
		    			        	               null,   // Event label
		    			        	               null)            // Event value
		    			        	  .build()
		    			    	);
		    			    }

		    	        		// Updates the shared collection so a later tap on this row sends a
		    	        		// POST again.
		    	        		m_collection.removeLook(m_lookToAdd.getID());
		    	        		
		    	        		// Notify the listener that the collection changed
		    	        		notifyListenersCollectionChanged(false, m_collection.getID());
		    	        	}
		    	        else
		    	        	{
		    	        		Utilities.displayMsg(Utilities.getStringFromResource(R.string.error_msg_add_to_collection));
		    	        	}
	    	        } catch (JSONException e) 
	    	        {
					Utilities.displayMsg(Utilities.getStringFromResource(R.string.error_msg_add_to_collection));
					e.printStackTrace();
	    	        }
	    		}
	    	}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable e, JSONObject jsonObj) 
		{
			if (isShown())
			{
				switch (statusCode)
				{
					// On 401 the session is logged out and checkLogin is called to ask the user to
					// log in again; other codes show the error message.
					case HttpStatus.SC_UNAUTHORIZED:
								LBSession.getSession().logout(false);
								LBSession.getSession().checkLogin(getContext());
								break;
							
					default: 
								Utilities.displayMsg(Utilities.getStringFromResource(R.string.error_msg_add_to_collection));
								break;
				}				
			}
		}
	};
	
	//-------------------------------------------------------------
	// Add to Collections

	private class AddLookToCollectionResponseHandler extends LBHttpResponseHandler 
	{
	    	@Override
	    	public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj) 
	    	{
	    		if (isShown())
	    		{
		    		try 
		    		{
		    			boolean			bSuccess = jsonObj.getBoolean(Utilities.getStringFromResource(R.string.response_key_success));
		    			if (bSuccess)
		    			{
		    			    EasyTracker easyTracker = EasyTracker.getInstance(getContext());
		    			    if (easyTracker != null)
		    			    {
		    			    	easyTracker.send(MapBuilder
		    			        	  .createEvent(Utilities.getStringFromResource(R.string.ga_event_category_collection), 
		    			        	               Utilities.getStringFromResource(R.string.ga_event_action_add_to_collection),     // Event action
		    			        	               null,   // Event label
		    			        	               null)            // Event value
		    			        	  .build()
		    			    	);
		    			    }

		    	        		// Marks the look as added so the next tap on it sends a DELETE.
		    	        		m_collection.addLook(m_lookToAdd.getID());
		    	        		
		    	        		// Notify the listener that the collection changed
		    	        		notifyListenersCollectionChanged(true, m_collection.getID());
		    	        	}
		    	        else
		    	        	{
		    	        		Utilities.displayMsg(Utilities.getStringFromResource(R.string.error_msg_add_to_collection));
		    	        	}
	    	        } catch (JSONException e) 
	    	        {
					Utilities.displayMsg(Utilities.getStringFromResource(R.string.error_msg_add_to_collection));
					e.printStackTrace();
	    	        }
	    		}
	    	}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable e, JSONObject jsonObj) 
		{
			if (isShown())
			{
				switch (statusCode)
				{
					case HttpStatus.SC_UNAUTHORIZED:
								LBSession.getSession().logout(false);
								LBSession.getSession().checkLogin(getContext());
								break;
							
					default: 
								Utilities.displayMsg(Utilities.getStringFromResource(R.string.error_msg_add_to_collection));
								break;
				}				
			}
		}
	};
	
	/**
	 * Implemented by the row's owner to learn which collection gained or lost the look after a
	 * successful request.
	 */
	public interface OnCollectionChangedListener
	{
		public void onLookAddedToCollection(boolean bLookAdded, int nCollectionID);
	}
}
