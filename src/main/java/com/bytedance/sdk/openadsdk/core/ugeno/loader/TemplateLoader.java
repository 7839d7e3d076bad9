/*
 * Fetches template JSON for showStageDialog. A cache hit answers on the caller's thread; otherwise
 * a pooled worker downloads the template info's url, parses it, caches it under the request's key
 * and calls back. Every path calls the callback exactly once, with null when there is no url or
 * the download or parse fails.
 */
package com.bytedance.sdk.openadsdk.core.ugeno.loader;

import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.core.ugeno.request.TemplateRequest;

import common.log.core.LogLevel;
import common.log.core.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 模板加载：按缓存 key 取已加载的模板，否则从模板信息的 url 下载模板 JSON
 */
public class TemplateLoader {

    private static final String TAG = "TemplateLoader";

    private static final Logger LOGGER = new Logger(LogLevel.LEVEL_DEBUG, TAG);

    /**
     * Shared by all loads and keyed by cache key; only successful parses are put, and nothing here
     * removes them.
     */
    private static final Map<String, JSONObject> CACHE = new ConcurrentHashMap<>();

    /**
     * Starts a thread for each concurrent download and reuses idle ones.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public interface LoadCallback {
        /**
         * The template's JSON, or null when it cannot be had.
         */
        void onLoaded(JSONObject result);
    }

    /**
     * A cached template is handed back at once on the calling thread; otherwise the download runs
     * on a worker thread and calls back from there.
     */
    public static void load(final TemplateRequest request, final LoadCallback callback) {
        final String key = request.getCacheKey();
        // A null key skips the cache both for reading and for storing.
        JSONObject cached = key == null ? null : CACHE.get(key);
        if (cached != null) {
            callback.onLoaded(cached);
            return;
        }
        JSONObject info = request.getTemplateInfo();
        // optString gives "" for a missing url, so a missing url and an empty one both call back
        // null at once.
        final String url = info == null ? null : info.optString("url");
        if (TextUtils.isEmpty(url)) {
            callback.onLoaded(null);
            return;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject template = null;
                try {
                    template = new JSONObject(download(url));
                    // Two loads of the same key that run together both download, and the later put
                    // wins.
                    if (key != null) CACHE.put(key, template);
                } catch (Exception e) {
                    LOGGER.warn(TAG, "template " + request.getTemplateId() + " not loaded from " + url, e);
                }
                // Outside the try, so the callback runs once, with null after any failure.
                callback.onLoaded(template);
            }
        });
    }

    private static String download(String url) throws Exception {
        URLConnection connection = new URL(url).openConnection();
        // Allows three seconds to connect and three seconds for each read; a longer stall throws,
        // and the load gives null.
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        // The stream closes even when reading fails.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            // Decoded only after all bytes are in, so a UTF-8 character split between 4096-byte
            // reads stays whole.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
