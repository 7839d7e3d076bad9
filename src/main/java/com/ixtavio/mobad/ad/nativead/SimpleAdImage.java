/*
 * A fixed AdImage that hands back the url and local path it was built with, unchanged.
 */
package com.ixtavio.mobad.ad.nativead;

public class SimpleAdImage implements AdImage {
    private final String url;
    private final String localPath;

    public SimpleAdImage(String url, String localPath) {
        this.url = url;
        this.localPath = localPath;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getLocalPath() {
        return localPath;
    }
}
