/*
 * Lists the stream categories in a grid that has a header with three fixed tiles, and opens a
 * LooksHandlerFragment for whichever tile or stream is tapped. The list of streams lives in the
 * fragment, not in the view, so it outlives onDestroyView; the adapter reads that list directly.
 * onStart fills the list either from the JSON array cached in shared preferences or, when that
 * cache is empty, from a network request whose handler also writes the cache. Every navigation
 * replaces the main content area and adds the change to the back stack.
 */
package com.beltafen.lookbook.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.beltafen.lookbook.R;
import com.beltafen.lookbook.components.HeaderGridView;
import com.beltafen.lookbook.components.SquareImageView;
import com.beltafen.lookbook.model.LBStream;
import com.beltafen.lookbook.util.LBClient;
import com.beltafen.lookbook.util.LBHttpResponseHandler;
import com.beltafen.lookbook.util.LBSession;
import com.beltafen.lookbook.util.Utilities;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamsFragment extends LBFragment
{
	private HeaderGridView m_gvStreams = null;
	private StreamAdapter m_adapter = null;
	/**
	 * Shared with StreamAdapter, which reads its size and entries directly. It is only appended
	 * to, so each fill happens only while it is empty.
	 */
	private ArrayList<LBStream> m_zStreams = new ArrayList<LBStream>() ;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	outState.putString(Utilities.getStringFromResource(R.string.save_state_bug_fix_key), Utilities.getStringFromResource(R.string.save_state_bug_fix_val));
    	super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	setTitle(getString(R.string.title_streams));
    	View v = inflater.inflate(R.layout.streams, container, false);
    	
    	m_gvStreams = (HeaderGridView) v.findViewById(R.id.gvStreams);

    	// The header is not selectable, because addHeaderView gets false; its three tiles take
    	// taps through their own click listeners instead.
    	View vHeader = inflater.inflate(R.layout.streams_header, container, false);
    	View vHot = vHeader.findViewById(R.id.lStreamHot);
    	View vNew = vHeader.findViewById(R.id.lStreamNew);
    	View vTop = vHeader.findViewById(R.id.lStreamTop);
    	
    	vHot.setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
				pushHotFragment();
				
			}
		});
    	
    	vNew.setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
				pushNewFragment();
			}
		});
    	
    	vTop.setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
				pushTopFragment();
			}
		});
    	
    	m_gvStreams.addHeaderView(vHeader, null, false);
    	
    	m_adapter = new StreamAdapter(getActivity());
    	m_gvStreams.setAdapter(m_adapter);
    	m_gvStreams.setOnItemClickListener(new AdapterView.OnItemClickListener()
    	{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int nPos, long id)
			{
				// Grid positions count the header, so position 0 is skipped here and
				// pushStreamFragment shifts the position before it indexes the list.
				if (nPos > 0)
				{
					pushStreamFragment(nPos);
				}
			}    		
    	});
    	
    	return v;
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    	Utilities.trackScreen(getActivity(), R.string.ga_screen_streams);
    	m_listenerVisible.onFragmentVisible(getString(R.string.fragment_stream));
    	
    	String sStreamsData = Utilities.getStringFromSharedPrefs(Utilities.getStringFromResource(R.string.streams_hub_data_key));
		
		// A missing cache or the stored null-string marker triggers a network request. Any other
		// cached value is used instead, so a fetch happens only while the cache is empty.
		if (sStreamsData.length() == 0 || sStreamsData.equals(Utilities.getStringFromResource(R.string.null_string)))
		{
			getStreams();
		}
		else if (m_zStreams.size() == 0)
		{
			try
			{
				addStreams(new JSONArray(sStreamsData));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
    }
    
    @Override
    public void onDestroyView()
    {
    	super.onDestroyView();
    	m_gvStreams = null;
    	m_adapter = null;
    }
    
    private void getStreams()
    {
    	LBClient.get(getActivity(), getString(R.string.api_streams), null, new GetStreamsResponseHandler());
    }
    
    /**
     * Parses each entry into an LBStream and appends it. Entries parsed before a JSONException
     * stay in the list, but then the adapter is not notified. m_adapter must already exist, so
     * this runs only after onCreateView.
     */
    private void addStreams(JSONArray jzStreams) throws JSONException
    {
    	for (int i = 0; i < jzStreams.length(); i++)
		{
			LBStream stream = new LBStream(jzStreams.getJSONObject(i));
			m_zStreams.add(stream);
		}
    	
    	m_adapter.notifyDataSetChanged();
    }
    
    private void pushHotFragment()
    {
    	LooksHandlerFragment frag = new LooksHandlerFragment();
    	frag.setListType(LooksHandlerFragment.LOOKS_HOT);
    	
    	// The transaction is committed only while this fragment is visible.
    	// commitAllowingStateLoss lets the commit go through even if the state has already been
    	// saved.
    	if (isVisible())
    	{
    		getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.lMainContent, frag).addToBackStack(null).commitAllowingStateLoss();
    	}
    }    
    
    private void pushNewFragment()
    {
    	LooksHandlerFragment frag = new LooksHandlerFragment();
    	frag.setListType(LooksHandlerFragment.LOOKS_NEW);
    	
    	if (isVisible())
    	{
    		getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.lMainContent, frag).addToBackStack(null).commitAllowingStateLoss();
    	}
    }    
    
    private void pushTopFragment()
    {
    	LooksHandlerFragment frag = new LooksHandlerFragment();
    	frag.setListType(LooksHandlerFragment.LOOKS_TOP);
    	
    	if (isVisible())
    	{
    		getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.lMainContent, frag).addToBackStack(null).commitAllowingStateLoss();
    	}
    }      
    
    private void pushStreamFragment(int nPos)
    {
    	// The list index is two less than the grid position. For example, a tap at position 5
    	// opens the stream at index 3.
    	String sCategory = m_zStreams.get(nPos - 2).getName();
    	
    	LooksHandlerFragment frag = new LooksHandlerFragment();
    	
    	frag.setStream(sCategory);
    	frag.setListType(LooksHandlerFragment.LOOKS_STREAM);
    	
    	if (isVisible())
    	{
    		getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.lMainContent, frag).addToBackStack(null).commitAllowingStateLoss();
    	}
    }
    
    /**************************
	 ***  Async Tasks
	 **************************
	 */    
    
    private class GetStreamsResponseHandler extends LBHttpResponseHandler
    {
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj)
		{
			// Responses that arrive after the fragment is hidden are dropped, so addStreams never
			// touches a released adapter.
			if (isVisible())
			{
		    	try
		    	{
		    		JSONArray jzStreams = jsonObj.getJSONArray(Utilities.getStringFromResource(R.string.streams_key));
		    		addStreams(jzStreams);
		    		
		    		String sStreamsData = Utilities.getStringFromSharedPrefs(Utilities.getStringFromResource(R.string.streams_hub_data_key));
					
					// The stored string is compared with the whole response object, but only the
					// streams array is saved. That array is what onStart parses on later starts.
					if (!sStreamsData.equals(jsonObj.toString()))
					{
						Utilities.saveString(Utilities.getStringFromResource(R.string.streams_hub_data_key), jzStreams.toString());
					}
		    	}
		    	catch (JSONException e)
		    	{
		    		e.printStackTrace();
		    	}
			}
		}

		@Override
    	public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject jsonObj)
	    {
			if (isVisible())
			{			
		    	switch (statusCode)
				{
					// A 401 ends the session and runs the login check again. Any other status just
					// shows the streams error message.
					case HttpStatus.SC_UNAUTHORIZED :
					{
						LBSession.getSession().logout(false);
						LBSession.getSession().checkLogin(getActivity());	
					}
					break;
					
					default :
					{
						Utilities.displayMsg(getString(R.string.error_msg_streams));
					}
					break;
				}
			}
    	}
    }
    
    /**************************
	 ***  Adapters
	 **************************
	 */
    
    public class StreamAdapter extends BaseAdapter
    {
		private LayoutInflater m_inflater = null;
	
		public StreamAdapter(Context context)
		{
			m_inflater = LayoutInflater.from(context);
		}
	
		@Override
		public int getCount()
		{
			return m_zStreams.size();
		}
	
		@Override
		public Object getItem(int nPos)
		{
			return m_zStreams.get(nPos);
		}
	
		@Override
		public long getItemId(int nPos)
		{
			return nPos;
		}
	
		/**
		 * Cells are reused. Each new cell stores a StreamWrapper holding its views as its tag, and
		 * a reused cell takes its wrapper back from that tag.
		 */
		@Override
		public View getView(int nPos, View convertView, ViewGroup parent)
		{
			StreamWrapper wrapper;
			
			if (convertView == null)
			{
				convertView = m_inflater.inflate(R.layout.stream, parent, false);
				wrapper = new StreamWrapper();
				wrapper.ivStream = (SquareImageView) convertView.findViewById(R.id.ivStreamImage);
				wrapper.tvTitle = (TextView) convertView.findViewById(R.id.tvStreamTitle);
				convertView.setTag(wrapper);
			}
			else
			{
				wrapper = (StreamWrapper) convertView.getTag();
			}
					
			LBStream stream = m_zStreams.get(nPos);
			
			if (stream != null)
			{
				wrapper.tvTitle.setText(stream.getName());
				
				ArrayList<String> szURLs = stream.getBackgroundURLs();
				
				// Only the first background URL is shown. A stream with no URLs leaves the image
				// view as it is.
				if (szURLs != null && szURLs.size() > 0)
				{
					final String sURL = szURLs.get(0);
					
					// The image view's own tag, separate from the cell's wrapper tag, holds the
					// URL of its last finished load. A reused cell that already shows this URL
					// skips loading it again.
					if (!hasStreamLoaded(wrapper.ivStream, sURL))
					{
						ImageLoader.getInstance().displayImage(sURL, wrapper.ivStream,
							new SimpleImageLoadingListener()
							{
								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
								{
									// The URL tag is set only when a usable bitmap arrives. Failed
									// or recycled loads leave the tag unset, so the next getView
									// tries again. A good load fades in over 500 ms.
									if (loadedImage != null && !loadedImage.isRecycled())
									{
										FadeInBitmapDisplayer.animate(view, 500);
										view.setTag(sURL);
									}
								}
							}
						);
					}
				}
			}

			return convertView;
		}
		
		/**
		 * Checks if the imageview has already got the image for this URL loaded
		 */
		public boolean hasStreamLoaded(ImageView ivStream, String sURL)
		{
			// The cast assumes that only URL strings are ever set as this view's tag.
			String sTag = (String) ivStream.getTag();

			return sTag != null && sTag.equals(sURL);
		}

		public class StreamWrapper
		{
			public SquareImageView ivStream = null;
			public TextView tvTitle = null;
		}
    }
}
