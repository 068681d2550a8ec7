// Stand-in for Crashlytics (not served; the crash-reporting service can't be had): a Kit that reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
