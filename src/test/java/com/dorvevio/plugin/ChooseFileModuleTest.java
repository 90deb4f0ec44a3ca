/*
 * Exercises the module's file picker under Robolectric by calling choose and then handing
 * onActivityResult the answer by hand, as the host forwards the page Activity's results. Each test
 * goes through a helper that parses JSON options, records every callback payload in results, and
 * returns the picker Intent the module started. The test then replies with that Intent's request
 * code. The cases cover local files in a ClipData list, a content Uri resolved through a
 * registered provider, cancellation, an unknown type and a foreign request code.
 */
package com.dorvevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ChooseFileModuleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private ChooseFileModule module;
    /**
     * JUnit makes a new instance for each test, so this list starts empty and results.get(0) is
     * that test's first answer.
     */
    private final List<JSONObject> results = new ArrayList<>();

    @Before
    public void attach() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new ChooseFileModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
    }

    /**
     * Takes the next activity started for result as the picker; only its requestCode leads
     * onActivityResult to the callback.
     */
    private ShadowActivity.IntentForResult choose(String options) {
        module.choose(JSONObject.parseObject(options), data -> results.add((JSONObject) data));
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void choosePicksFilesAndReturnsTheirInfo() throws Exception {
        // pdf plus office with multiple true must open the document picker with multi-select and
        // seven MIME types, with pdf first and the presentation type last.
        ShadowActivity.IntentForResult picker = choose("{\"types\":[\"pdf\",\"office\"],\"multiple\":true}");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        String[] mimes = picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES);
        assertEquals(7, mimes.length);
        assertEquals("application/pdf", mimes[0]);
        assertEquals("application/vnd.openxmlformats-officedocument.presentationml.presentation", mimes[6]);

        File report = folder.newFile("report.pdf");
        // Writing 1234 zero bytes gives the file a length of 1234, which must come back as size;
        // the 56-byte sheet checks the second entry.
        Files.write(report.toPath(), new byte[1234]);
        File sheet = folder.newFile("sheet.xlsx");
        Files.write(sheet.toPath(), new byte[56]);
        ClipData clip = ClipData.newRawUri("files", Uri.fromFile(report));
        clip.addItem(new ClipData.Item(Uri.fromFile(sheet)));
        Intent answer = new Intent();
        answer.setClipData(clip);
        module.onActivityResult(picker.requestCode, Activity.RESULT_OK, answer);

        // One pick gives one callback with code 0 and one files entry per Uri, in ClipData order,
        // with path being the Uri string.
        assertEquals(1, results.size());
        assertEquals(0, results.get(0).getIntValue("code"));
        JSONArray files = results.get(0).getJSONArray("files");
        assertEquals(2, files.size());
        assertEquals(Uri.fromFile(report).toString(), files.getJSONObject(0).getString("path"));
        assertEquals("report.pdf", files.getJSONObject(0).getString("name"));
        assertEquals(1234, files.getJSONObject(0).getLongValue("size"));
        assertEquals("sheet.xlsx", files.getJSONObject(1).getString("name"));
        assertEquals(56, files.getJSONObject(1).getLongValue("size"));
    }

    @Test
    public void cancelledPickerGivesError() {
        // Empty options still start the picker; a cancelled result with a null Intent must answer
        // with code -1 and the cancellation text.
        ShadowActivity.IntentForResult picker = choose("{}");
        module.onActivityResult(picker.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(-1, results.get(0).getIntValue("code"));
        assertEquals("用户取消选择", results.get(0).getString("error"));
    }

    /** Plays the documents provider: answers a name, a size and a type for every Uri. */
    public static class DocumentsProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the Uri and projection and returns one row, so every Uri under this authority
         * resolves to the same name and 2048 bytes.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {"Quarterly report.pdf", 2048L});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "application/pdf"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void contentUriTakesNameSizeAndTypeFromItsProvider() {
        Robolectric.setupContentProvider(DocumentsProvider.class, "com.dorvevio.plugin.documents");
        Uri uri = Uri.parse("content://com.dorvevio.plugin.documents/document/42");
        ShadowActivity.IntentForResult picker = choose("{\"types\":[\"pdf\"]}");
        // The default of true means that a missing extra also fails, so the module must put
        // multi-select as an explicit false.
        assertFalse(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));

        // A single pick comes as setData with no ClipData; name, size and mime must come from the
        // provider, not from the Uri's last segment.
        module.onActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().setData(uri));

        JSONObject file = results.get(0).getJSONArray("files").getJSONObject(0);
        assertEquals("Quarterly report.pdf", file.getString("name"));
        assertEquals(2048, file.getLongValue("size"));
        assertEquals("application/pdf", file.getString("mime"));
        assertEquals(uri.toString(), file.getString("path"));
    }

    @Test
    public void unknownTypesLeaveTheMimeFilterOff() {
        // A type with no MIME mapping drops EXTRA_MIME_TYPES altogether and leaves the wildcard as
        // the Intent's type.
        ShadowActivity.IntentForResult picker = choose("{\"types\":[\"zip\"]}");
        assertFalse(picker.intent.hasExtra(Intent.EXTRA_MIME_TYPES));
        assertEquals("*/*", picker.intent.getType());
    }

    @Test
    public void anotherRequestCodeNeverReachesTheCallback() {
        ShadowActivity.IntentForResult picker = choose("{}");
        // A request code one off is not this picker's, so no callback may fire, not even for the
        // cancellation.
        module.onActivityResult(picker.requestCode + 1, Activity.RESULT_CANCELED, null);
        assertTrue(results.isEmpty());
    }
}
