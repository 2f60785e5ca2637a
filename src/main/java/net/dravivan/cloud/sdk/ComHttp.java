/*
 * Sends HTTP requests through HttpURLConnection and turns every failure into null instead of an
 * exception. Every public entry ends in request, which issues a GET when no body is given and a
 * POST otherwise. It returns the UTF-8 body only for status 200 and always disconnects. doGet and
 * the JSON doPost then parse that text with toJson, while the form doPost variants build a
 * url-encoded body first and return the raw text.
 */
package net.dravivan.cloud.sdk;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

/**
 * サーバとのHTTP通信です。失敗した場合はnullを返します。
 */
final class ComHttp {

	/**
	 * Milliseconds, used for both the connect and the read timeout; each limit applies on its own,
	 * so one request can wait longer than this in total.
	 */
	private static final int _TIMEOUT = 15000;

	private ComHttp() {
	}

	/**
	 * GETしてJSONの応答を返します。
	 */
	static JSONObject doGet(String url) {
		return toJson(request(url, null, null));
	}

	/**
	 * JSONをPOSTしてJSONの応答を返します。
	 */
	static JSONObject doPost(String url, JSONObject json) {
		// json is dereferenced before request's try block, so a null argument throws here instead
		// of returning null.
		return toJson(request(url, json.toString(), "application/json; charset=UTF-8"));
	}

	/**
	 * フォームをPOSTして応答の本文を返します。
	 */
	static String doPost(String url, ArrayList<NameValuePair> params, boolean formFlg) {
		return doPost(url, params, new ArrayList<NameValuePair>(), formFlg);
	}

	/**
	 * 共通パラメータと任意のパラメータをフォームでPOSTして応答の本文を返します。
	 * 任意のパラメータは呼び出し側でエンコード済みのため、formFlgがtrueならそのまま送ります。
	 */
	static String doPost(String url, ArrayList<NameValuePair> params, ArrayList<NameValuePair> optionParams, boolean formFlg) {
		StringBuilder body = new StringBuilder(URLEncodedUtils.format(params, "UTF-8"));
		if (formFlg) {
			for (NameValuePair pair : optionParams) {
				// With formFlg true the options are appended as name=value without encoding:
				// params [a=1] plus option [c=x%20y] gives a=1&c=x%20y.
				body.append('&').append(pair.getName()).append('=').append(pair.getValue());
			}
		} else if (!optionParams.isEmpty()) {
			body.append('&').append(URLEncodedUtils.format(optionParams, "UTF-8"));
		}
		return request(url, body.toString(), "application/x-www-form-urlencoded; charset=UTF-8");
	}

	private static String request(String url, String body, String contentType) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(_TIMEOUT);
			conn.setReadTimeout(_TIMEOUT);
			// A null body leaves the default GET method; contentType is only read on the POST
			// path.
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// Any status other than 200, including other 2xx codes, yields null before the body is
			// read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream res = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) > 0) {
				res.write(buf, 0, len);
			}
			in.close();
			return res.toString("UTF-8");
		} catch (Exception e) {
			Log.e("appC", "http " + url, e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Returns null for a null body, for text that is not valid JSON, and for a JSON array, since
	 * only an object is accepted.
	 */
	private static JSONObject toJson(String body) {
		try {
			return body == null ? null : new JSONObject(body);
		} catch (Exception e) {
			return null;
		}
	}
}
