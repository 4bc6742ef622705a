package com.brivolix.android_ebay.util;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TabHost;

/**
 * Wrappers around APIs introduced in Android API level 4 (1.6).
 */
public class _WrapperForNewAPIs_Level4 
{
	/**
	 * Sets the optional parameters for a Bitmap Factory Options object. These parameters are available in API
	 * level 4 and up
	 * @param bfo The Bitmap Factory Options object to be modified
	 */
	public static void fillInAdvancedBitmapFactoryOptions(BitmapFactory.Options bfo) 
	{
		// Purgeable lets the system drop the decoded pixels under memory pressure and decode them
		// again from the source when they are drawn.
		bfo.inPurgeable = true;
		// Only takes effect together with inPurgeable; the decoder may keep a reference to the
		// input instead of copying it.
		bfo.inInputShareable = true;
	}

	/**
	 * Api level 4 added this method to return a generalized IntentSender for this PendingIntent.
	 * @param pi The PendingIntent to get the IntentSender from
	 */
	public static IntentSender pendingIntentGetIntentSender(PendingIntent pi)
	{
		return pi.getIntentSender();
	}
	
	/**
	 * @return The parameter types of a method signature that starts with an IntentSender
	 */
	public static Class[] getClassArrayWithIntentSender()
	{
		// These five types match the leading parameters of Activity.startIntentSender, so the
		// array can be used to look that method up by reflection on newer platforms.
		return new Class[]{ IntentSender.class, Intent.class, int.class, int.class, int.class };
	}
	
	/**
	 * sets a view of the tab spec
	 * @param tabspec The tab spec to modify
	 * @param v The view to use as the indicator
	 */
	public static void tabSpecSetIndicatorWithView(TabHost.TabSpec tabspec, View v)
	{
		tabspec.setIndicator(v);
	}
	
	/**
	 * Starting in API level 4, BitmapDrawable requires an object of type Resources.
	 * @param r The resources to base the drawable on
	 * @param b The Bitmap to draw
	 * @return The new BitmapDrawable
	 */
	public static BitmapDrawable newBitmapDrawable(Resources r, Bitmap b)
	{
		// Passing Resources lets the drawable scale to the screen density instead of treating the
		// bitmap as baseline density.
		return new BitmapDrawable(r, b);
	}	
}
