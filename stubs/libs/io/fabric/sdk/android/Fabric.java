// Stand-in for Fabric (not served; the crash-reporting service can't be had): it takes the kits and
// does nothing more.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
    }
}
