package net.dravivan.cloud.sdk;

import android.app.Activity;

public final class AppCRecoveryActivity extends Activity {
}
