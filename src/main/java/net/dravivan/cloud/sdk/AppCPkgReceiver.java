/*
 * Reacts to newly installed packages by starting AppCCloud and, once it reports started, sending
 * CPI for that package and moving its cross-promotion record from status "0" to "1".
 */
package net.dravivan.cloud.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** @hide */
public final class AppCPkgReceiver extends BroadcastReceiver implements AppCCloud.OnAppCCloudStartedListener {

	private Context mContext;
	private String targetPkg;
	private AppCCloud mAppCCloud;

	public void onReceive(Context context, Intent intent) {
		try {
			if (!ComPreference.isPermission(context)) {
				return ;
			}

			if ("android.intent.action.PACKAGE_ADDED".equals(intent.getAction())) {
				mContext = context;
				// Strips the 8-character "package:" prefix, so "package:com.example.app" becomes
				// "com.example.app".
				targetPkg = intent.getDataString().substring(8);

				// The fields are set before start() because onAppCCloudStarted reads them later.
				mAppCCloud = new AppCCloud(mContext, this);
		    	mAppCCloud.start();
			}
    	} catch (Exception e) {}
	}

	@Override
	public void onAppCCloudStarted(boolean flg) {
		try {
			AppCCloud.CPI.sendCPI(mContext, targetPkg);

			ComDB comDB = new ComDB(mContext);
        	if (comDB.isCrossPromotionByPkgNameInstallStatus(targetPkg,"0")){
            	comDB.storeCrossPromotionByPkgName(targetPkg,"1");
        	}
		} catch (Exception e) {}
	}
}
