/*
 * Small helpers shared by the SDK: thread dispatch, the test for which URLs are its own server
 * pages, timestamps and MD5 digests.
 */
package net.dravivan.cloud.sdk;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * スレッドと文字列の共通処理です。
 */
final class ComUtils {

	private ComUtils() {
	}

	/**
	 * 通信用のスレッドで実行します。
	 */
	static void connThread(Runnable runnable) {
		// Starts a fresh, unpooled thread per call, so separate tasks may finish in any order.
		new Thread(runnable).start();
	}

	/**
	 * メインスレッドで実行します。
	 */
	static void uiThread(Runnable runnable) {
		// Posts to the main looper, so the task runs later even when called from the main thread.
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * サーバのhttpページのURLならtrueを返します。SDKの画面はこのページだけをWebView内で表示します。
	 */
	static boolean isServerPage(String url) {
		// Checks the scheme, then compares only the host with BASE_URL's, ignoring case; a URL
		// without a host never matches.
		return (url.startsWith("http:") || url.startsWith("https:"))
				&& Uri.parse(Const.BASE_URL).getHost().equalsIgnoreCase(Uri.parse(url).getHost());
	}

	/**
	 * 現在日時を指定の書式で返します。
	 */
	@SuppressLint("SimpleDateFormat")
	static String getDatetime(String format) {
		return new SimpleDateFormat(format).format(new Date());
	}

	/**
	 * MD5を16進数の文字列で返します。
	 */
	static String createMD5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				// %02x formats a negative byte as its unsigned value, so -1 becomes ff and the
				// 16-byte digest always gives 32 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
