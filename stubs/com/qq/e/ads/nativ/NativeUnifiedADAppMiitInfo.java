/* Stand-in for the GDT SDK's app info of a native ad (version, developer, privacy pages). */
package com.qq.e.ads.nativ;

public class NativeUnifiedADAppMiitInfo {
    private final String versionName;
    private final String authorName;
    private final String privacyAgreement;
    private final String permissionsUrl;
    private final String descriptionUrl;

    NativeUnifiedADAppMiitInfo(String versionName, String authorName, String privacyAgreement, String permissionsUrl, String descriptionUrl) {
        this.versionName = versionName;
        this.authorName = authorName;
        this.privacyAgreement = privacyAgreement;
        this.permissionsUrl = permissionsUrl;
        this.descriptionUrl = descriptionUrl;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getAuthorName() {
        return authorName;
    }

    public String getPrivacyAgreement() {
        return privacyAgreement;
    }

    public String getPermissionsUrl() {
        return permissionsUrl;
    }

    public String getDescriptionUrl() {
        return descriptionUrl;
    }
}
