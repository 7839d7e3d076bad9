/*
 * Wraps a clicked node's event object for the listener; TemplateRenderer passes the node's own
 * JSONObject.
 */
package com.bytedance.adsdk.ugeno.core;

import org.json.JSONObject;

/**
 * 模板视图发出的事件，参数取自模板中该视图的 event
 */
public class UgenEvent {

    private final JSONObject params;

    public UgenEvent(JSONObject params) {
        this.params = params;
    }

    public JSONObject getParams() {
        return params;
    }
}
