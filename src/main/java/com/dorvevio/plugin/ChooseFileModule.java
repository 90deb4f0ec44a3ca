/*
 * Lets JavaScript open the system document picker and get back metadata for the files the user
 * picks. choose turns the options into an ACTION_OPEN_DOCUMENT intent, stores the callback in
 * chooseCallback and starts the picker. The host later delivers the outcome to onActivityResult,
 * which routes it to handleFileSelection or to an error result. Each picked URI goes through
 * processFileUri, which reads its name, size and MIME type, and the collected list returns through
 * sendSuccessResult. Both send methods clear chooseCallback after invoking it, so each choose call
 * gets at most one reply.
 */
package com.dorvevio.plugin;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;

public class ChooseFileModule extends UniModule {

    private static final String LOG_TAG = "ChooseFileModule";
    /**
     * Matched in onActivityResult so only this picker's result is handled here; other request
     * codes go on to the superclass.
     */
    private static final int REQUEST_CODE_CHOOSE_FILE = 9527; // 任意固定值

    // 缓存回调，等待 Activity 返回结果
    private UniJSCallback chooseCallback;

    /**
     * JS 调用的入口方法
     */
    @UniJSMethod
    public void choose(JSONObject options, UniJSCallback callback) {
        // Kept in a field because the picker result arrives later in onActivityResult; the send
        // methods invoke it and then null it.
        this.chooseCallback = callback;

        // 1. 解析参数
        boolean multiple = false;
        List<String> mimeTypes = new ArrayList<>();

        if (options != null) {
            // getBoolean yields null when the key is absent, so the null check keeps multiple
            // false in that case.
            Boolean m = options.getBoolean("multiple");
            multiple = (m != null && m);
            
            JSONArray types = options.getJSONArray("types");
            // An absent or empty types array gives an empty list, which means no MIME filter is
            // applied.
            mimeTypes = typesToMimes(types);
        }

        // 2. 构建 SAF 意图
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);

        // 设置 MIME 类型 (SAF 默认需要先设为 */*，然后用 mimeTypes 过滤)
        intent.setType("*/*");
        if (!mimeTypes.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
        }
        
        // 3. 启动 Activity
        Activity activity = (Activity) mUniSDKInstance.getContext();
        // The outcome comes back through the host's onActivityResult, tagged with
        // REQUEST_CODE_CHOOSE_FILE.
        activity.startActivityForResult(intent, REQUEST_CODE_CHOOSE_FILE);
    }

    /**
     * 将 uni-app 的 types (image, video...) 转换为 Android MIME 类型
     */
    private List<String> typesToMimes(JSONArray types) {
        // Maps each known type name to one or more MIME patterns, and unknown names add nothing.
        // For example, ["image", "office"] yields 7 entries and ["foo"] yields an empty list,
        // which choose treats as no filter.
        List<String> mimes = new ArrayList<>();
        if (types == null || types.isEmpty()) {
            return mimes; // 空列表表示全部类型
        }

        for (int i = 0; i < types.size(); i++) {
            String type = types.getString(i);
            switch (type) {
                case "image":
                    mimes.add("image/*");
                    break;
                case "video":
                    mimes.add("video/*");
                    break;
                case "text":
                    mimes.add("text/*");
                    break;
                case "pdf":
                    mimes.add("application/pdf");
                    break;
                case "office":
                    mimes.add("application/msword");
                    mimes.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
                    mimes.add("application/vnd.ms-excel");
                    mimes.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                    mimes.add("application/vnd.ms-powerpoint");
                    mimes.add("application/vnd.openxmlformats-officedocument.presentationml.presentation");
                    break;
            }
        }
        return mimes;
    }


    /**
     * Activity 返回结果的回调，需要从 UniModule 基类重写
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker and an OK result with no data both report the same cancel error.
        if (requestCode == REQUEST_CODE_CHOOSE_FILE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                handleFileSelection(data);
            } else {
                sendErrorResult("用户取消选择");
            }
        } else {
            // 调用父类方法处理其他请求码
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 核心逻辑：处理用户选择的文件 URI
     */
    private void handleFileSelection(Intent data) {
        // Without a context there is no ContentResolver, so it returns early, logs a warning and
        // leaves chooseCallback uninvoked.
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
             Log.w(LOG_TAG, "Uniapp上下文不存在");
             return;
        }

        List<JSONObject> resultList = new ArrayList<>();
        List<Uri> uris = new ArrayList<>();
        
        // 1. 收集所有 URI（处理单选和多选）
        if (data.getClipData() != null) { // 多选
            ClipData clipData = data.getClipData();
            for (int i = 0; i < clipData.getItemCount(); i++) {
                uris.add(clipData.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) { // 单选
            uris.add(data.getData());
        }

        // 2. 遍历 URI 进行处理
        for (Uri uri : uris) {
            // Each URI yields exactly one entry, so the list is empty only when the picker
            // returned no URI at all.
            resultList.add(processFileUri(uri));
        }

        // 3. 回调结果：列表为空则发送错误，否则发送成功列表
        if (resultList.isEmpty()) {
            sendErrorResult("没有成功处理任何文件");
        } else {
            sendSuccessResult(resultList);
        }
    }

    /**
     * 核心逻辑：处理单个文件 URI 并返回文件信息
     */
    private JSONObject processFileUri(Uri uri) {
        Context context = mUniSDKInstance.getContext();
        ContentResolver contentResolver = context.getContentResolver();
        JSONObject fileInfo = new JSONObject();

        // 持久化读权限
        int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
        // Asks the resolver to persist the read grant for this URI, using the same read flag that
        // choose put on the intent.
        contentResolver.takePersistableUriPermission(uri, takeFlags);

        String fileName = null;
        // -1 marks an unknown size. The query or the descriptor fallback replaces it, and it stays
        // -1 if both fail.
        long fileSize = -1;
        String mimeType = contentResolver.getType(uri);


        // --- 获取元数据的两种策略 ---
        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // 尝试获取文件名
                int displayNameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (displayNameIndex != -1) {
                    fileName = cursor.getString(displayNameIndex);
                }

                // 尝试获取文件大小
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (sizeIndex != -1) {
                    fileSize = cursor.getLong(sizeIndex);
                }
            }
            cursor.close();
        }
        
        // Falls back to the last path segment when the provider gave no name. For example,
        // "/docs/report.pdf" yields "report.pdf", while a path ending in '/' leaves the name null.
        if(TextUtils.isEmpty(fileName)) {
            String path = uri.getPath();
            if (path != null) {
                int lastSlash = path.lastIndexOf('/');
                if (lastSlash >= 0 && lastSlash < path.length() - 1) {
                    fileName = path.substring(lastSlash + 1);
                }
            }
        }
        
        // 兜底获取文件大小：
        // 若大小未知，使用 ParcelFileDescriptor 尝试获取
        if (fileSize < 0) {
            try {
                // Opens the document read-only just to stat it; getStatSize gives the byte count
                // or -1. Exceptions are only logged, so the entry is still returned.
                ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(uri, "r");
                if (pfd != null) {
                    fileSize = pfd.getStatSize();
                    pfd.close();
                }
            } catch (Exception e) {
                Log.w(LOG_TAG, "通过 ParcelFileDescriptor 获取文件大小失败", e);
            }
        }

        // The content URI string is returned as path, so JS receives a URI rather than a
        // filesystem path; name and mime may be null.
        fileInfo.put("path", uri.toString());
        fileInfo.put("name", fileName);
        fileInfo.put("size", fileSize);
        fileInfo.put("mime", mimeType);

        return fileInfo;
    }

    /**
     * 发送成功结果
     */
    private void sendSuccessResult(List<JSONObject> files) {
        if (chooseCallback != null) {
            JSONObject result = new JSONObject();
            // code 0 marks success, and files holds one object per picked URI in the order the
            // picker returned them.
            result.put("code", 0);
            JSONArray filesArray = new JSONArray();
            filesArray.addAll(files);
            result.put("files", filesArray); 
            chooseCallback.invoke(result);
            // Cleared so that a later result with no new choose call invokes nothing.
            chooseCallback = null;
        }
    }

    /**
     * 发送错误结果
     */
    private void sendErrorResult(String errorMessage) {
        if (chooseCallback != null) {
            JSONObject result = new JSONObject();
            // code -1 with a text message is the failure shape that JS receives.
            result.put("code", -1);
            result.put("error", errorMessage);
            chooseCallback.invoke(result);
            chooseCallback = null;
        }
    }
}
