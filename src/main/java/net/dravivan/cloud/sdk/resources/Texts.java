/*
 * Supplies the library's Japanese UI strings through the single Ja instance held in the get field.
 */
package net.dravivan.cloud.sdk.resources;

/**
 * ライブラリが表示する文言です。
 */
public final class Texts {

	public final Ja get = new Ja();

	public static final class Ja {

		public String トースト_appC_media_key_なし() {
			return "AndroidManifest.xmlにappc_media_keyが設定されていません";
		}

		public String トースト_処理中() {
			return "処理中です。しばらくお待ちください";
		}
	}
}
