/*
 * Builds the parameter sets the SDK sends to its service and parses the service's XML replies.
 * Stored IDs, the media key and package version data come from ComPreference; device data comes
 * from Build and the resource Configuration. createHttpParams starts a form list and
 * addPermissionHttpParams appends device and user fields to a list it is given, so the two can be
 * chained. The JSON, map and list builders each produce a self-contained set of the same core
 * keys. parseXml turns a reply into an HttpData holding top-level values plus a list of HttpApp
 * entries.
 */
package net.dravivan.cloud.sdk;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import net.dravivan.cloud.sdk.entity.HttpApp;
import net.dravivan.cloud.sdk.entity.HttpData;
import net.dravivan.cloud.sdk.resources.Texts;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <p>
 * [サービス API 共通のパラメータクラス]
 * </p>
 */
final class ComParameter {

	public ComParameter() {}

	/**
	 * Starts a form parameter list for the action act. A missing manifest media key only logs an
	 * error. The request is still built, with "mk" set from the "" that getMediaKey returns in
	 * that case.
	 */
	ArrayList<NameValuePair> createHttpParams(Context context, String act) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		String mediaKey = ComPreference.getMediaKey(context);
		if (TextUtils.isEmpty(mediaKey)) {
			Log.e("appC", new Texts().get.トースト_appC_media_key_なし() + " (" + context.getPackageName() + ")");
		}
		// Only mk is URL-encoded here; mpkg and the stored IDs go in as they are.
		params.add(new BasicNameValuePair("mk", URLEncoder.encode(mediaKey) ));
		params.add(new BasicNameValuePair("mpkg", context.getPackageName() ));

		params.add(new BasicNameValuePair("act", act));
		params.add(new BasicNameValuePair("service", "appC"));
		params.add(new BasicNameValuePair("platform", "0"));
		params.add(new BasicNameValuePair("account_id", ComPreference.getAccountId(context)));
		params.add(new BasicNameValuePair("media_id", ComPreference.getMediaId(context)));
		params.add(new BasicNameValuePair("media_apps_id", ComPreference.getMediaAppsId(context)));
		params.add(new BasicNameValuePair("app_version", ComPreference.getAppVersion(context)));
		return params;
	}


	/**
	 * Appends to the list passed in and returns that same list. "sid" carries the stored gid,
	 * which is null when none is saved, while mcc, mnc, locale and the Build fields are
	 * URL-encoded. When chained after createHttpParams, the list holds two app_version pairs with
	 * the same stored value.
	 */
	ArrayList<NameValuePair> addPermissionHttpParams(Context context, ArrayList<NameValuePair> params) {
		Configuration conf = context.getResources().getConfiguration();
		// Configuration mcc and mnc are ints, so a device with no mobile network code gives "0"
		// rather than an empty string.
		String mnc = String.valueOf(conf.mnc);
		String mcc = String.valueOf(conf.mcc);
		String gid = ComPreference.getGid(context);
		// The number part matches the "version" value "1.1.7" sent by the JSON, map and list
		// builders below, so these have to be changed together.
		String sdkVersion = "appc_cloud_1.1.7";

		String userId = ComPreference.getUserId(context);
		String appVersion = ComPreference.getAppVersion(context);
		if (mcc == null) {
			mcc = "";
		}
		if (mnc == null) {
			mnc = "";
		}
		// The default locale's toString form, such as "en_US", encoded as it stands.
		String locale = Locale.getDefault().toString();
		if (locale == null) {
			locale = "";
		}
		params.add(new BasicNameValuePair("sid", gid));
		params.add(new BasicNameValuePair("mcc", URLEncoder.encode(mcc) ));
		params.add(new BasicNameValuePair("mnc", URLEncoder.encode(mnc) ));

		params.add(new BasicNameValuePair("locale", URLEncoder.encode(locale)));
		params.add(new BasicNameValuePair("model", URLEncoder.encode(Build.MODEL)));
		params.add(new BasicNameValuePair("fwv", URLEncoder.encode(Build.VERSION.RELEASE)));
		params.add(new BasicNameValuePair("apl", URLEncoder.encode(Build.VERSION.SDK)));
		params.add(new BasicNameValuePair("sdkv", sdkVersion));
		params.add(new BasicNameValuePair("mvn", ComPreference.getAppVersionName(context)));
		params.add(new BasicNameValuePair("mvc", String.valueOf(ComPreference.getAppVersionCode(context))));

		params.add(new BasicNameValuePair("user_id", userId));
		params.add(new BasicNameValuePair("app_version", appVersion));
		return params;
	}

	/**
	 * Builds the core keys as a JSON object. Any exception while filling it returns null rather
	 * than a partial object, so callers must handle null. Android's JSONObject.put with a null
	 * value removes the key, so "uid" is left out when no gid is stored.
	 */
	JSONObject createHttpParamJSON(Context context) {
		JSONObject params = new JSONObject();
		try {
			params.put("account_id", ComPreference.getAccountId(context));
			params.put("media_id", ComPreference.getMediaId(context));
			params.put("media_apps_id", ComPreference.getMediaAppsId(context));
			params.put("media_key", ComPreference.getMediaKey(context));
			params.put("package", context.getPackageName());
			params.put("user_id", ComPreference.getUserId(context));
			params.put("uid", ComPreference.getGid(context));
			params.put("platform", "0");
			params.put("version", "1.1.7");
			params.put("app_version_name", ComPreference.getAppVersionName(context));
			params.put("app_version_code", String.valueOf(ComPreference.getAppVersionCode(context)));
			params.put("app_version", ComPreference.getAppVersion(context));
			params.put("locale", ComPreference.getLocale(context));
			return params;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Has the same keys as the JSON builder. A missing gid is kept here as a null value under
	 * "uid" instead of being dropped.
	 */
	HashMap<String, String> createHttpParamMap(Context context) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("account_id", ComPreference.getAccountId(context));
		params.put("media_id", ComPreference.getMediaId(context));
		params.put("media_apps_id", ComPreference.getMediaAppsId(context));
		params.put("media_key", ComPreference.getMediaKey(context));
		params.put("package", context.getPackageName());
		params.put("user_id", ComPreference.getUserId(context));
		params.put("uid", ComPreference.getGid(context));
		params.put("platform", "0");
		params.put("version", "1.1.7");
		params.put("app_version_name", ComPreference.getAppVersionName(context));
		params.put("app_version_code", String.valueOf(ComPreference.getAppVersionCode(context)));
		params.put("app_version", ComPreference.getAppVersion(context));
		params.put("locale", ComPreference.getLocale(context));
		return params;
	}

	/**
	 * Has the same core keys as the map plus mcc and mnc. Unlike the map, an absent gid becomes
	 * "", so "uid" always has a non-null value. The locale is the same default-locale string that
	 * addPermissionHttpParams sends, but here it is not URL-encoded.
	 */
	ArrayList<NameValuePair> createHttpParamList(Context context) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("account_id", ComPreference.getAccountId(context)));
		params.add(new BasicNameValuePair("media_id", ComPreference.getMediaId(context)));
		params.add(new BasicNameValuePair("media_apps_id", ComPreference.getMediaAppsId(context)));
		params.add(new BasicNameValuePair("media_key", ComPreference.getMediaKey(context)));
		params.add(new BasicNameValuePair("package", context.getPackageName()));
		params.add(new BasicNameValuePair("user_id", ComPreference.getUserId(context)));
		String gid = ComPreference.getGid(context);
		if (TextUtils.isEmpty(gid)) {
			gid = "";
		}
		params.add(new BasicNameValuePair("uid", gid));
		params.add(new BasicNameValuePair("platform", "0"));
		params.add(new BasicNameValuePair("version", "1.1.7"));
		params.add(new BasicNameValuePair("app_version_name", ComPreference.getAppVersionName(context)));
		params.add(new BasicNameValuePair("app_version_code", String.valueOf(ComPreference.getAppVersionCode(context))));
		params.add(new BasicNameValuePair("app_version", ComPreference.getAppVersion(context)));
		params.add(new BasicNameValuePair("locale", ComPreference.getLocale(context)));


		Configuration conf = context.getResources().getConfiguration();
		String mnc = String.valueOf(conf.mnc);
		String mcc = String.valueOf(conf.mcc);
		if (mcc == null) {
			mcc = "";
		}
		if (mnc == null) {
			mnc = "";
		}
		params.add(new BasicNameValuePair("mcc", URLEncoder.encode(mcc) ));
		params.add(new BasicNameValuePair("mnc", URLEncoder.encode(mnc) ));
		return params;
	}

	/**
	 * Walks the reply with a pull parser. Each text event goes to the name of the last tag opened
	 * or closed. Inside an app element it goes to the current HttpApp, which is added to the
	 * result at the closing app tag. Example: a root holding status "ok" and one app with name "X"
	 * calls appC.setValue("status", "ok"), then httpApp.setValue("name", "X"), then addApp.
	 */
	HttpData parseXml(String xml) throws IOException, XmlPullParserException {

		// XMLが無い場合は処理しない。
		if (TextUtils.isEmpty(xml)) {
			return new HttpData();
		}

		HttpData appC = new HttpData();
		XmlPullParser parser = null;
		HttpApp httpApp = null;
		boolean updateApp = false;
		String updateValueTag = null;
		try {
			parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			String value = null;
			int eventType = parser.getEventType();
			// A parse failure is thrown on to the caller, so a broken reply never passes for a whole
			// one.
			loop: while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					updateValueTag = parser.getName();
					if (updateValueTag.equals("app")) {
						updateApp = true;
						httpApp = new HttpApp();
					}
					break;

				case XmlPullParser.TEXT:
					value = parser.getText();
					// Whitespace between tags arrives as text events; skipping it keeps
					// indentation from being stored as a value.
					if (value == null || value.trim().equals("")) {
						break;
					}
					if (!updateApp) {
						appC.setValue(updateValueTag, value);
					} else {
						httpApp.setValue(updateValueTag, value);
					}
					break;

				case XmlPullParser.END_TAG:
					// The tag name is also updated on closing tags, so text that follows a closing
					// tag is attributed to that closed tag's name.
					updateValueTag = parser.getName();
					if (updateValueTag.equals("app")) {
						updateApp = false;
						appC.addApp(httpApp);
						httpApp = null;
					}
					break;

				case XmlPullParser.END_DOCUMENT:
					break loop;

				default:
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			throw e;
		}
		return appC;
	}
	
}
