package com.ixtavio.cmn.an.res.asset;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.ixtavio.cmn.an.log.LogUtil;

import java.io.IOException;
import java.io.InputStream;

/** Reads the app's assets. */
public final class AssetUtil {
    private AssetUtil() {
    }

    /** The asset image called name, or null when it is missing or unreadable. */
    public static Drawable loadDrawable(Context context, String name) {
        // try-with-resources closes the stream whether or not decoding succeeds.
        try (InputStream in = context.getAssets().open(name)) {
            return Drawable.createFromStream(in, name);
        } catch (IOException e) {
            LogUtil.info("AssetUtil", "no asset " + name + ": " + e);
            return null;
        }
    }
}
