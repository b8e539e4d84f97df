/*
 * Wraps libphonenumber and Android's PhoneNumberUtils. formatNumber parses a number against the
 * device locale's region and gives it back in international form. normalizedNumber gives the
 * stripped, reversed form of a number.
 */
package com.jalvito.hoot.helper;

import android.telephony.PhoneNumberUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.jalvito.hoot.logger.Logger;

import java.util.Locale;

public class PhoneUtils {

	public static String formatNumber(String number)
	{
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		Phonenumber.PhoneNumber formatTest;
		
		try 
		{ 
			// A number without a country code is read as belonging to the locale's region; on a
			// parse error the input is returned unchanged.
			formatTest = phoneUtil.parse(number, getCountryCode());
		} 
		catch (NumberParseException e) 
		{
			Logger.Error("NumberParseException was thrown: " + e.toString());
			return number;
		}
		
		// For the US region, "2125550100" formats as "+1 212-555-0100".
		String ret = phoneUtil.format(formatTest,PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
		Logger.Info("Formatted: " + ret);
		
		return ret;
	}
	
	public static String normalizedNumber(String number)
	{
		// Separators are removed and the digits reversed, so "212-555-0100" becomes "0010555212".
		return PhoneNumberUtils.getStrippedReversed(number);
	}

	public static String getCountryCode() {
		String country = Locale.getDefault().getCountry();
		
		// An empty locale country falls back to "US".
		if(!Helper.hasValue(country))
		{
			Logger.Warn("No default locale! Assuming 'US'...");
			country = Locale.US.getCountry();
		}
		
		return country;
	}
}
