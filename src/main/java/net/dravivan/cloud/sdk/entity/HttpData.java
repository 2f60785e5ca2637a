/*
 * Adds an ordered list of app entries to HttpApp's tag values; getApps returns that same list, not
 * a copy.
 */
package net.dravivan.cloud.sdk.entity;

import java.util.ArrayList;

/**
 * サーバのXML応答をタグ名で保持します。app要素はアプリのリストになります。
 */
public class HttpData extends HttpApp {

	private ArrayList<HttpApp> apps = new ArrayList<HttpApp>();

	public void addApp(HttpApp app) {
		apps.add(app);
	}

	public ArrayList<HttpApp> getApps() {
		return apps;
	}
}
