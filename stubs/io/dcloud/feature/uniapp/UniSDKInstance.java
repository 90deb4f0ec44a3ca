// Stand-in for the uni-app runtime's SDK: only what this plugin's modules use.
package io.dcloud.feature.uniapp;

import android.content.Context;

/**
 * The host's instance for one page; its context is the page's Activity.
 */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
