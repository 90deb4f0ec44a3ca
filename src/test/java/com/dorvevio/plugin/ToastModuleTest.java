/*
 * Checks the panel the module adds to the Activity's decor view. show builds the panel from JSON
 * options, while hide or a duration timer takes it away. Each call answers through the callback
 * with success and, on failure, a message. Setup records the decor view's child count first, so
 * panelTexts can find an added panel and read its text views. The main looper is advanced by hand
 * to run the timers.
 */
package com.dorvevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToastModuleTest {

    private Activity activity;
    private ViewGroup decor;
    private int decorChildren;
    private ToastModule module;
    private final List<JSONObject> results = new ArrayList<>();

    @Before
    public void attach() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        decor = (ViewGroup) activity.getWindow().getDecorView();
        // This baseline is the index at which an added panel sits.
        decorChildren = decor.getChildCount();
        module = new ToastModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
    }

    private void show(String options) {
        module.show(JSONObject.parseObject(options), data -> results.add((JSONObject) data));
    }

    /** The panel's text views, in order, or an empty list when no panel stands. */
    private List<TextView> panelTexts() {
        // Fails if show adds a second panel next to the first instead of replacing it.
        assertTrue("more than one panel", decor.getChildCount() <= decorChildren + 1);
        List<TextView> texts = new ArrayList<>();
        if (decor.getChildCount() > decorChildren) {
            // The added child wraps the panel as its first child; the panel's children are the
            // title and then the content text view.
            ViewGroup panel = (ViewGroup) ((ViewGroup) decor.getChildAt(decorChildren)).getChildAt(0);
            for (int i = 0; i < panel.getChildCount(); i++) texts.add((TextView) panel.getChildAt(i));
        }
        return texts;
    }

    @Test
    public void showPutsOnePanelWithTitleAndContent() {
        show("{\"title\":\"Saved\",\"content\":\"Your file is uploaded.\"}");
        List<TextView> texts = panelTexts();
        assertEquals(2, texts.size());
        assertEquals("Saved", texts.get(0).getText().toString());
        assertEquals("Your file is uploaded.", texts.get(1).getText().toString());
        assertTrue(results.get(0).getBooleanValue("success"));
    }

    @Test
    public void hideRemovesThePanel() {
        show("{\"title\":\"Saved\"}");
        module.hide(data -> results.add((JSONObject) data));
        assertTrue(panelTexts().isEmpty());
        // show and hide answer once each, so hide's answer is the second entry.
        assertEquals(2, results.size());
        assertTrue(results.get(1).getBooleanValue("success"));
    }

    @Test
    public void showWithoutTitleOrContentFails() {
        show("{\"position\":\"top\"}");
        assertFalse(results.get(0).getBooleanValue("success"));
        assertEquals("title or content is required", results.get(0).getString("message"));
        assertTrue(panelTexts().isEmpty());
    }

    @Test
    public void durationRemovesThePanelAfterThatManyMilliseconds() {
        show("{\"content\":\"Copied\",\"duration\":1500}");
        // At 1499 ms the 1500 ms timer has not run and the panel stands; one more millisecond
        // reaches it.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(1499));
        assertEquals(1, panelTexts().size());
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(panelTexts().isEmpty());
    }

    @Test
    public void earlierDurationLeavesTheNextPanel() {
        // First's timer falls due at 1500 ms, after Second replaced it at 1000 ms; at 2000 ms
        // Second must remain, so an old timer may not remove a newer panel.
        show("{\"title\":\"First\",\"duration\":1500}");
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(1000));
        show("{\"title\":\"Second\"}");
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Second", panelTexts().get(0).getText().toString());
    }

    @Test
    public void titleStyleReachesTheTitle() {
        // The color has no leading #; the title is expected to get that RGB value with full alpha,
        // 0xFF1E88E5.
        show("{\"title\":\"Saved\",\"titleStyle\":{\"color\":\"1E88E5\",\"bold\":true,\"textSize\":20}}");
        TextView title = panelTexts().get(0);
        assertEquals(0xFF1E88E5, title.getCurrentTextColor());
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
        // textSize counts in sp, so the expected pixels scale with the display's font density.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, activity.getResources().getDisplayMetrics());
        assertEquals(px, title.getTextSize(), 0.01f);
    }
}
