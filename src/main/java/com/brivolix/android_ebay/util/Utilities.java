/*
 * Static helpers for the rest of the app, grouped around a few jobs: sentinel values and result
 * codes, measuring and cutting text with cached Paint objects, normalising and formatting prices,
 * turning a remaining time into a short countdown for the current site, and building the query
 * string sent with command requests. The text helpers share one piece of state, the mPaints cache,
 * which lives for the whole process. AddParameters, BootReceiver-style callers and the referrer
 * code read global fields of ebayApplication, so those fields must be loaded before these helpers
 * run. The remaining methods are stateless conversions.
 */
package com.brivolix.android_ebay.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.data.ClientItem;
import com.brivolix.android_ebay.data.ClientUser;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.local.Language;
import com.google.android.c2dm.C2DMessaging;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

/**
* Container for static methods that support various classes across ebayandroid
*/ 	       	
public class Utilities {

			/**
			 * The UNKNOWN and NONE pairs for each type use different values, -99 and -98 here, so
			 * that "not known yet" and "known to be absent" can be told apart.
			 */
			public static final double DOUBLE_UNKNOWN = -99.99;
			public static final double DOUBLE_NONE = -99.98;			

			public static final long LONG_UNKNOWN = -99;
			public static final long LONG_NONE = -98;
						
			public static final int INT_UNKNOWN = -99;
			public static final int INT_NONE = -98;

			
			public static final byte BOOLEAN_FALSE = 0;
			public static final byte BOOLEAN_TRUE = 1;
			public static final byte BOOLEAN_UNKNOWN = -99;  // NOTE: Same as byte below, but in a different context...
			
			/**
			 * 24 hours * 60 minutes * 60 seconds * 1000 ms.
			 */
			public static final long MSECPERDAY = 86400000;		
			
			// export flags **********************************************************************************************************************************************************
			
			public static final int ANDROID = 136;
			/**
			 * Sent as the c parameter by AddParameters and passed as the value of the analytics
			 * events in this package.
			 */
			public static final int ANDROID_FREE = 137; 
			public static final int HANDMARK_ANDROID_FREE = 162;
			public static final int VCAST_ANDROID_FREE = 163;
			public static final int OTHER_ANDROID_FREE = 164;
			
			public static final int CINGULAR_MEDIA_MALL = 40;		
			public static final int HTC_LANCASTER = 1453;		
			public static final int HTC_G1 = 1319;
			public static final int MOTOROLA_MOTUS_ATT_ENZO = 1485;
			public static final int DELL_GRAPPA = 1507;
			
			public static final int ATT_ACTIVATION_TRIAL = 131;			

			/**
			 * Unlike the numeric pairs, NONE here is the empty string and UNKNOWN is a single
			 * asterisk.
			 */
			public static final String STRING_UNKNOWN = "*";
			public static final String STRING_NONE = "";			
			
			public static final byte BYTE_UNKNOWN = -99;
			public static final byte BYTE_NONE = -98;			
			
			public static final ClientUser CLIENTUSER_UNKNOWN = null;
			/**
			 * One shared empty instance, so NONE can be recognised by reference, while UNKNOWN is
			 * plain null.
			 */
			public static final ClientUser CLIENTUSER_NONE = new ClientUser();
			
			public static final ClientItem CLIENTITEM_UNKNOWN = null;
			public static final ClientItem CLIENTITEM_NONE = new ClientItem();	
			
			/**
			 * Result codes run from 0 to 14 without gaps; CUSTOM_RESULT_ERROR_MSG sits apart at
			 * 88.
			 */
			public static final int OK = 0;
			public static final int HTTP_ERROR = 1;
			public static final int MISSING_PARAMETERS = 2;
			public static final int BAD_USERID_PASSWORD = 3;
			public static final int DATABASE_ERROR = 4;
			public static final int PARSING_ERROR = 5;
			public static final int FILE_ERROR = 6;
			public static final int SUBSCRIPTION_EXPIRED = 7;
			public static final int UNKNOWN_EBAY_ERROR = 8;
			public static final int GENERIC_CUSTOM_ERROR = 9;
			public static final int BAD_PARAMETERS = 10;
			public static final int OTHER_ERROR = 11;		
			public static final int JUST_IGNORE = 12;
			public static final int SERVER_MESSAGE_PUSH = 13;	
			
			public static final int BOT_BLOCK = 14;				
			
			public static final int CUSTOM_RESULT_ERROR_MSG = 88;
			
			/**
			 * Paint.breakText measures forward from the start and counts how many characters fit
			 * in width, so the prefix is cut with no ellipsis; an empty string gives an empty
			 * result.
			 */
			public static String GetSubStringThatFits(String inText, Paint paint, int width) {
					int numChars = paint.breakText(inText, true, width, null);   // returns number of chars there was room for...
				
					return inText.substring(0,numChars);		            	            		
			}
			
			/**
			 * Returns the text unchanged when it fits; otherwise shortens it and ends it with
			 * three dots.
			 */
			public static String GetSubStringThatFitsWithDots(String inText, Paint paint, int width) {
			
					if (paint.measureText(inText) <= width) {
						return inText;
					}
					
					// Tries prefixes from length-1 down to 1. With the first prefix that fits, say
					// 10 characters, it keeps 7 and adds "...", so the dots take the room of the
					// dropped characters; Math.max stops the cut from going negative for short
					// prefixes.
					for (int i=(inText.length()-1); i>0; i=i-1) {			// start with longest and work down
							String temp = inText.substring(0,i);
							
							if (paint.measureText(temp) <= width) {
								return inText.substring(0,Math.max(0, i-3)) + "...";
							}	
					}
					
					// Reached when not even a single character fits, or when the text has length 1
					// and is still too wide.
					return "";
								            	            		
			}
			
            
            /**
             * Counts both separators together, so "1.234,56" gives 2; null gives 0.
             */
            public static int NumberOfDecimalsOrCommas(String theString) {
	            		if (theString == null) {
	            			return 0;
	            		}
	            		
	            		int len = theString.length();
	            		int num = 0;
	            		
	            		for (int i=0; i<len; i++) {
	            			if ((theString.charAt(i) == '.') || (theString.charAt(i) == ',')) {
	            				num++;
	            			}
	            		}
	            		
	            		return num;
            }
            
            /**
             * Keeps only digits, dots and commas, so "EUR 1.234,56" becomes "1.234,56"; null stays
             * null.
             */
            private static String RemoveNonPriceChars(String theString) {
	            		if (theString != null) {
	            				StringBuffer newSB = new StringBuffer();

	            				char currentChar;
	            				int len = theString.length();
	            				for (int i=0; i<len; i++) {
	            						currentChar = theString.charAt(i);
	            						if ((Character.isDigit(currentChar)) || (currentChar == '.') || (currentChar == ',')) {
											newSB.append(currentChar);
										}
	            				}
	            				
	            				return newSB.toString();	
	            		} else {
	            			return null;
	            		}
            }
             
            
            /**
             * An empty string has no non-digit character and so returns true; null returns false.
             */
            public static boolean IsAllDigits(String theString) {
	            		if (theString != null) {
	            				
	            				char currentChar;
	            				int len = theString.length();
	            				for (int i=0; i<len; i++) {
	            						currentChar = theString.charAt(i);
	            						if (!(Character.isDigit(currentChar))) {
											return false;
										}
	            				}
	            				
	            				return true;	
	            		} else {
	            			return false;
	            		}
            }            
            
            /**
             * Works on both European and American formats by treating only the last separator as
             * the decimal mark, e.g. "EUR 1.234,56" becomes "1234,56" and then "1234.56".
             */
            public static String ConvertPriceToAmericanStyle(String thePriceString) {
	            		// first remove non price chars
	            		thePriceString = RemoveNonPriceChars(thePriceString);
	            		
	            		// now replace thousands separators with empty string
	            		while (NumberOfDecimalsOrCommas(thePriceString) > 1) {
	            				// The regex class matches either a dot or a comma, so separators
	            				// are removed from the left until only one remains.
	            				thePriceString = thePriceString.replaceFirst("[\\.\\,]","");  // delete first instance
	            		}
	            		
	            		// now make the last , or . be .                        
	            		thePriceString = thePriceString.replace(',','.');	            
	            	
	            		return thePriceString;
            }
            
            /**
             * Percent-encodes a value for use inside a query string.
             */
            public static String encode(String plain) {

            		/*
            		   Use UTF-8 encoding first; if that is unsupported, default to one without encoder string.
            		   The exception is extremely unlikely to ever fire.
            		*/

                    String encoded = null;

                    // UTF-8 is a charset every Java platform must support, so in practice this
                    // branch always runs.
                    try {
                            encoded = java.net.URLEncoder.encode(plain, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                            encoded = java.net.URLEncoder.encode(plain);
                    }

                    return encoded;
            }	   
            
            /**
             * Shared cache of Paint objects keyed by style; Hashtable is synchronized, so lookups
             * and inserts from different threads do not corrupt it.
             */
            private static Hashtable<String,Paint> mPaints = new Hashtable<String,Paint>();   
            
            /**
             * Callers get the cached instance, so changing the returned Paint changes it for every
             * later caller asking for the same style.
             */
            public static Paint GetPaint(float textSize, boolean isbold, boolean isUnderlined, boolean isItalic, int textColor) {
	        
					// paints are cached per combination of style parameters

					String key = "paint-" + textSize + isbold + isUnderlined + isItalic + textColor;    
	        
			        // The key is every parameter run together, e.g. size 14, bold, no underline,
			        // no italic, color 0 gives "paint-14.0truefalsefalse0".
			        Paint paintObj = mPaints.get(key);  
			        
			        if (paintObj != null) {
			        	return paintObj;
			        } else {  // create and add new paint to map and return it
			        	
			        	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);    
			    		paint.setTextSize(textSize);
			    		
			    		paint.setColor(textColor);
			    		paint.setUnderlineText(isUnderlined);
			    		
			    		// The default NORMAL typeface carries no bold or italic, so both styles
			    		// are simulated below.
			    		Typeface typeFace = Typeface.defaultFromStyle(Typeface.NORMAL); 
			    		paint.setTypeface(typeFace);
			    		
			    		if (isbold && (!typeFace.isBold())) {
			    			paint.setFakeBoldText(true);
			    		}
			    		
			    		if (isItalic && (!typeFace.isItalic())) {
			    			// A negative skew leans the glyphs to the right, giving a synthetic
			    			// italic.
			    			paint.setTextSkewX(-0.25f);
			    		}
			    		
			    		mPaints.put(key, paint);
			        	
			        	return paint;
			        }
            }  
            
            /**
             * bottom minus top spans the largest extent any glyph may reach, so it is at least as
             * tall as descent minus ascent.
             */
            public static int GetFontHeight (Paint p) {
	            	Paint.FontMetricsInt fm = p.getFontMetricsInt();	            	
	            	return fm.bottom - fm.top;
            }      
        
      

			/**
			 * Turns an amount in cents into a display string for a site, e.g. "USD", 123456 on a
			 * site using a decimal point gives "USD 1234.56". strCurrencyCode must not be null
			 * because it is trimmed first.
			 */
			public static String CentsToDollars(String strCurrencyCode, int priceInPennies, int siteID) {
				// always deal with a good currency code here...
				String theCurrencyCode = strCurrencyCode.trim();
				
	            StringBuffer sb;	           
	            
	            // European style euro on the ES (186) and FR (71) sites
	            if (theCurrencyCode.equals("EUR") && (siteID == Language.COUNTRYCODE_SPAIN || siteID == Language.COUNTRYCODE_FRANCE)) {
	            	// For euros on the Spanish and French sites the code goes after the number
	            	// instead, giving "1234,56 EUR".
	            	sb = new StringBuffer("");		            	// returns 1.234,56 or whatever	
	            	// later we fix it to add the " EUR" if site is in ES or FR
	            } else {
	            	sb = new StringBuffer(theCurrencyCode + " ");	    // International Codes Instead...
	            }
	            
	            // Integer division gives whole units and no thousands separator is inserted.
	            sb.append(priceInPennies / 100);

	            // FR (71), IT (101), DE (77) and ES (186) use a decimal comma
	            if (siteID != Language.COUNTRYCODE_FRANCE && siteID != Language.COUNTRYCODE_ITALY && siteID != Language.COUNTRYCODE_GERMANY && siteID != Language.COUNTRYCODE_SPAIN) {
	            	sb.append(".");
	            } else {
	            	sb.append(",");
	            }

			    
	            // Pads single-digit cents, so 105 becomes "1.05" and not "1.5".
	            int cents = priceInPennies % 100;
	            if (cents < 10)
		            sb.append("0");
	            sb.append(priceInPennies % 100);
	        
	            if (theCurrencyCode.equals("EUR") && (siteID == Language.COUNTRYCODE_SPAIN || siteID == Language.COUNTRYCODE_FRANCE)) {					// triggers explicit " EUR" after price if in ES, FR
		            sb.append(" EUR");
	            }
	
	            return sb.toString();		        
            }
           

            /**
             * Builds a countdown of at most max_parts units, largest first, with unit letters
             * chosen by site, e.g. 90061000 ms with max_parts 2 is 1 day, 1 hour, 1 minute and 1
             * second and gives "1d 1h".
             */
            public static String ConvertMsTimeToString(long milliseconds, int max_parts, int siteID) {

                      int numsecs = (int) Math.ceil(milliseconds / 1000);
                      
                      String fullString = "";
                      int num_parts = 0;

                      int numdays, numhours, nummins;

                      // Splits the seconds into days, hours, minutes and leftover seconds by
                      // successive division and remainder.
                      numdays = numsecs / (60*60*24);
                      numsecs = numsecs % (60*60*24);
                      numhours = numsecs / (60*60);
                      numsecs = numsecs % (60*60);
                      nummins = numsecs / 60;
                      numsecs = numsecs % 60;
		      
		      
		      
                      switch (siteID) { 
				case Language.COUNTRYCODE_FRANCE:		// FR
					// A time that has run out gets a site-specific word instead of numbers; char
					// 233 is the Latin-1 e with acute accent.
					if (milliseconds <= 0) {
					    char[] eAcute = {233};
					    return "Termin" + new String (eAcute);
					}

		            		
					// Zero-valued days, hours and minutes are skipped and use no part.
					if ((numdays > 0) && (num_parts < max_parts)) {
						fullString += numdays + "j ";
						num_parts++;
					}
						  
					if ((numhours > 0) && (num_parts < max_parts)) {
						fullString += numhours + "h ";
						num_parts++;
					}
					  
					if ((nummins > 0)  && (num_parts < max_parts)) {
						fullString += nummins + "m ";
						num_parts++;
					}
					  
					// Seconds are appended even when zero, as long as parts remain, so 3600000 ms
					// with max_parts 3 gives "1h 0s".
					if ((numsecs >= 0)  && (num_parts < max_parts)) {
						fullString += numsecs + "s ";							
						num_parts++;
					}				
					
						break;

				case Language.COUNTRYCODE_ITALY:		// IT
				     if (milliseconds <= 0) {
						return "FINE";					
					 }		            		
					
					if ((numdays > 0) && (num_parts < max_parts)) {
						fullString += numdays + "g ";
						num_parts++;
					}
						  
					if ((numhours > 0) && (num_parts < max_parts)) {
						fullString += numhours + "h ";
						num_parts++;
					}
					  
					if ((nummins > 0)  && (num_parts < max_parts)) {
						fullString += nummins + "m ";
						num_parts++;
					}
					  
					if ((numsecs >= 0)  && (num_parts < max_parts)) {
						fullString += numsecs + "s ";							
						num_parts++;
					}									
				
						break;
				case Language.COUNTRYCODE_GERMANY:		// DE
				     if (milliseconds <= 0) {
						return "ENDE";					
					 }		            		
					
					if ((numdays > 0) && (num_parts < max_parts)) {
						fullString += numdays + "T ";
						num_parts++;
					}
						  
					if ((numhours > 0) && (num_parts < max_parts)) {
						fullString += numhours + "Std ";
						num_parts++;
					}
					  
					if ((nummins > 0)  && (num_parts < max_parts)) {
						fullString += nummins + "Min ";
						num_parts++;
					}
					  
					if ((numsecs >= 0)  && (num_parts < max_parts)) {
						fullString += numsecs + "Sek ";							
						num_parts++;
					}		

						break;
				default:
					if (milliseconds <= 0) {
					    // The Spanish site has no case of its own, so it shares the default units
					    // and only changes the word for an ended time.
					    if (siteID == Language.COUNTRYCODE_SPAIN) {		// ES
					    	return "Fin";
					    }
					    return "END";					
					}				      	            		
				      	            		
					
					if ((numdays > 0) && (num_parts < max_parts)) {
						fullString += numdays + "d ";
						num_parts++;
					}
						  
					if ((numhours > 0) && (num_parts < max_parts)) {
						fullString += numhours + "h ";
						num_parts++;
					}
					  
					if ((nummins > 0)  && (num_parts < max_parts)) {
						fullString += nummins + "m ";
						num_parts++;
					}
					  
					if ((numsecs >= 0)  && (num_parts < max_parts)) {
						fullString += numsecs + "s ";							
						num_parts++;
					}						
				}
		        

		        // trim removes the space left after the last unit.
		        return fullString.trim();
            }          
            
            /**
             * Passes the string to RequestEncryptor.encrypt and turns the resulting bytes into
             * text with B64.encodeBytes; DB64AD runs the same steps in reverse. Null in gives null
             * out.
             */
            public static String 	EAEB64(String sb) {					// ENCRYPT, CONVERT TO B64
				if (sb == null) {
					return null;
				} else {
				  	byte[] baOut = RequestEncryptor.encrypt(sb);                  
				  
				  	return B64.encodeBytes(baOut);
            	}
            }
            
            public static String	DB64AD(String sb) {					// DECODE BASE64, DECRYPT
				if (sb == null) {
					return null;
				} else {
				  	byte[] baDecoded = B64.decode(sb);
				  
				  	return RequestDecryptor.decrypt(baDecoded);
				}
            }            
	         
			/**
			 * Adds user, device, app and install details to a request; only strings that start
			 * with "Command=" are changed, anything else is returned as given.
			 */
			public static String		AddParameters(String urlString) {							// helper

					String callUrl = urlString;
					
					if (callUrl.indexOf("Command=") == 0) {							// parameters are added only to command requests
							if (callUrl.indexOf("&u=") == -1) {						// add the user id unless it is already present
								callUrl = callUrl + "&u=";
								// Without a logged-in user the id sent is "demo_user".
								if (ebayApplication.mUserId != null) {
										callUrl += Utilities.encode(ebayApplication.mUserId);
								} else {
										callUrl += "demo_user";
								}
							}
							callUrl += "&si=" + ebayApplication.mCurrentCountryCode;
							callUrl += "&av=" + ebayApplication.mAppVersion;
							callUrl += "&sn=" + ebayApplication.mSubId;
							callUrl += "&sw=" + ebayApplication.mWidth + "&sh=" + ebayApplication.mHeight;
							callUrl += "&c=" + ANDROID_FREE;

							callUrl += "&android=1";

							callUrl += "&ngl=2";
							callUrl += "&csn=1";

							callUrl += "&nua=" + ebayApplication.mNumUserActions;
							callUrl += "&nav=" + ebayApplication.mNumArticlesViewed;


							// report the device's time zone offset in hours
							TimeZone usersTZ = TimeZone.getDefault();
							// getRawOffset is in milliseconds, so -18000000 gives -5; integer
							// division drops half-hour parts, so an offset of 5:30 is sent as 5.
							int tzo = (usersTZ.getRawOffset() / 1000 / 60 / 60);
							// Raw offset excludes daylight saving, so one hour is added while
							// daylight time is in effect now, turning -5 into -4.
							if (usersTZ.inDaylightTime(new Date())) {
									tzo++;   // add 1 if in DST time...
							}

							callUrl += "&tz=" + tzo;


							callUrl += "&c2dm_rid=" + Utilities.encode(C2DMessaging.getRegistrationId(ebayApplication.mContext))
							;


							callUrl += "&dod=" + (ebayApplication.mDealOfTheDay ? 1 : 0);
							callUrl += "&ads_capable=0";

							callUrl += "&sdk=" + ebayApplication.mSDKLevel;									

							callUrl += "&a_pm=" + Utilities.encode(android.os.Build.MODEL);								
							callUrl += "&a_pp=" + Utilities.encode(android.os.Build.PRODUCT);								

							String encodedReferrer = null;
							if (ebayApplication.mMarketInstallReferrer != null) {
								// This uses the single-argument URLEncoder.encode, which follows
								// the platform default charset, unlike the encode helper above.
								encodedReferrer = URLEncoder.encode(ebayApplication.mMarketInstallReferrer);
							}
							
							callUrl += "&referrer=" + encodedReferrer;							
							
							// encrypted timestamp of the call
							String callExpires = Long.toString(System.currentTimeMillis());					
							// The current time in milliseconds is encrypted and encoded by EAEB64,
							// and then percent-encoded so that any characters in that form that
							// are not allowed in a query string are escaped.
							callUrl += "&ss=" + Utilities.encode(Utilities.EAEB64(callExpires));							

					}              			  	

					return callUrl;
			}        	          
 			
 			/**
 			 * Two nulls count as equal, a null and a non-null do not, and otherwise String.equals
 			 * decides.
 			 */
 			public static boolean AreNullableStringsEqual (String string1, String string2) {			// helper method to check nullable strings for equality
 					if ((string1 == null) && (string2 == null)) {
 						return true;
 					} else if ( (string1 == null) && (string2 != null) ) {
 						return false;
 					} else if ((string1 != null) && (string2 == null)) {
 						return false;
 					}
 			
 					return string1.equals(string2);
 			}       
            
		

/*
 * Ebay item ids are longs; fold them into an int range
 */

public static int GetItemIdAsInt(long itemIdAsLong) {
    // The remainder by Integer.MAX_VALUE (2147483647) keeps non-negative ids in range, e.g.
    // 2147483650 gives 3; ids that differ by a multiple of that value give the same int.
    return (int) (itemIdAsLong % Integer.MAX_VALUE);
}


/*
 * general hash function for ids that are backed by Strings
 */
			
			
public static long HashStringToLong(String str) {
			// Null and empty strings both hash to 0.
			if ( (str == null) || (str.length() == 0) ) {
				return 0;
			} else {
            	long result = 0;
                int i = 0;

                // Each byte is weighted by its position starting at 1, e.g. "ab" is 97*1 + 98*2 =
                // 293; getBytes uses the platform default charset, so non-ASCII text may hash
                // differently across devices.
                for (byte ch : str.getBytes()) {
                		i++;
                        result += ch * i;
                }
				
				return result;
			}
}


public static String ConvertLongToNiceString(long longtime, String stringPattern) {			
			// A new formatter per call avoids sharing a SimpleDateFormat, which keeps internal
			// state while formatting.
			SimpleDateFormat formatter = (SimpleDateFormat) DateFormat.getDateTimeInstance();
	        	formatter.applyPattern(stringPattern);
			// DateFormat.format accepts a Number and reads it as milliseconds since the epoch.
			return formatter.format(longtime);		
}	            
            
/**
 * Maps a site id to the domain suffix for that country's site; both Belgian language ids share
 * "be", and any id not listed gets "com".
 */
public static String URLSuffix(int siteid) {
            		switch(siteid) {
				case Language.COUNTRYCODE_AUSTRALIA: return "com.au"; 
            			case Language.COUNTRYCODE_UK: return "co.uk"; 
				case Language.COUNTRYCODE_CANADA: return "ca"; 
				case Language.COUNTRYCODE_FRANCE: return "fr"; 
				case Language.COUNTRYCODE_GERMANY: return "de"; 
				case Language.COUNTRYCODE_ITALY: return "it"; 
				case Language.COUNTRYCODE_SPAIN: return "es"; 
				case Language.COUNTRYCODE_NETHERLANDS: return "nl"; 
				case Language.COUNTRYCODE_BELGIUM_FRENCH:
				case Language.COUNTRYCODE_BELGIUM_DUTCH: return "be"; 

				case Language.COUNTRYCODE_INDIA: return "in"; 
				case Language.COUNTRYCODE_SINGAPORE: return "com.sg"; 
				case Language.COUNTRYCODE_HONGKONG: return "com.hk"; 
            		default: return "com";
            		}
   
}

public static void SetGoogleAnalyticsReferrer(String referrer) {       
		
		SQLiteDatabase databaseRef = null;         
        
        try {

            // The database errors are swallowed, so a missing file or table only skips the update.
            // The analytics database is in the app's databases folder.
            databaseRef = 	SQLiteDatabase.openDatabase(ebayApplication.mContext.getDatabasePath("google_analytics.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);

            // A null where clause deletes every row, so after the insert the table holds only the
            // latest referrer.
            databaseRef.delete("install_referrer",
                               null, null);            		
                     
            ContentValues values1 = new ContentValues();
            values1.put("referrer", referrer);
                
	        databaseRef.insert(
                          "install_referrer",
                          null,
                          values1);
            
        } catch (SQLiteException e) {            
        	// ignored
        } finally {
        	// Closes the database on success and after a swallowed SQLiteException alike.
        	if (databaseRef != null) {
        		databaseRef.close();
        	}
        }                	
        
}       
        
    	/**
    	 * MATCH_DEFAULT_ONLY limits the query to activities that accept the default category, the
    	 * same set startActivity can use, so true means at least one such activity exists.
    	 */
    	public static boolean isIntentHandlerAvailable(Context context, Intent intent) {

    		PackageManager packageManager = context.getPackageManager();
    	    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    	    return list.size() > 0;
    	}

        /**
         * Builds a tab whose content is the given intent, adds it to the host and returns the
         * spec.
         */
        public static TabHost.TabSpec addPlainTextTab(Activity activity, TabHost tabHost,
                                               String tag, Intent intent, String text, final int layoutId) {
           TabHost.TabSpec tabspec = tabHost.newTabSpec(tag)                        
                        .setContent(intent);

           // From SDK level 4 the tab label is a view inflated from layoutId, with the text placed
           // in its tabsText view if the layout has one; older levels get a plain text label.
           if (ebayApplication.mSDKLevel >= 4) {
                    View v = LayoutInflater.from(activity)
                                    .inflate(layoutId, null);
                    TextView tv = (TextView) v.findViewById(R.id.tabsText);
                    if (tv != null) {
                            tv.setText(text);
                    }

                    // The view-based setIndicator call goes through a separate wrapper class, so
                    // the older branch does not refer to it directly.
                    _WrapperForNewAPIs_Level4.tabSpecSetIndicatorWithView(tabspec, v);

           } else {
                   tabspec.setIndicator(text);
           }

           tabHost.addTab(tabspec);

           return tabspec;
        }        
}
