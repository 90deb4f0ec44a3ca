// Stand-in for the uni-app runtime's SDK: only what this plugin's modules use.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import io.dcloud.feature.uniapp.UniSDKInstance;

/**
 * Base class of the modules. The host sets {@link #mUniSDKInstance} on each module it creates
 * and forwards the page Activity's results to {@link #onActivityResult}.
 */
public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;

    /** A request code that no module claims ends here, unhandled. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
