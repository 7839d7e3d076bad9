package com.ixtavio.mobad.ad.privacy;

import java.util.Map;

/**
 * Where the advertised app's privacy agreement, permission list and description are found. The
 * permission list is a page, or the permissions themselves (name to description).
 */
public class ComplianceInfo {
    /**
     * Package-private, so only code in this package reads them.
     */
    final String privacyUrl;
    final String permissionsUrl;
    final Map<String, String> permissions;
    final String descriptionUrl;

    /**
     * The list as a page; permissions is then null.
     */
    public ComplianceInfo(String privacyUrl, String permissionsUrl, String descriptionUrl) {
        this.privacyUrl = privacyUrl;
        this.permissionsUrl = permissionsUrl;
        this.permissions = null;
        this.descriptionUrl = descriptionUrl;
    }

    /**
     * The permissions themselves; permissionsUrl is then null, so each constructor sets at most
     * one of the two forms.
     */
    public ComplianceInfo(String privacyUrl, Map<String, String> permissions, String descriptionUrl) {
        this.privacyUrl = privacyUrl;
        this.permissionsUrl = null;
        this.permissions = permissions;
        this.descriptionUrl = descriptionUrl;
    }
}
