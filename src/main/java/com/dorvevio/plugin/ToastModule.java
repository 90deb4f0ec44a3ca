/*
 * Shows a white message panel over the current activity and removes it on demand or after a delay.
 * show validates the options, converts dp-based sizes with the display density and computes the
 * top safe inset. Then, on the UI thread, it builds a full-screen transparent FrameLayout that
 * holds a vertical LinearLayout with optional title and content TextViews, and attaches it to the
 * window's decor view. overlayContainer tracks the overlay currently attached. Each show first
 * removes the previous overlay, and hide or the timer removes it through removeOverlay. Callbacks
 * receive a success flag and an optional message built by createResult.
 */
package com.dorvevio.plugin;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class ToastModule extends UniModule {

    /**
     * Read and written only inside UI-thread runnables (show's, hide's and the posted timer's),
     * which keeps the single-overlay bookkeeping consistent.
     */
    private FrameLayout overlayContainer; // 保存可移除的覆盖层

    @UniJSMethod
    public void show(JSONObject options, UniJSCallback callback) {
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            if (callback != null) callback.invoke(createResult(false, "context unavailable"));
            return;
        }
        final Activity activity = (Activity) mUniSDKInstance.getContext();

        final String title = options != null ? options.getString("title") : null;
        final String content = options != null ? options.getString("content") : null;
        // The call is rejected only when both are missing or empty; either one alone is enough,
        // and only the present one gets a TextView.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(content)) {
            if (callback != null) callback.invoke(createResult(false, "title or content is required"));
            return;
        }

        // Missing styles become empty objects, so buildTextView and getString fall back to their
        // defaults.
        final JSONObject titleStyle = (options != null && options.containsKey("titleStyle")) ? options.getJSONObject("titleStyle") : new JSONObject();
        final JSONObject contentStyle = (options != null && options.containsKey("contentStyle")) ? options.getJSONObject("contentStyle") : new JSONObject();

        final int position = positionToGravity(options != null ? options.getString("position") : null);
        // duration is in milliseconds, as passed to postDelayed; 0 or a missing key leaves the
        // panel up until hide or the next show.
        final int duration = options != null ? options.getIntValue("duration") : 0;
        // padding, marginHorizontal, marginTop and borderRadius are in dp and are scaled by
        // density below; their defaults are 24, 24, 0 and 0.
        final int padding = (options != null && options.containsKey("padding")) ? options.getIntValue("padding") : 24;
        final int marginHorizontal = (options != null && options.containsKey("marginHorizontal")) ? options.getIntValue("marginHorizontal") : 24;
        final int marginTop = (options != null && options.containsKey("marginTop")) ? options.getIntValue("marginTop") : 0;
        final int borderRadius = (options != null && options.containsKey("borderRadius")) ? options.getIntValue("borderRadius") : 0;

        final float density = activity.getResources().getDisplayMetrics().density;
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;

        final int hMarginPx = (int) (marginHorizontal * density);
        final int mTopPx = (int) (marginTop * density);
        // The panel fills the screen width minus both margins. For example, a 1080 px screen at
        // density 3 with the default 24 dp margin gives 72 px on each side and a 936 px panel.
        final int widthPx = screenWidth - (hMarginPx * 2);

        // 计算安全区顶部（状态栏 + 可能的刘海）
        int topInsetPx = getSafeTopInsetPx(activity);
        // The top offset is the safe inset plus marginTop, and it is applied only for the top
        // position.
        final int finalTopMarginPx = topInsetPx + mTopPx;
        final int radiusPx = (int) (borderRadius * density);

        // View work must run on the UI thread; the values computed above are final so that this
        // lambda can capture them.
        activity.runOnUiThread(() -> {
            // Removing the previous overlay first keeps at most one attached, since
            // overlayContainer is about to point at the new one and would lose track of the old.
            try {
                // 移除之前的覆盖层
                removeOverlay();

                // 创建全屏不可交互的容器（点击穿透）
                FrameLayout root = new FrameLayout(activity);
                root.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                root.setClickable(false);
                root.setFocusable(false);
                root.setBackgroundColor(Color.TRANSPARENT); // 透明

                // 面板（带圆角和阴影）
                LinearLayout panel = new LinearLayout(activity);
                panel.setOrientation(LinearLayout.VERTICAL);

                // 背景
                if (radiusPx > 0) {
                    GradientDrawable bg = new GradientDrawable();
                    bg.setShape(GradientDrawable.RECTANGLE);
                    bg.setColor(Color.WHITE);
                    bg.setCornerRadius(radiusPx);
                    panel.setBackground(bg);
                } else {
                    panel.setBackgroundColor(Color.WHITE);
                }

                int pad = (int) (padding * density);
                panel.setPadding(pad, pad, pad, pad);
                // The same 4 dp value serves both as the panel's elevation and as the gap below
                // the title.
                int elevationPx = (int) (4 * density);
                panel.setElevation(elevationPx);

                if (!TextUtils.isEmpty(title)) {
                    TextView tv = buildTextView(activity, title, titleStyle);
                    // Title text defaults to centred, while content text below defaults to
                    // left-aligned.
                    String align = getString(titleStyle, "textAlign", "center");
                    tv.setGravity(textAlignToGravity(align));
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.bottomMargin = elevationPx;
                    panel.addView(tv, lp);
                }

                if (!TextUtils.isEmpty(content)) {
                    TextView tv2 = buildTextView(activity, content, contentStyle);
                    String align2 = getString(contentStyle, "textAlign", "left");
                    tv2.setGravity(textAlignToGravity(align2));
                    LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    panel.addView(tv2, lp2);
                }

                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(widthPx, ViewGroup.LayoutParams.WRAP_CONTENT);
                p.gravity = position;
                p.leftMargin = hMarginPx;
                p.rightMargin = hMarginPx;
                // topMargin is set only for the top position, so centre and bottom panels ignore
                // the safe inset and marginTop.
                if (position == (Gravity.TOP | Gravity.CENTER_HORIZONTAL)) {
                    p.topMargin = finalTopMarginPx;
                }
                panel.setLayoutParams(p);

                root.addView(panel);
                overlayContainer = root;

                // 添加到 DecorView
                ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
                // The large elevation (10000 dp converted to px) draws the overlay above sibling
                // views in the decor view that have lower elevation.
                root.setElevation((int) (10000 * density));
                decor.addView(root);

                // The timer is posted on root, so the delayed removal runs on the UI thread.
                if (duration > 0) {
                    // Removes only this panel, not one that a later show put in its place.
                    root.postDelayed(() -> { if (overlayContainer == root) removeOverlay(); }, duration);
                }

                // Success is reported once the overlay is attached, not when it is later removed.
                if (callback != null) callback.invoke(createResult(true, null));
            } catch (Exception e) {
                // Any exception while building or attaching reports failure with its message
                // instead of escaping the UI runnable.
                if (callback != null) callback.invoke(createResult(false, e.getMessage()));
            }
        });
    }

    /**
     * A null style, a missing key and an empty string all return def.
     */
    private static String getString(JSONObject obj, String key, String def) {
        if (obj == null) return def;
        String v = obj.getString(key);
        return (v == null || v.isEmpty()) ? def : v;
    }

    private static TextView buildTextView(Activity activity, String text, JSONObject style) {
        TextView tv = new TextView(activity);
        tv.setText(text);
        // Line height is 1.2 times normal, with no extra pixels added.
        tv.setLineSpacing(0, 1.2f);
        
        // Only an explicit true makes the text bold; a missing or false value keeps it NORMAL.
        boolean bold = style != null && Boolean.TRUE.equals(style.getBoolean("bold"));
        tv.setTypeface(null, bold ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        
        String color = style != null ? style.getString("color") : null;
        // The default text colour is opaque black.
        if (color == null || color.isEmpty()) color = "#FF000000";
        tv.setTextColor(parseColor(color));
        
        // textSize is in sp with a default of 16, so it follows the user's font scale.
        int textSize = (style != null && style.containsKey("textSize")) ? style.getIntValue("textSize") : 16;
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        return tv;
    }

    /**
     * On API 30 and later, returns the larger of the status bar inset and the cutout's safe top.
     * On API 28–29, returns only the cutout's safe top. Otherwise, or when insets or the cutout
     * are unavailable, it assumes 24 dp, which is 60 px at density 2.5.
     */
    private static int getSafeTopInsetPx(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets wi = decor.getRootWindowInsets();
            if (wi != null) {
                Insets status = wi.getInsets(WindowInsets.Type.statusBars());
                int top = status.top;
                DisplayCutout dc = wi.getDisplayCutout();
                if (dc != null) top = Math.max(top, dc.getSafeInsetTop());
                return top;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets wi = decor.getRootWindowInsets();
            if (wi != null) {
                DisplayCutout dc = wi.getDisplayCutout();
                if (dc != null) return dc.getSafeInsetTop();
            }
        }
        return (int) (24 * activity.getResources().getDisplayMetrics().density);
    }

    @UniJSMethod
    public void hide(UniJSCallback callback) {
        Runnable r = () -> {
            removeOverlay();
            if (callback != null) callback.invoke(createResult(true, null));
        };
        // Uses the activity's runOnUiThread when the context is an Activity and otherwise posts to
        // the main looper, so the removal runs on the UI thread in both cases.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            ((Activity) mUniSDKInstance.getContext()).runOnUiThread(r);
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    /**
     * Detaches the overlay from whatever parent holds it and clears the field; with nothing shown,
     * it does nothing.
     */
    private void removeOverlay() {
        if (overlayContainer != null) {
            if (overlayContainer.getParent() != null) {
                ((ViewGroup) overlayContainer.getParent()).removeView(overlayContainer);
            }
            overlayContainer = null;
        }
    }

    /**
     * Matching ignores case; null or unknown values centre the text, and left or right also centre
     * it vertically.
     */
    private static int textAlignToGravity(String align) {
        if (align == null) return Gravity.CENTER;
        switch (align.toLowerCase()) {
            case "left": return Gravity.START | Gravity.CENTER_VERTICAL;
            case "right": return Gravity.END | Gravity.CENTER_VERTICAL;
            case "center":
            default: return Gravity.CENTER;
        }
    }

    /**
     * Anything other than top or bottom, including null, centres the panel; show compares the
     * result against the exact top value to decide whether to apply the top margin.
     */
    private static int positionToGravity(String pos) {
        if (pos == null) return Gravity.CENTER;
        switch (pos.toLowerCase()) {
            case "top": return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            case "bottom": return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            case "center":
            default: return Gravity.CENTER;
        }
    }

    /**
     * Normalises the input before Color.parseColor: a value without '#' gets "#FF" prepended, and
     * a 7-character "#RRGGBB" gets an opaque FF alpha, so "#336699" becomes "#FF336699". Anything
     * that fails to parse yields black.
     */
    private static int parseColor(String hex) {
        try {
            if (hex == null || hex.isEmpty()) return Color.BLACK;
            if (!hex.startsWith("#")) hex = "#FF" + hex;
            if (hex.length() == 7) hex = "#FF" + hex.substring(1);
            return Color.parseColor(hex);
        } catch (Exception e) {
            return Color.BLACK;
        }
    }

    /**
     * success is always set, and message is added only when it is non-null.
     */
    private static JSONObject createResult(boolean success, String message) {
        JSONObject o = new JSONObject();
        o.put("success", success);
        if (message != null) o.put("message", message);
        return o;
    }
}
