package com.evtetor.vvm.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.evtetor.vvm.ServerState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.prirotor.vvm.R;

import org.xmlpull.v1.XmlPullParserException;

public final class LangUtils {

	private static final String TAG = "vvm";

	private LangUtils() {
	}

	/**
	 * Gets the languages configured in the application but returns only the
	 * languages that are supported by the server <br>
	 * If no list of supported languages is available the returned list is
	 * empty
	 * 
	 * @param ctx
	 *            the context
	 * @return a list of configured languages for the application that are
	 *         supported by the server
	 */
	public static ArrayList<Language> getAvailableLanguages(Context ctx) {
		final Resources res = ctx.getResources();
		final ServerState serverState = ServerState.getInstance();
		final String[] serverSupportedLocales = serverState.getServerLocales();
		// With no server locales the filter stays empty, so no language is returned.
		List<String> localesFilter = new ArrayList<String>();
		if (serverSupportedLocales != null) {
			localesFilter = Arrays.asList(serverSupportedLocales);
		}
		ArrayList<Language> languages = new ArrayList<Language>();
		XmlResourceParser langXml = res.getXml(R.xml.languages);
		try {
			int type;
			while ((type=langXml.next()) != XmlResourceParser.END_DOCUMENT) {
				if (type == XmlResourceParser.START_TAG) {
					String name = langXml.getName();
					if ("lang".equals(name)) {
						String id = langXml.getAttributeValue(null, "id");
						String locale = langXml.getAttributeValue(null, "locale");
						// display must reference a string resource. Without it, the fallback id 0
						// is passed to getString.
						int dispResId = langXml.getAttributeResourceValue(null, "display", 0);
						String displayName = res.getString(dispResId);
						Language lang = new Language(id, displayName, locale);

						// The server list is matched against the id attribute, not the locale
						// attribute.
						if (localesFilter.contains(id)) {
							languages.add(lang);
						}
					}
				}
			}
		} catch (XmlPullParserException e) {
			// On a parse error, the languages collected so far are still returned.
			Log.e(TAG, "Unexpreced exception", e);
		} catch (IOException e) {
			Log.e(TAG, "Unexpreced exception", e);
		} finally {
			langXml.close();
		}
		return languages;
	}

	/**
	 * Class that represents a language supported by the application
	 * 
	 */
	public static class Language {
		private String tuiId;
		private String displayName;
		private String locale;

		public Language(String tuiId, String displayName, String locale) {
			this.tuiId = tuiId;
			this.displayName = displayName;
			this.locale = locale;
		}

		public String getTuiId() {
			return tuiId;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getLocale() {
			return locale;
		}
	}
}
