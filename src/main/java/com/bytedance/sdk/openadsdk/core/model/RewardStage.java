/*
 * Describes one stage: its type, the template id that BaseRewardStrategy loads and caches the
 * template under, the template info whose url TemplateLoader downloads, and the config the
 * strategies fill the template with.
 */
package com.bytedance.sdk.openadsdk.core.model;

import org.json.JSONObject;

/**
 * 激励阶段：类型、弹窗模板及该阶段的配置
 */
public class RewardStage {

    private final int type;

    private final String templateId;

    //模板信息，url 指向模板 JSON
    private final JSONObject templateInfo;

    private final JSONObject config;

    /**
     * Starts false; only setUsed changes it.
     */
    private boolean used;

    public RewardStage(int type, String templateId, JSONObject templateInfo, JSONObject config) {
        this.type = type;
        this.templateId = templateId;
        this.templateInfo = templateInfo;
        this.config = config;
    }

    public int getType() {
        return type;
    }

    public String getTemplateId() {
        return templateId;
    }

    public JSONObject getTemplateInfo() {
        return templateInfo;
    }

    public JSONObject getConfig() {
        return config;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }
}
