package com.ixtavio.mobad.ad.privacy;

/** Where the advertised app's privacy agreement, permission list and description are found. */
public class ComplianceInfo {
    final String privacyUrl;
    final String permissionsUrl;
    final String descriptionUrl;

    public ComplianceInfo(String privacyUrl, String permissionsUrl, String descriptionUrl) {
        this.privacyUrl = privacyUrl;
        this.permissionsUrl = permissionsUrl;
        this.descriptionUrl = descriptionUrl;
    }
}
