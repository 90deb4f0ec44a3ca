// Stand-in for the uni-app runtime's SDK: only what this plugin's modules use.
package io.dcloud.feature.uniapp.bridge;

/**
 * The answer a module hands back to the JavaScript that called it.
 */
public interface UniJSCallback {
    void invoke(Object data);
}
