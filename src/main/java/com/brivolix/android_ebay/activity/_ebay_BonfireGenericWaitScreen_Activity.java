/*
 * Base screen for a one-shot network action: it shows a message with OK and Cancel and reports the
 * outcome to the calling activity through setResult. The subclasses here start their request from
 * onWindowFocusChanged, keep it in mHTTPRequestThread and finish through ReturnWithOK or
 * ReturnWithCancel. The confirmed flag comes from the launching intent or from saved state.
 * Pressing OK sets it and calls onWindowFocusChanged(true) again, so a subclass can then send its
 * request.
 */
package com.brivolix.android_ebay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.net.HTTPRequestThread;
import com.brivolix.android_ebay.net.HTTPResultListener;

public class _ebay_BonfireGenericWaitScreen_Activity extends
		_ebay_BonfireActivity implements
		HTTPResultListener,
        View.OnClickListener
{
	Button mBtnCancel;
	Button mBtnOK;
	TextView mMessage;
	/**
	 * Whether the user has already agreed; it survives recreation through onSaveInstanceState.
	 */
	boolean mConfirmed = false;
	HTTPRequestThread mHTTPRequestThread;
	View mRootView;

	@Override
	View[] getAllButtonsAndImageViews() {
		return new View[] {
				mBtnCancel,
				mBtnOK,
				};
	}

	@Override
	String getDefaultWindowTitle() {
		// An empty title, so onResume clears the title until a status message arrives.
		return "";
	}

	/* (non-Javadoc)
	 * @see com.brivolix.android_ebay.activity._ebay_BonfireActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState); // needs to call this first
		setContentView(R.layout.generic_waitscreen);

		// Capture our button from layout
		mMessage = (TextView) findViewById(R.id.message);
		mBtnCancel = (Button) findViewById(R.id.btn_cancel);
		mBtnOK = (Button) findViewById(R.id.btn_ok);
		
		mRootView = mMessage.getRootView();

		// Register the onClick listener with the implementation above
		mBtnCancel.setOnClickListener(this);
		mBtnOK.setOnClickListener(this);

		// Get mConfirmed
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			mConfirmed = extras.getBoolean("Confirmed", false);
		} else {
			mConfirmed = savedInstanceState
					.getBoolean("Confirmed");
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (getDefaultWindowTitle() != null) {
			setTitle(getDefaultWindowTitle());
		}
		// The page name is the class name relative to the package with the folder part cut off,
		// e.g. "activity.ebay_About" becomes "ebay_About".
		ebayApplication.mGoogleAnalyticsTracker.trackPageView(getLocalClassName().replaceAll("\\Qactivity.\\E", ""));
		// Hides the title-bar spinner only when no request thread is active anywhere in the app.
		if (HTTPRequestThread.getActiveThreads().size() == 0) {
			setProgressBarIndeterminateVisibility(false);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("Confirmed", mConfirmed);
	}

	protected void RemoveView(View viewToRemove)
	{
		ViewGroup vg = (ViewGroup) (viewToRemove.getParent());
		if (vg != null) {
			vg.removeView(viewToRemove);
		}
		// Relayout runs even when the view was already detached, so the space of the removed view
		// is given back.
		mRootView.requestLayout();
	}

	protected void ReturnWithCancel()
	{
		setResult(Activity.RESULT_CANCELED, null);
		finish();
	}

	/**
	 * The caller reads both values from the result intent's extras under "Status" and "Result".
	 */
	protected void ReturnWithOK(int status, int returnCode)
	{
		// Bundle the return stuff into a bundle
		Bundle returnBundle = new Bundle();
		returnBundle.putInt("Status", status);
		returnBundle.putInt("Result", returnCode);
		Intent mIntent = new Intent();
		mIntent.putExtras(returnBundle);
		setResult(Activity.RESULT_OK, mIntent);
		finish();
	}

	@Override
	public void onClick(View v)
	{
		// See if the user hit Cancel
		if (v == mBtnCancel) {
			// RUNNING: the thread isn't done yet, so we still need to abort
			if (mHTTPRequestThread != null && mHTTPRequestThread.getRunningState() == HTTPRequestThread.RUNNING) {
				mHTTPRequestThread.abort();
			}
			// Finishes at once; a later onHTTPRequestDone then sees isFinishing() and skips its
			// own failure toast.
			ReturnWithCancel();
		}
		if (v == mBtnOK) {
			mConfirmed = true;
			onWindowFocusChanged(true); // We call this function to magically get ourselves filled in
		}
	}

	@Override
	public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress)
	{
	}

	@Override
	public void onHTTPRequestDone(HTTPRequestThread hrt)
	{
	}

	@Override
	public void onHTTPStatusMessage(HTTPRequestThread hrt, String message)
	{
		setTitle(message);
	}

}
