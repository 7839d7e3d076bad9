package com.ixtavio.mobad.core.loader;

import android.content.Context;
import android.text.TextUtils;

import com.ixtavio.cmn.an.log.LogUtil;
import com.ixtavio.cmn.an.thread.ThreadPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads a template's images into local files under the app's cache folder. A file already
 * downloaded is reused. The callback runs on a background thread.
 */
public class TemplateLoader {
    private static final String TAG = "TemplateLoader";
    private final File dir;

    public TemplateLoader(Context context) {
        // The system may clear the cache folder, so files are checked on each use and never
        // remembered.
        this.dir = new File(context.getCacheDir(), "template_images");
    }

    /** One image to fetch; fileName names its local file, or the URL's hash does when empty. */
    public static class Item {
        final String url;
        final String fileName;

        public Item(String url, String fileName) {
            this.url = url;
            this.fileName = fileName;
        }
    }

    public interface Callback {
        /** Every item has its local file. */
        void onLoadSuccess();

        /** The download could not be done (network or disk). */
        void onLoadFailed(String imgUrl);

        /** The server answered with an HTTP status other than 200. */
        void onLoadError(String imgUrl, int errorCode);
    }

    /** Fetches every item; onLoadSuccess comes only when all of them have their local file. */
    public void load(List<Item> items, final Callback callback) {
        // A copy, so a caller that changes its list during the download does not disturb the loop.
        final List<Item> todo = new ArrayList<>(items);
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                boolean allLoaded = true;
                for (Item item : todo) {
                    File file = fileOf(item);
                    // An existing file counts as complete. Downloads write to a .part file and
                    // rename it, so a half-written file never has the final name.
                    if (file.isFile()) {
                        continue;
                    }
                    try {
                        int status = download(item.url, file);
                        // A failed item does not stop the loop: it gets its own callback and the
                        // rest still download.
                        if (status != HttpURLConnection.HTTP_OK) {
                            allLoaded = false;
                            callback.onLoadError(item.url, status);
                        }
                    } catch (IOException e) {
                        LogUtil.info(TAG, "download failed " + item.url + ": " + e);
                        allLoaded = false;
                        callback.onLoadFailed(item.url);
                    }
                }
                // One run gives either onLoadSuccess or one failure callback per bad item. An
                // empty list succeeds at once.
                if (allLoaded) {
                    callback.onLoadSuccess();
                }
            }
        });
    }

    /** The local file of a downloaded item, or null when there is none. */
    public String getLocalPath(Item item) {
        // Reads the disk on each call, since the file can vanish when the cache is cleared.
        File file = fileOf(item);
        return file.isFile() ? file.getAbsolutePath() : null;
    }

    private File fileOf(Item item) {
        // Without a fileName, the name is the URL's hashCode in hex. For example, 255 gives "ff"
        // and -1 gives "ffffffff".
        String name = TextUtils.isEmpty(item.fileName) ? Integer.toHexString(item.url.hashCode()) : item.fileName;
        return new File(dir, name);
    }

    private int download(String url, File target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // getResponseCode sends the request. A status other than 200 is returned, not thrown,
            // and leaves no file.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                return status;
            }
            // The folder is created only once there is something to write.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            File part = new File(dir, target.getName() + ".part");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end of the stream, and the loop stops at any value under
                // 1.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            // A failed rename leaves the .part file behind; the next download truncates and
            // rewrites it.
            if (!part.renameTo(target)) {
                throw new IOException("cannot rename " + part);
            }
            return status;
        } finally {
            // Runs on every path, also after an IOException.
            connection.disconnect();
        }
    }
}
