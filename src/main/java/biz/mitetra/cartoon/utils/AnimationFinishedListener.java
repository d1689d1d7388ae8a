/*
 * Supplies empty repeat and start callbacks, so subclasses of this abstract listener only need to
 * implement onAnimationEnd.
 */
package biz.mitetra.cartoon.utils;

import android.view.animation.Animation;

/**
 * A lazy implementation of interface for animation events listener.
 * 
 */
public abstract class AnimationFinishedListener implements
		Animation.AnimationListener {

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}

}
