/*
 * Plain holder with one public, mutable field set by its constructor.
 */
package net.dravivan.cloud.sdk.entity;

/**
 * 端末IDの確認が終わったことを伝える広告情報です。
 */
public class AdInfo {

	/** 確認後の端末ID(無い場合はnull) */
	public String gid;

	public AdInfo(String gid) {
		this.gid = gid;
	}
}
