package com.dorvevio.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Start example, not a test: does the uni-app host's part for one page and prints what the
 * modules hand back. Run with {@code mvn -q test -Dtest=HostExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        // 1. The page's Activity, and the modules the host creates for it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        ToastModule toast = new ToastModule();
        toast.mUniSDKInstance = new UniSDKInstance(activity);
        ChooseFileModule chooser = new ChooseFileModule();
        chooser.mUniSDKInstance = new UniSDKInstance(activity);

        // 2. show, then hide, as the page's JavaScript would call them.
        JSONObject options = JSONObject.parseObject("{\"title\":\"Saved\",\"content\":\"Your file is uploaded.\","
                + "\"position\":\"top\",\"titleStyle\":{\"color\":\"#1E88E5\",\"bold\":true,\"textSize\":18}}");
        int before = decor.getChildCount();
        toast.show(options, data -> System.out.println("show -> " + data));
        System.out.println("panel on decor view: " + (decor.getChildCount() > before));
        toast.hide(data -> System.out.println("hide -> " + data));
        System.out.println("panel on decor view: " + (decor.getChildCount() > before));

        // 3. choose: the host's system picker answers with two files.
        JSONObject chooseOptions = new JSONObject();
        chooseOptions.put("types", JSONArray.parseArray("[\"pdf\",\"text\"]"));
        chooseOptions.put("multiple", true);
        chooser.choose(chooseOptions, data -> System.out.println("choose -> " + data));

        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("picker: " + picker.intent + " request " + picker.requestCode);
        File folder = Files.createTempDirectory("picked").toFile();
        File report = new File(folder, "report.pdf");
        Files.write(report.toPath(), new byte[1234]);
        File notes = new File(folder, "notes.txt");
        Files.write(notes.toPath(), "uni-app".getBytes());
        ClipData clip = ClipData.newRawUri("files", Uri.fromFile(report));
        clip.addItem(new ClipData.Item(Uri.fromFile(notes)));
        Intent answer = new Intent();
        answer.setClipData(clip);
        chooser.onActivityResult(picker.requestCode, Activity.RESULT_OK, answer);
    }
}
