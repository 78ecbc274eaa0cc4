/*
 * Picks the device's UI locale when it is one of a fixed set of supported locales, otherwise US
 * English. On API 24 and above it walks the system's preferred-locale list in order and returns
 * the first supported entry. Earlier versions check only the single configured locale.
 */
package com.renvoro.enterprise.utils;

import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class LocaleUtils
{

	/**
	 * Matching uses Locale.equals, so language and country must both match: "en_GB" or a bare "de"
	 * is not supported here.
	 */
	private static final ArrayList<Locale> _supportedLocales = new ArrayList<>(Arrays.asList(Locale.US,
            Locale.GERMANY,
            Locale.FRANCE,
            Locale.JAPAN,
            Locale.KOREA,
            Locale.SIMPLIFIED_CHINESE,
            Locale.TRADITIONAL_CHINESE,
            new Locale("es", "ES"),
            new Locale("pt", "BR"),
            new Locale("th", "TH"))
    );

	public static final Locale getDeviceLocale()
	{

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // try to return the system locale
            LocaleList localeList = Resources.getSystem().getConfiguration().getLocales();
            for (int i = 0; i< localeList.size(); i++) {
               Locale locale = localeList.get(i);
               if (_supportedLocales.contains(locale))
                   return locale;
            }
        }
        else
        {
            // try to return the system locale.
            Locale locale = Resources.getSystem().getConfiguration().locale;
            if (_supportedLocales.contains(locale))
                return locale;
        }
	    // fall back to default locale
		return Locale.US;
	}
}
