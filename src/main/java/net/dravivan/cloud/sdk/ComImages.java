/*
 * Loads bitmaps from packaged resources or over HTTP and reshapes them for display. Both getBitmap
 * overloads that take scaleFlg go through scale, which multiplies the size by the screen density
 * and delegates to resizeBitmapToSpecifiedSize. resizeBitmapToSpecifiedSizeDrawable builds on the
 * same resize and then clips rounded corners. Any loading failure yields null, and every helper
 * passes a null bitmap through unchanged, so callers can chain them.
 */
package net.dravivan.cloud.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.animation.AlphaAnimation;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 画像の取得と加工です。番号の画像はライブラリ同梱のプレースホルダです。
 * 4:閉じるボタン 14:終了ボタン 21:「大丈夫です」ボタン 38:スプラッシュ 33:既定のバナー 37:既定のアイコン
 */
final class ComImages {

	/**
	 * Connect and read timeout in milliseconds for remote images.
	 */
	private static final int _TIMEOUT = 15000;

	private ComImages() {
	}

	/**
	 * 同梱の番号の画像を返します。無い場合はnullです。
	 */
	static Bitmap getBitmap(int id, boolean scaleFlg, Context context) {
		try {
			// The relative name resolves against this class's package, so id 4 loads images/4.png
			// beside it; a missing resource gives a null stream, and the resulting exception
			// becomes a null return.
			InputStream in = ComImages.class.getResourceAsStream("images/" + id + ".png");
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return scale(bitmap, scaleFlg, context);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * URLの画像を取得します。失敗した場合はnullです。
	 */
	static Bitmap getBitmap(String url, boolean scaleFlg, Context context) {
		return scale(getBitmap(url, context), scaleFlg, context);
	}

	/**
	 * scaleFlgがtrueなら画面の密度に合わせて拡大します。
	 */
	private static Bitmap scale(Bitmap bitmap, boolean scaleFlg, Context context) {
		if (!scaleFlg || bitmap == null) {
			return bitmap;
		}
		float density = context.getResources().getDisplayMetrics().density;
		// The cast truncates: at density 1.5 a 33-pixel side becomes 49. At density 1.0 the size
		// is unchanged, so the same instance comes back.
		return resizeBitmapToSpecifiedSize(bitmap, (int) (bitmap.getWidth() * density),
				(int) (bitmap.getHeight() * density));
	}

	static Bitmap getBitmap(String url, Context context) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(_TIMEOUT);
			conn.setReadTimeout(_TIMEOUT);
			// No status check is made: for an error status getInputStream throws and the catch
			// returns null, and an undecodable body makes decodeStream return null.
			InputStream in = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * アイコンの画像を取得します。失敗した場合はnullです。
	 */
	static Bitmap getBitmapIcon(String url, Context context) {
		return getBitmap(url, context);
	}

	static AlphaAnimation getAnimation(float from, float to, long millis) {
		AlphaAnimation animation = new AlphaAnimation(from, to);
		animation.setDuration(millis);
		return animation;
	}

	/**
	 * 指定のサイズにリサイズします。
	 */
	static Bitmap resizeBitmapToSpecifiedSize(Bitmap bitmap, int width, int height) {
		if (bitmap == null || width <= 0 || height <= 0) {
			return bitmap;
		}
		// An equal size returns the input instance itself, so callers must not assume they
		// received a copy.
		if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * 指定のサイズにリサイズし、角を指定の半径で丸めます。
	 */
	static Bitmap resizeBitmapToSpecifiedSizeDrawable(Bitmap bitmap, int width, int height, int radius) {
		Bitmap resized = resizeBitmapToSpecifiedSize(bitmap, width, height);
		if (resized == null || radius <= 0) {
			return resized;
		}
		// ARGB_8888 keeps an alpha channel, so the clipped corners stay transparent.
		Bitmap output = Bitmap.createBitmap(resized.getWidth(), resized.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawRoundRect(new RectF(0, 0, resized.getWidth(), resized.getHeight()), radius, radius, paint);
		// The rounded rectangle drawn first acts as a mask, and SRC_IN then keeps bitmap pixels
		// only where that mask is opaque, so these steps must stay in this order.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(resized, 0, 0, paint);
		return output;
	}
}
