/*
 * Holds the three values a template load needs. Each is set and read through a plain getter and
 * setter with no checks, so any of them stays null until it is set.
 */
package com.bytedance.sdk.openadsdk.core.ugeno.request;

import org.json.JSONObject;

/**
 * 模板加载请求：模板 id、模板信息（url 指向模板 JSON）及缓存 key
 */
public class TemplateRequest {

    private String templateId;

    /**
     * The setter keeps the caller's JSONObject reference rather than a copy, so later changes the
     * caller makes to it show through here.
     */
    private JSONObject templateInfo;

    private String cacheKey;

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public JSONObject getTemplateInfo() {
        return templateInfo;
    }

    public void setTemplateInfo(JSONObject templateInfo) {
        this.templateInfo = templateInfo;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }
}
