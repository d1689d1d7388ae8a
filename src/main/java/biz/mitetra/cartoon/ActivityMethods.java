/*
 * Base for a screen object that lives outside any Activity subclass. It holds an Activity
 * reference, forwards view lookup and the application context to that activity, and offers empty
 * lifecycle and key hooks for subclasses to override. The host swaps the reference with
 * setActivity and then drives the hooks.
 */
package biz.mitetra.cartoon;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

/**
 * A screen that SecondActivity hosts. It is built with the launcher activity; SecondActivity sets
 * its content view, re-points the screen at itself with setActivity and then calls onCreate with
 * the launch extras (saved state merged over them).
 */
public abstract class ActivityMethods {

	/**
	 * Holds the launcher until setActivity replaces it; findViewById and getApplicationContext
	 * always go through whichever activity is current.
	 */
	protected Activity mActivity;
	protected int mWindowTheme;

	public ActivityMethods(Activity launcherActivity, int windowTheme, Bundle parentSavedInstanceState) {
		mActivity = launcherActivity;
		mWindowTheme = windowTheme;
	}

	/** The layout is the one SecondActivity receives as its "layout" extra. */
	public ActivityMethods(Activity launcherActivity, int windowTheme, Bundle parentSavedInstanceState, int layoutId) {
		this(launcherActivity, windowTheme, parentSavedInstanceState);
	}

	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	protected void onCreate(Bundle bundle) {
	}

	public void onShow() {
	}

	public void onStop() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	/** Returns true when the key was handled; nothing is handled by default. */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	/** Nothing locks a screen by default. */
	public boolean isLocked() {
		return false;
	}

	/**
	 * Before setActivity this searches the launcher's view tree, not SecondActivity's.
	 */
	public View findViewById(int id) {
		return mActivity.findViewById(id);
	}

	public Context getApplicationContext() {
		return mActivity.getApplicationContext();
	}

	@Override
	public void finalize() {
	}
}
