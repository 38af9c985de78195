/*
 * Formats whole amounts as currency in a static locale shared by all callers, which setLocale
 * takes from the device configuration, and checks email syntax. For example, formatNumber(1234)
 * under the US locale gives "$1,234", with fraction digits dropped.
 */
package com.alnolia.framework;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import java.text.NumberFormat;
import java.util.Locale;

public class NumberFormatter {
    // Falls back to the US locale until setLocale() is called
    private static Locale LOCALE; 
    
	public static String formatNumber(long number) {
		if(LOCALE == null){
			LOCALE = Locale.US;
		}
		
		NumberFormat format = NumberFormat.getCurrencyInstance(LOCALE);
		format.setMaximumFractionDigits(0);
		
		return format.format(number);
	}
	
	public final static boolean isValidEmail(CharSequence target) {
	    return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
	
	public static void setLocale(Context ctx){
		LOCALE = ctx.getResources().getConfiguration().locale;
	}
}
