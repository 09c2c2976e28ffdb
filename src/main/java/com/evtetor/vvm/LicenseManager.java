/*
 * Checks and returns a license by posting an XML request built from the SIM operator, IMSI and
 * IMEI to each configured license server in turn. checkLicense uses a "requested" flag and a
 * timestamp in SharedPreferences to decide whether a request is needed. It records the attempt
 * before contacting any server, so a recheck happens at most once per 24 hours. onSimChange and
 * returnLicense clear that state. doLicenseCheckAsync runs checkLicense on a background executor.
 */
package com.evtetor.vvm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import android.os.AsyncTask;
import com.evtetor.vvm.util.ConcurrencyUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import nl.prirotor.vvm.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class LicenseManager {

	/**
	 * Time in milliseconds of the last attempted check; Long.MIN_VALUE means no attempt since the
	 * last reset.
	 */
	private static final String LICENSE_REQUESTED_TS_PREF = "license_requested_ts";

	/**
	 * True once a check has been attempted; only resetLicensingStatus sets it back to false.
	 */
	private static final String LICENSE_REQUESTED_PREF = "license_requested";

	private static final String PREFERENCE_NAME = "lc_prefs";

	private static final String TAG = "vvm";
	
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private static final long RECHECK_INTERVAL = 86400000L; // 24 hours
    
    /**
     * The SIM operator string starts with the three-digit mobile country code; the rest is the
     * network code.
     */
    private static final int MCC_STRING_LENGTH = 3;
	
	private Context ctx;
	
	public LicenseManager(Context ctx) {
		this.ctx = ctx;
	}
	
	/**
	 * Returns false only when a server answers with a code other than "OK". Every skipped,
	 * throttled or failed attempt returns true. Being synchronized, a second concurrent call sees
	 * the flag already written by the first.
	 */
	public synchronized boolean checkLicense(boolean afterSync) {
		SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCE_NAME, 0);
		SharedPreferences.Editor editor = prefs.edit();
		
		boolean lcRequested = prefs.getBoolean(LICENSE_REQUESTED_PREF, false);
		
		long licenseRequestedTimestamp = prefs.getLong(LICENSE_REQUESTED_TS_PREF, Long.MIN_VALUE);
		// A timestamp later than this value lies within the last 24 hours; Long.MIN_VALUE is never
		// later.
		long oldestTimestamp = System.currentTimeMillis() - RECHECK_INTERVAL;
		
		// Don't check license before the first sync
		if (!afterSync && !lcRequested) {
			Log.d(TAG, "first sync not yet performed");
			return true;
		}
		
		if (afterSync && lcRequested) {
			Log.d(TAG, "license already requested");
			return true;
		}
		
		// License was requested within the recheck interval. No need to revalidate it
		if (lcRequested && licenseRequestedTimestamp > oldestTimestamp) {
			Log.d(TAG, "No need to revalidate license.");
			return true;
		}
		
		// Written before any network access, so an attempt that fails or cannot start still
		// throttles the next one for 24 hours.
		editor.putBoolean(LICENSE_REQUESTED_PREF, true);
		editor.putLong(LICENSE_REQUESTED_TS_PREF, System.currentTimeMillis());
		SharedPrefsUtil.apply(editor);

        boolean result = true;
		TelephonyManager tmgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = tmgr.getSimOperator();
		String imsi = tmgr.getSubscriberId();
		String imei = tmgr.getDeviceId();

		if (TextUtils.isEmpty(operator) || TextUtils.isEmpty(imsi) || TextUtils.isEmpty(imei)) {
			Log.d(TAG, "Operator, IMSI or IMEI isn't available. Can't validate license now.");
			// Nothing is sent; the attempt is already recorded, so this counts as checked.
			return result;
		}

		String[] licenseServerURLs = ctx.getResources().getStringArray(R.array.license_server_urls);

		// Servers are tried in array order. The first one whose response parses ends the loop; an
		// exception logs and moves on to the next URL.
		for (int i = 0; i < licenseServerURLs.length; i++) {
			String baseURL = licenseServerURLs[i];

			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 3000;
			// Only the connect timeout is set, 3 seconds per server.
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);

			InputStream in = null;
			try {
				String requestData = createRequestData(operator, imsi, imei, "ValidateLicense");
				// The path is appended directly, so each configured base URL must end with a
				// separator.
				String url = baseURL + "validateLicense";
				Log.d(TAG, "Requesting " + url + " with " + requestData);
				HttpPost httpPost = new HttpPost(url);
				httpPost.setEntity(new StringEntity(requestData));
				HttpResponse response = httpclient.execute(httpPost);
				in = response.getEntity().getContent();

				String res = parseResponse(in);

				// A null result, meaning no Result tag was found, also counts as not licensed.
				if (!"OK".equals(res)) {
					result = false;
				}
				return result;
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Problem validating license", e);
			} catch (ClientProtocolException e) {
				Log.e(TAG, "Problem validating license", e);
			} catch (IllegalStateException e) {
				Log.e(TAG, "Problem validating license", e);
			} catch (IOException e) {
				Log.e(TAG, "Problem validating license", e);
			} catch (XmlPullParserException e) {
				Log.e(TAG, "Problem validating license", e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						Log.e(TAG, "Problem validating license", e);
					}
				}
			}
		}

		// Reached only when the URL list is empty or every server failed, which leaves the result
		// true.
		return result;
	}

    public void onSimChange() {
		// Clearing the state makes the next call after a sync request a fresh check for the new
		// SIM.
		resetLicensingStatus();
    }

	/**
	 * Clears local state first, then sends ReturnLicense to the servers in order. The reply is
	 * only logged, and the loop stops at the first server whose response parses.
	 */
	public void returnLicense() {
		resetLicensingStatus();
		
		TelephonyManager tmgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = tmgr.getSimOperator();
		String imsi = tmgr.getSubscriberId();
		String imei = tmgr.getDeviceId();

		if (TextUtils.isEmpty(operator) || TextUtils.isEmpty(imsi) || TextUtils.isEmpty(imei)) {
			Log.d(TAG, "Operator, IMSI or IMEI isn't available. Can't return license now.");
			return;
		}

		String[] licenseServerURLs = ctx.getResources().getStringArray(R.array.license_server_urls);
		
		for (int i = 0; i < licenseServerURLs.length; i++) {
			String baseURL = licenseServerURLs[i];
			
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 3000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
	
			InputStream in = null;
			try {
				String requestData = createRequestData(operator, imsi, imei, "ReturnLicense");
				String url = baseURL + "returnLicense";
				Log.d(TAG, "Requesting " + url + " with " + requestData);
				HttpPost httpPost = new HttpPost(url);
				httpPost.setEntity(new StringEntity(requestData));
				HttpResponse response = httpclient.execute(httpPost);
				in = response.getEntity().getContent();
	
				String res = parseResponse(in);
				
				Log.d(TAG, "LicenseServer result is  '" + res + "'");
	
				return;
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Problem returning license", e);
			} catch (ClientProtocolException e) {
				Log.e(TAG, "Problem returning license", e);
			} catch (IllegalStateException e) {
				Log.e(TAG, "Problem returning license", e);
			} catch (IOException e) {
				Log.e(TAG, "Problem returning license", e);
			} catch (XmlPullParserException e) {
				Log.e(TAG, "Problem returning license", e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						Log.e(TAG, "Problem returning license", e);
					}
				}
			}
		}
	}

	private String createRequestData(String operator, String imsi,
			String imei, String requestType) throws IOException {
		// Example: operator "12345" gives mcc "123" and mnc "45". An operator of three characters
		// or fewer gives null for both.
		String mnc = (operator == null || operator.length() <= MCC_STRING_LENGTH) ? null : operator.substring(MCC_STRING_LENGTH);
		String mcc = (operator == null || operator.length() <= MCC_STRING_LENGTH) ? null : operator.substring(0, MCC_STRING_LENGTH);
		String customer = ctx.getString(R.string.license_customer);
		String service = ctx.getString(R.string.license_service);
		String product = ctx.getString(R.string.license_product);
		String platform = "Android " + Build.MODEL;
		
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		serializer.setOutput(writer);
		serializer.startDocument("UTF-8", true);
		// The root element takes the request type's name, so the same body serves both
		// ValidateLicense and ReturnLicense.
		serializer.startTag("", requestType);
		{
			serializer.startTag("", "UserID");
			serializer.attribute("", "type", "IMSI");
			serializer.text(imsi);
			serializer.endTag("", "UserID");

			serializer.startTag("", "DeviceID");
			serializer.attribute("", "type", "IMEI");
			serializer.text(imei);
			serializer.endTag("", "DeviceID");

			serializer.startTag("", "Mnc");
			serializer.text(mnc);
			serializer.endTag("", "Mnc");

			serializer.startTag("", "Mcc");
			serializer.text(mcc);
			serializer.endTag("", "Mcc");

			serializer.startTag("", "Customer");
			serializer.text(customer);
			serializer.endTag("", "Customer");

			serializer.startTag("", "Service");
			serializer.text(service);
			serializer.endTag("", "Service");

			serializer.startTag("", "Product");
			serializer.text(product);
			serializer.endTag("", "Product");

			serializer.startTag("", "Platform");
			serializer.text(platform);
			serializer.endTag("", "Platform");
		}
		serializer.endTag("", requestType);
		serializer.endDocument();

		String requestData = writer.toString();
		return requestData;
	}

	/**
	 * Parse the response from the LicenseServer. The result of the request is
	 * assumed to be the value of the "code" attribute in the last "Result" XML
	 * tag.
	 * 
	 * @param in
	 *            the InputStream with the response.
	 * @return the result of the request to the LicenseServer if any, null
	 *         otherwise.
	 * @throws XmlPullParserException
	 *             in case something goes wrong parsing the XML response.
	 * @throws IOException
	 *             in case of I/O error.
	 */
	private String parseResponse(InputStream in) throws XmlPullParserException,
			IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
	
		// The response is decoded as ISO-8859-1 whatever it declares.
		parser.setInput(in, "ISO-8859-1");
	
		String res = null;
		String msg = null;
		// True after any start tag and false after any end tag. msg therefore holds the last text
		// that directly follows an opening tag. Example: <Result code="OK">Valid</Result> gives
		// res "OK" and msg "Valid".
		boolean isResult = true;
		
		int eventType;
		
		do {
			eventType = parser.next();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				final String tagName = parser.getName();
				if ("Result".equals(tagName)) {
					res = parser.getAttributeValue(null, "code");
				}
				isResult = true;
				break;
			case XmlPullParser.TEXT:
				if (isResult) {
					msg = parser.getText();
				}
				break;
			case XmlPullParser.END_TAG:
				isResult = false;
				break;
			default:
				break;
			}
		} while (eventType != XmlPullParser.END_DOCUMENT);
		
		Log.d(TAG, "LicenseServer says '" + msg + "'");
		
		return res;
	}
	
	private void resetLicensingStatus() {
		SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCE_NAME, 0);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putBoolean(LICENSE_REQUESTED_PREF, false);
		// Long.MIN_VALUE can never fall inside the recheck interval, so the next eligible call
		// rechecks.
		editor.putLong(LICENSE_REQUESTED_TS_PREF, Long.MIN_VALUE);
		SharedPrefsUtil.apply(editor);
	}
	
	public static void doLicenseCheckAsync(Context ctx, final boolean afterSync) {
		// Uses the shared instance registered under "license_manager", so checks from all callers
		// serialize on one object. The boolean result is discarded.
		final LicenseManager lm = (LicenseManager) ((VoicemailApplicationContext)ctx.getApplicationContext()).getApplicationService("license_manager");
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                lm.checkLicense(afterSync);
                return null;
            }
        }.executeOnExecutor(ConcurrencyUtil.getExecutor());
	}
}
