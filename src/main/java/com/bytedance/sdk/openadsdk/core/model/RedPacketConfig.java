/*
 * Holds the red packet's amount as the text it was given, unparsed.
 */
package com.bytedance.sdk.openadsdk.core.model;

/**
 * 红包配置
 */
public class RedPacketConfig {

    private final String amount;

    public RedPacketConfig(String amount) {
        this.amount = amount;
    }

    public String getAmount() {
        return amount;
    }
}
