/*
 * Holds one cookie read from the server's reply and turns it into a Set-Cookie header value. The
 * fields are filled in a fixed order by PopulateFieldsFromDataInputStream and read by
 * generateSetCookieHTTPHeader.
 */
package com.brivolix.android_ebay.data;

import java.io.DataInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A cookie the server hands over so that the web payment pages open signed in.
 */
public class BonfireCookie
{
	public String mName;
	public String mValue;
	public String mDomain;
	public String mPath;
	public long mExpires;	// epoch ms, -1 for a session cookie
	public boolean mSecure;

	public void PopulateFieldsFromDataInputStream(DataInputStream dis) throws IOException
	{
		// The read order must match the order in which the server writes the fields.
		mName = dis.readUTF();
		mValue = dis.readUTF();
		mDomain = dis.readUTF();
		mPath = dis.readUTF();
		mExpires = dis.readLong();
		mSecure = dis.readBoolean();
	}

	public String generateSetCookieHTTPHeader()
	{
		String header = mName + "=" + mValue + "; domain=" + mDomain + "; path=" + mPath;
		// A session cookie (negative mExpires) gets no expires attribute.
		if (mExpires >= 0)
		{
			// Locale.US and the GMT zone keep the day and month names English and the time in GMT
			// on any device.
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			header += "; expires=" + format.format(new Date(mExpires));
		}
		if (mSecure)
			header += "; secure";
		return header;
	}
}
