/*
 * Holds one message's text, colours, position and display flag, all set once by the constructor
 * and kept as public mutable fields.
 */
package net.dravivan.cloud.sdk.entity;

/**
 * ゲーマーズのメッセージです。
 */
public class EntMessage {

	public int msgId;
	public String msg;
	public String skinColor;
	public String textColor;
	/** 表示位置 */
	public int position;
	/** "0"なら表示しない */
	public String dispFlag;

	public EntMessage(int msgId, String msg, String skinColor, String textColor, int position, String dispFlag) {
		this.msgId = msgId;
		this.msg = msg;
		this.skinColor = skinColor;
		this.textColor = textColor;
		this.position = position;
		this.dispFlag = dispFlag;
	}
}
