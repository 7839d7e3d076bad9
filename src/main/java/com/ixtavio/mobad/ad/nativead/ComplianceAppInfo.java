package com.ixtavio.mobad.ad.nativead;

/** The advertised app as compliance rules ask to name it; each value may be null. */
public interface ComplianceAppInfo {
    /**
     * May be null, like the other values, so each is checked before it is shown.
     */
    String getAppName();

    String getAppVersion();

    String getDeveloperName();
}
