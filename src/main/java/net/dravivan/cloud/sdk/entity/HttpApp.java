/*
 * Keeps one ad-list app's values as raw strings keyed by tag name; calling setValue again with the
 * same tag replaces the earlier value.
 */
package net.dravivan.cloud.sdk.entity;

import java.net.URLDecoder;
import java.util.HashMap;

/**
 * 広告リストの1アプリ分の値をタグ名で保持します。
 */
public class HttpApp {

	private HashMap<String, String> values = new HashMap<String, String>();

	/**
	 * タグ名の値を返します。無い場合はnullです。
	 */
	public String getValue(String tag) {
		return values.get(tag);
	}

	public void setValue(String tag, String value) {
		values.put(tag, value);
	}

	/**
	 * URLデコードした値を返します。無い場合は空文字です。
	 */
	public String getCnvValue(String tag) {
		String value = values.get(tag);
		if (value == null) {
			return "";
		}
		try {
			// A malformed escape makes decode throw, so the raw string is returned unchanged.
			return URLDecoder.decode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}
}
