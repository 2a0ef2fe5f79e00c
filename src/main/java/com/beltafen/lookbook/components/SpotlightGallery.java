/*
 * A Gallery of users that keeps its own LBUser list, indexed by the selected item position.
 * addUser must be called once per gallery item and in the same order. Otherwise getSelectedUserID
 * and getSelectedUserName read the wrong user or throw IndexOutOfBoundsException.
 */
package com.beltafen.lookbook.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

import com.beltafen.lookbook.model.LBUser;

import java.util.ArrayList;

public class SpotlightGallery  extends Gallery {
	/**
	 * Equals m_zUsers.size(), because addUser increments it once per added user.
	 */
	private	int		m_nRightIndex	= 0;
	private	ArrayList<LBUser> m_zUsers			= new ArrayList<LBUser>();
	
	public SpotlightGallery(Context context) {
	    super(context);
	    
	    init(context);
	}
	
	public SpotlightGallery(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    
	    init(context);
	}
	
	public SpotlightGallery (Context context, AttributeSet attrs, int defStyle){
	    super(context, attrs, defStyle);
	    
	    init(context);
	}
	
	/**
	 * Returns false without calling Gallery's handler, so a fling never scrolls the gallery.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}
	
	private void init(Context context) {
		setSpacing(0);
	}
	
	public void addUser(LBUser user) {
		m_zUsers.add(user);
		
		m_nRightIndex++;
	}
	
	/**
	 * True when at most one user follows the selection. With 10 users, position 8 gives 10 < 11,
	 * which is true; position 7 gives 10 < 10, which is false.
	 */
	public boolean isNearEnd() {
		return m_nRightIndex < getSelectedItemPosition() + 3;
	}
	
	public String getSelectedUserID() {
		return m_zUsers.get(getSelectedItemPosition()).getUserID();
	}
	
	public String getSelectedUserName() {
		return m_zUsers.get(getSelectedItemPosition()).getFirstName();
	}
}
