/*
 * Holds a stage's outcome as showStageDialog reports it: the failed default carries type 0 and an
 * empty template id, while a success carries the stage's type, template id and dialog.
 */
package com.bytedance.sdk.openadsdk.core.component.reward.strategy;

import com.bytedance.sdk.openadsdk.core.widget.CommonDialog;

/**
 * 奖励阶段的结果：是否成功、阶段类型、模板 id 及展示中的弹窗
 */
public class RewardResult {

    /**
     * True once the stage's template has loaded in time.
     */
    private final boolean success;

    private final int type;

    private final String templateId;

    /**
     * Null from the three-argument constructor.
     */
    private final CommonDialog dialog;

    public RewardResult(boolean success, int type, String templateId) {
        this(success, type, templateId, null);
    }

    public RewardResult(boolean success, int type, String templateId, CommonDialog dialog) {
        this.success = success;
        this.type = type;
        this.templateId = templateId;
        this.dialog = dialog;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getType() {
        return type;
    }

    public CommonDialog getDialog() {
        return dialog;
    }
}
