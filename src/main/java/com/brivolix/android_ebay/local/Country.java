/*
 * Holds process-wide locale state: number formatters and the country and handset language taken
 * from the device's default locale. It also maps each Language site id to a currency symbol. Both
 * setup methods read Locale.getDefault() at call time, so the fields they fill stay unset until
 * setNumberFormattersBasedOnLocale and deduceStuffBasedOnLocale have run. They don't follow a
 * later locale change unless called again.
 */
package com.brivolix.android_ebay.local;

import android.util.Log;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class Country {
	// formatters
	public static NumberFormat mNumberFormatter;
	public static NumberFormat mPercentageFormatter;
	public static NumberFormat mDecimalFormatter;
	
	// country and language
	public static String mCountryCode=null;
	public static String mHandsetLanguage=null;
	
	public static void setNumberFormattersBasedOnLocale() {
		mNumberFormatter = NumberFormat.getInstance(Locale.getDefault());
		mPercentageFormatter = DecimalFormat.getPercentInstance(Locale.getDefault());
		mDecimalFormatter = DecimalFormat.getNumberInstance(Locale.getDefault());
		// Percentages show up to one decimal and drop empty ones, so 0.1234 formats as 12.3% and
		// 0.5 as 50% in an English locale. Decimals always show exactly two digits, so 5 becomes
		// 5.00.
		mPercentageFormatter.setMinimumFractionDigits(0);
		mPercentageFormatter.setMaximumFractionDigits(1);
		mDecimalFormatter.setMinimumFractionDigits(2);
		mDecimalFormatter.setMaximumFractionDigits(2);	
	}
	
	public static void deduceStuffBasedOnLocale() {
		
		// find a good locale string
		String suggestedLocaleString = Locale.getDefault().toString();
		// A locale with both language and country, such as en_US, is at least five characters. A
		// bare language like en falls back to country US and leaves mHandsetLanguage as it was.
		if (suggestedLocaleString==null || suggestedLocaleString.length()<5) {
			Log.e("android_ebay", "deduceStuffBasedOnLocale could not deduce country or handset language - " + suggestedLocaleString);
			mCountryCode="US";
			return;
		}
	
	    // determine country (2 digits) and default language (two digits)
		mHandsetLanguage = suggestedLocaleString.substring(0, 2);
		// The locale's own country part, so a script or variant suffix (zh_TW_#Hant) is left out.
		mCountryCode = Locale.getDefault().getCountry();
	}
	
	public static String getDefaultCurrency( int siteId) {
		String cur="$";
		// Any site id not listed, such as Language.COUNTRYCODE_INDIA, reaches the default and gets
		// $. Euro sites return the text EUR rather than a symbol, and the UK gets the pound sign.
		switch (siteId) {
			case Language.COUNTRYCODE_FRANCE:
			case Language.COUNTRYCODE_GERMANY:
			case Language.COUNTRYCODE_ITALY:
			case Language.COUNTRYCODE_SPAIN:
			case Language.COUNTRYCODE_AUSTRIA:
			case Language.COUNTRYCODE_BELGIUM_FRENCH:
			case Language.COUNTRYCODE_BELGIUM_DUTCH:
			case Language.COUNTRYCODE_NETHERLANDS:
				cur = "EUR";
				break;
			case Language.COUNTRYCODE_UK:
				cur = "\u00a3";
				break;
			case Language.COUNTRYCODE_US:
			case Language.COUNTRYCODE_AUSTRALIA:
			case Language.COUNTRYCODE_CANADA:
			default:
				cur = "$";
				break;
		}
		return cur;
	}
}
