/*
 * Stand-in for the Pangle SDK's compliance info of an advertised app: name, version, developer, privacy
 * page, permissions (name to description) and function description page.
 */
package com.bytedance.sdk.openadsdk;

import java.util.Map;

public class ComplianceInfo {
    private final String appName;
    private final String appVersion;
    private final String developerName;
    private final String privacyUrl;
    private final Map<String, String> permissionsMap;
    private final String functionDescUrl;

    public ComplianceInfo(String appName, String appVersion, String developerName, String privacyUrl, Map<String, String> permissionsMap, String functionDescUrl) {
        this.appName = appName;
        this.appVersion = appVersion;
        this.developerName = developerName;
        this.privacyUrl = privacyUrl;
        this.permissionsMap = permissionsMap;
        this.functionDescUrl = functionDescUrl;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeveloperName() {
        return developerName;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public Map<String, String> getPermissionsMap() {
        return permissionsMap;
    }

    public String getFunctionDescUrl() {
        return functionDescUrl;
    }
}
