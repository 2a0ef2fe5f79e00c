package com.beltafen.lookbook.components;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import stubs.ads.AdView;

/**
 * Ad row of the looks list. Each ad row owns one banner, created when the row is first shown and
 * kept in vAd so the owning fragment can pause, resume and destroy it with its own lifecycle. The
 * row views themselves are recycled between ad rows: the banner is moved into whichever row view
 * the list hands over.
 */
public class ListAdItem implements ListItem
{
	/**
	 * The banner; null until the row is first shown
	 */
	public AdView		vAd = null;
	
	@Override
	public int getViewType()
	{
		return ListWithAdsView.RowType.AD_ROW.ordinal();
	}
	
	@Override
	public View getView(int nPos, LayoutInflater inflater, View convertView, ViewGroup parent)
	{
		FrameLayout		lAdContainer = null;
		
		// The view type keeps other row kinds out, so convertView is either null or an earlier ad
		// container.
		if (convertView instanceof FrameLayout)
		{
			lAdContainer = (FrameLayout) convertView;
		}
		else
		{
			lAdContainer = new FrameLayout(inflater.getContext());
			lAdContainer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		}
		
		if (vAd == null)
		{
			// Created once per item and reused on every later call for this row.
			vAd = new AdView(inflater.getContext());
		}
		
		// The container may still hold another ad row's banner, and this banner may still sit in
		// another container.
		if (vAd.getParent() != lAdContainer)
		{
			// Drops the banner of whichever ad row last used this container.
			lAdContainer.removeAllViews();
			
			// A view can have only one parent, and addView throws if the banner still sits in
			// another container.
			if (vAd.getParent() instanceof ViewGroup)
			{
				((ViewGroup) vAd.getParent()).removeView(vAd);
			}
			
			lAdContainer.addView(vAd, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		}
		
		return lAdContainer;
	}
}
