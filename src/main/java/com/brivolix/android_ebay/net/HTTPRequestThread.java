package com.brivolix.android_ebay.net;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.local.Country;
import com.brivolix.android_ebay.util.Utilities;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

// Runs an HTTP request on its own thread and reports status, progress and
// completion back through an HTTPResponseHandler.

public class HTTPRequestThread extends Thread {
	/**
	 * Maps listener class name plus request id to the thread serving it; entries are removed in
	 * notifyDone or when run finds no handler.
	 */
	static private Hashtable<String, HTTPRequestThread> mCurrentlyRunningThreads = new Hashtable<String, HTTPRequestThread>();
	
	/**
	 * State order matters: values above RUNNING mean the request ended, and values at or below it
	 * mean it may still be joined or running.
	 */
	public final static int CREATED = -1;
	public final static int RUNNING = 0;
	public final static int USER_CANCELLED = 1;
	public final static int SYSTEM_ABORTED = 2;
	public final static int TIMED_OUT = 3;
	public final static int FINISHED_NORMALLY = 4;

	public String mKey, mURL, mQueryString;
	public boolean mUseEPost, mExternalServer;
	private DataInputStream mReturnedData = null;
	private byte[] mRawBytes;
	private int mReturnedDataLength;
	// written by the request thread and the main thread's timeout and cancel
	private volatile int mRunningState = CREATED;
	private long mTimeoutThreshold;
	private HTTPResponseHandler mHandler;
	private long mRequestId;

	public HTTPRequestThread(String key, String url, String queryString, boolean useEPost, boolean externalServer, long timeoutThreshold, long id) {
		mKey = key;
		mURL = url;
		mQueryString = queryString;
		mUseEPost = useEPost;
		mExternalServer = externalServer;
		// external servers never get the encoded POST
		if (mExternalServer)
			mUseEPost = false;
		mRunningState = CREATED;
		mTimeoutThreshold = timeoutThreshold;
		mRequestId = id;
	}

	public static HTTPRequestThread MakeHTTPCall(HTTPResultListener hrl, final Activity activityForUI, String serverURL, String queryString, boolean useEPost, int timeoutThreshold, long requestId) {
		return MakeHTTPCall(hrl, activityForUI, serverURL, queryString, useEPost, false, timeoutThreshold, requestId);
	}

	// Starts a request keyed by listener class and request id, reusing a thread for the
	// same key that has not finished yet.
	public static HTTPRequestThread MakeHTTPCall(HTTPResultListener hrl, final Activity activityForUI, String serverURL, String queryString, boolean useEPost, boolean externalServer, int timeoutThreshold, long requestId) {
		HTTPRequestThread hrt;
		if (!externalServer)
			queryString = Utilities.AddParameters(queryString);

		// if a thread for that key is created or still running, then use it, don't create a new one.
		String keyPrefix = hrl.getClass().toString();
		String keyPostfix = Long.toString(requestId);
		String key = keyPrefix+keyPostfix;
		boolean useExisting = false;
		// Keys join the class toString and the id directly, e.g. "class a.B" + "12" gives "class
		// a.B12".
		HTTPRequestThread existingHRT = mCurrentlyRunningThreads.get(key);
		// CREATED or RUNNING threads are reused; the new handler below replaces the old one, so
		// only the latest listener gets the callbacks.
		if (existingHRT != null && existingHRT.getRunningState() <= HTTPRequestThread.RUNNING) {
			hrt = existingHRT;
			useExisting = true;
		} else {
			hrt = new HTTPRequestThread(key, serverURL, queryString, useEPost, externalServer, timeoutThreshold, requestId);
			// only want to add fresh new threads to hashtable
			mCurrentlyRunningThreads.put(key, hrt);
		}
		
		HTTPResponseHandler handler = new HTTPResponseHandler(hrt, hrl, activityForUI) {
			@Override
			public void handleMessage(Message m) {
				HTTPRequestThread hrt = mHTTPRequestThread.get();
				HTTPResultListener hrl = mHTTPResultListener.get();
				Activity a = null;
				if (mActivity != null)
					a = mActivity.get();
				if (hrl == null) {
					Log.e("android_ebay", "hrl was somehow null!");
					if (a != null) {
						Toast.makeText(a, "hrl was somehow null!", Toast.LENGTH_LONG).show();
					} else {
						Log.e("android_ebay", "a was somehow null too!");
					}
				} else if (hrt == null) {
					Log.e("android_ebay", "hrt was somehow null!");
					if (a != null) {
						Toast.makeText(a, "hrt was somehow null!", Toast.LENGTH_LONG).show();
					} else {
						Log.e("android_ebay", "a was somehow null too!");
					}
				} else {
					String statusMessage = m.getData().getString("text");
					if (statusMessage != null) {
						hrl.onHTTPStatusMessage(hrt, statusMessage);
					}
					// -98 is a sentinel for "no progress in this message", since every message
					// carries only one of text, progress or done.
					final int progress = m.getData().getInt("progress", -98);
					if (progress != -98) {
						hrl.onHTTPNotifyProgress(hrt, progress);
					}
					Boolean done = m.getData().getBoolean("done", false);
					// notifyDone got called
					if (done) {
						hrl.onHTTPRequestDone(hrt);
						// only wanna turn spinny thing off if there are no other threads in progress
						if (a != null && mCurrentlyRunningThreads.size() == 0)
							a.setProgressBarIndeterminateVisibility(false);
						// Drops the response buffers once the listener has consumed them; later
						// getRawBytes calls return null.
						hrt.ClearMemory();
					}
				}
			}
		};
		
		hrt.SetHandler(handler);

		if (activityForUI != null)
			activityForUI.setProgressBarIndeterminateVisibility(true);
		
		// a reused thread has already been started
		if (!useExisting) {
			hrt.start();
		}
		return hrt;
	}
	
	public void SetHandler(HTTPResponseHandler h) {
		mHandler = h;
	}

	public void ClearMemory() {
		mReturnedData = null;
		mRawBytes = null;
	}

	public DataInputStream getReturnedData() {
		return mReturnedData;
	}

	public byte[] getRawBytes() {
		return mRawBytes;
	}

	public int getReturnedDataLength() {
		return mReturnedDataLength;
	}

	public int getRunningState() {
		return mRunningState;
	}
	
	public long getRequestId() {
		return mRequestId;
	}
	
	public static Hashtable<String, HTTPRequestThread> getActiveThreads() {
		return mCurrentlyRunningThreads;
	}
	
	// the user lost interest in the response
	public synchronized void cancel() {
		mRunningState = USER_CANCELLED;
	}

	// the app stopped the request
	public synchronized void abort() {
		mRunningState = SYSTEM_ABORTED;
	}

    private void updateStatusMessage(String text) {
		if (mHandler != null) {
			Message m = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putString("text", text);
			m.setData(b);
			mHandler.sendMessage(m);
		}
    }
    
    private void updateProgress(int progress) {
    	if (mHandler != null) {
			Message m = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("progress", progress);
			m.setData(b);
			mHandler.sendMessage(m);
    	}
    }
    
    private void notifyDone() {
    	// Removal comes first so a new MakeHTTPCall with the same key starts a fresh thread, and
    	// so the size check in handleMessage sees this thread gone; a cancelled thread leaves the
    	// entry of the one that took its key.
    	mCurrentlyRunningThreads.remove(mKey, this);

    	if (mHandler == null) {
    		Log.e("android_ebay", "notifyDone() mHandler was null");
    	} else {
    		// put progress back to 100
        	updateProgress(100);
    		if (mHandler.mHTTPResultListener == null) {
    			Log.e("android_ebay", "notifyDone() mHandler.mHTTPResultListener was null");
    		} else if (mHandler.mHTTPResultListener.get() == null) {
    			Log.w("android_ebay", "notifyDone() mHandler.mHTTPResultListener.get() was null");
    		} else {
    			// a cancelled, aborted or timed-out state is kept
    			if (mRunningState == RUNNING) {
    				mRunningState = FINISHED_NORMALLY;
    			}
    			Message m = mHandler.obtainMessage();
    			Bundle b = new Bundle();
    			b.putBoolean("done", true);
    			m.setData(b);
    			mHandler.sendMessage(m);
    		}
    	}
    }
	
	public void connect() {
		HttpURLConnection uc = null;
		DataInputStream temp;
		updateProgress(1);
		updateStatusMessage(ebayApplication.mContext.getString(R.string.connecting)+"...");
		URL url;
		int numTries = -1, responseCode = -1;
		
		try {
			// retry up to 3 times while the server gives no valid response code
			while (++numTries < 3 && responseCode == -1) {
				if (numTries >= 1)
					ebayApplication.disableProxy = true;
				// a retry lets the previous try's connection go first
				if (uc != null)
					uc.disconnect();
				if (!mUseEPost) {
					if (UseATTProxyServer()) {
						// The query is appended only on the first try so retries do not add it
						// again.
						if (numTries == 0)
							mURL += "?" + mQueryString;
						url = new URL("http", "wireless.cingular.com", -1, mURL);
					} else if (mQueryString != null && mQueryString.length() > 0) {
						if (numTries == 0)
							mURL += "?" + mQueryString;
						url = new URL(mURL);
					} else {
						url = new URL(mURL);
					}
					updateProgress(10);
					uc = (HttpURLConnection)url.openConnection();
		
					uc.setInstanceFollowRedirects(true);
					uc.setRequestMethod("GET");
					uc.connect();
					updateProgress(20);
				} else {
					String theEQueryString = Utilities.EAEB64(mQueryString);
					// Encoded POSTs go to the /CP endpoint in place of /Ctrl or /Controller.
					String theECommand = mURL.replace("/Ctrl", "/CP").replace("/Controller", "/CP");
					if (UseATTProxyServer()) {
						url = new URL("http", "wireless.cingular.com", -1, theECommand);
					} else {
						url = new URL(theECommand);				
					}
		
					uc = (HttpURLConnection)url.openConnection();
					uc.setInstanceFollowRedirects(true);
					uc.setRequestMethod("POST");
					uc.setRequestProperty("Content-Type", "plain/text");
					// Length is in chars; writeBytes sends one byte per char, so both counts
					// agree.
					uc.setRequestProperty("Content-Length", Integer.toString(theEQueryString.length()));
					uc.setUseCaches(false);
					uc.setDoInput(true);
					uc.setDoOutput(true);
					updateProgress(10);
		
					OutputStream outputStream = uc.getOutputStream();
		
					DataOutputStream wr = new DataOutputStream(outputStream);				
					wr.writeBytes(theEQueryString);
					wr.flush();
					wr.close();
					updateProgress(20);
				}

				// A cancel, abort or timeout during the connection stops work here without storing
				// any data.
				if (mRunningState > RUNNING)
					return;
				responseCode = uc.getResponseCode();
				updateProgress(50);
				
				if (mRunningState > RUNNING)
					return;
			}

			if (responseCode != HttpURLConnection.HTTP_OK) {
				updateStatusMessage("ERROR: rc="+responseCode);
				return;
			}
			byte[] paddedData;

			// try to fetch using the Content-length header
			mReturnedDataLength = uc.getContentLength();

			// fall back to the server's own length header
			if (mReturnedDataLength < 0)
				mReturnedDataLength = uc.getHeaderFieldInt("bonfire-content-length", -1); 
			if (mReturnedDataLength > 0) {
							
				updateStatusMessage(ebayApplication.mContext.getString(R.string.fetching)+" "+Country.mNumberFormatter.format(mReturnedDataLength)+" "+ebayApplication.mContext.getString(R.string.bytes));
				// Declared lengths over 10,000,000 bytes are rejected through the outer catch,
				// which marks the request SYSTEM_ABORTED.
				if (mReturnedDataLength > 10000000) {
					throw new Exception();
				}

				int b = 0, cursor = 0;
				
				// read directly into the final resting place for our data; cut out an alloc/free.
				mRawBytes = new byte[mReturnedDataLength];

				InputStream inputStream = uc.getInputStream();
				temp = new DataInputStream(inputStream);
				while(b != -1) {
					try {
						// A read returns 0 once cursor reaches the length, so the loop keeps
						// spinning until the stream returns -1; that -1 is added to cursor before
						// the loop ends.
						b = temp.read(mRawBytes, cursor, mReturnedDataLength-cursor);
						cursor += b;
						// Maps bytes read onto 50..100, e.g. 2,500 of 10,000 bytes gives 50 + 12 =
						// 62.
						updateProgress(50 + (50 * cursor / mReturnedDataLength));
					} catch (Exception e) {
						// block read failed: read byte by byte after the bytes already read
						updateStatusMessage(ebayApplication.mContext.getString(R.string.refetching)+" "+Country.mNumberFormatter.format(mReturnedDataLength)+" "+ebayApplication.mContext.getString(R.string.bytes)+" due to "+e.toString());
						// The fallback goes on at cursor with no bound check, so a body longer
						// than the declared length throws into the outer catch.
						int x = cursor;
						b = temp.read();
						while(b != -1) {
							mRawBytes[x++] = (byte)b;
							b = temp.read();
							if (mRunningState > RUNNING)
								return;
						}
						break;
					}
				}
				
				if (mRunningState > RUNNING)
					return;
				
				ByteArrayInputStream memStream = new ByteArrayInputStream(mRawBytes);
				mReturnedData = new DataInputStream(memStream);
				
				temp.close();
							
			} else {
				updateStatusMessage(ebayApplication.mContext.getString(R.string.fetching));
				
				// no length known: read byte by byte into a fixed-size buffer
				int x = 0;
				// Bodies with no known length are limited to 300,000 bytes; a longer one overflows
				// the buffer and ends in the outer catch.
				paddedData = new byte[300000];

				InputStream inputStream = uc.getInputStream();
				temp = new DataInputStream(inputStream);
				int b = temp.read();
				while(b != -1) {
					paddedData[x++] = (byte)b;
					b = temp.read();
					if (mRunningState > RUNNING)
						return;
				}
				// Trims the buffer to the bytes actually read, so getRawBytes and
				// getReturnedDataLength agree.
				mRawBytes = new byte[x];
				for (int y=0; y < x; ++y)
					mRawBytes[y] = paddedData[y];
				mReturnedDataLength = x;

				ByteArrayInputStream memStream = new ByteArrayInputStream(mRawBytes);
				mReturnedData = new DataInputStream(memStream);
				temp.close();
			}
			
			updateStatusMessage(ebayApplication.mContext.getString(R.string.fetched)+" "+Country.mNumberFormatter.format(mReturnedDataLength)+" "+ebayApplication.mContext.getString(R.string.bytes));
		} catch (Exception e) {
			updateStatusMessage(ebayApplication.mContext.getString(R.string.connection_failed));
			// Any failure, including the size limit or a buffer overflow, ends as SYSTEM_ABORTED
			// rather than a normal finish.
			mRunningState = SYSTEM_ABORTED;
		} finally {
			// every way out, early returns included, lets the connection and its stream go
			if (uc != null)
				uc.disconnect();
		}
	}
	
	@Override
	public void run() {
		if (ebayApplication.disableConnections) {
			cancel();
			notifyDone();
		} else {
			// before the thread is allowed to run, let's just restart the timer on the handler
			Runnable r = new Runnable() {
				@Override
				public void run() {
					// fires if the request is still running after the timeout; the lock keeps the
					// request thread from finishing it at the same time
					synchronized (HTTPRequestThread.this) {
						if (mRunningState == RUNNING) {
							ebayApplication.disableProxy = true;
							mRunningState = TIMED_OUT;
							updateStatusMessage(ebayApplication.mContext.getString(R.string.connection_timed_out));
							notifyDone();
						}
					}
				}
			};
			if (mHandler == null) {
				Log.w("android_ebay", "HTTPRequestThread.run(): hrt "+mKey+" had mHandler null before we even started connection");
				mCurrentlyRunningThreads.remove(mKey);
			} else {
				// This Runnable is new, so removeCallbacks here matches nothing already posted.
				mHandler.removeCallbacks(r);
				mHandler.postDelayed(r, mTimeoutThreshold);
				// RUNNING must be set before connect, whose checks treat any higher state as a
				// reason to stop; a cancel that came before it is kept.
				synchronized (this) {
					if (mRunningState == CREATED)
						mRunningState = RUNNING;
				}
				connect();
				// A timeout has already called notifyDone, so calling it again would send a second
				// done message.
				synchronized (this) {
					if (mRunningState != TIMED_OUT)
						notifyDone();
				}
			}
		}
	}
	
	// the proxy server is switched off; this always returns false
	public static boolean UseATTProxyServer() {
		if (ebayApplication.disableProxy)
			return false;
		else
			return false;
	}
}
