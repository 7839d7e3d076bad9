package com.ixtavio.mobad.template.data;

/** The advertised app's version and developer, shown under the creative. */
public class TemplateAppInfo {
    private final String versionName;
    private final String authorName;

    /**
     * Either value may be null; both are kept as given, without any check.
     */
    public TemplateAppInfo(String versionName, String authorName) {
        this.versionName = versionName;
        this.authorName = authorName;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getAuthorName() {
        return authorName;
    }
}
