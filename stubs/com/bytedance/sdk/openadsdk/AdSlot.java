/*
 * Stand-in for the Pangle SDK's ad request: the code id, how many ads, and the sizes the caller
 * accepts. The SDK stand-in builds its ads from it.
 */
package com.bytedance.sdk.openadsdk;

public class AdSlot {
    private String codeId;
    private int adCount = 1;
    private float expressWidth;
    private float expressHeight;

    public String getCodeId() {
        return codeId;
    }

    public int getAdCount() {
        return adCount;
    }

    public float getExpressViewAcceptedWidth() {
        return expressWidth;
    }

    public float getExpressViewAcceptedHeight() {
        return expressHeight;
    }

    /** A code id of digits is known to the stand-in; its last digit picks the kind of creative. */
    boolean isKnown() {
        return codeId != null && codeId.matches("\\d+");
    }

    char lastDigit() {
        return codeId.charAt(codeId.length() - 1);
    }

    /** The price of this slot's ads, the same for every load. */
    int price() {
        return 100 + Math.abs(codeId.hashCode() % 900);
    }

    public static class Builder {
        private final AdSlot slot = new AdSlot();

        public Builder setCodeId(String codeId) {
            slot.codeId = codeId;
            return this;
        }

        public Builder setAdCount(int adCount) {
            slot.adCount = adCount;
            return this;
        }

        public Builder setExpressViewAcceptedSize(float width, float height) {
            slot.expressWidth = width;
            slot.expressHeight = height;
            return this;
        }

        /** Deep links and image sizes change nothing in the stand-in's creatives. */
        public Builder setSupportDeepLink(boolean support) {
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            return this;
        }

        /** The user a reward is for; the stand-in's rewards are the same for all. */
        public Builder setUserID(String userId) {
            return this;
        }

        /** 1 portrait, 2 landscape; the stand-in's video shows the same either way. */
        public Builder setOrientation(int orientation) {
            return this;
        }

        public AdSlot build() {
            return slot;
        }
    }
}
