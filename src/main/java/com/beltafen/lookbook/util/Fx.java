/*
 * Plays an animation resource on a view, with two shortcuts for the expand and collapse
 * animations; each call loads and resets the animation and clears the previous one first.
 */
package com.beltafen.lookbook.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.beltafen.lookbook.R;

public class Fx {

	public static void expandView(Context context, View v) {
		animateViewFromResource(context, v, R.anim.expand);
	}

	public static void collapse(Context context, View v) {
		animateViewFromResource(context, v, R.anim.collapse);
	}
	
	public static void animateViewFromResource(Context context, View v, int nAnimationRes) {
		Animation animation = AnimationUtils.loadAnimation(context, nAnimationRes);
		if(animation != null)
			animation.reset();
		
		if(v != null) {
			// Cancels any running animation so the new one starts from its first frame.
			v.clearAnimation();
			v.startAnimation(animation);
		}
	}
}
