package com.ixtavio.mobad.toutiao;

/** Names what a click on the ad opens (the SDK's interaction type) for the statistics. */
final class InteractionTypeMapper {
    private InteractionTypeMapper() {
    }

    /**
     * Browser and landing page both count as web. Any other type, including 0 or a negative value,
     * gives the empty string and never null.
     */
    static String map(int interactionType) {
        switch (interactionType) {
            case 2: // browser
            case 3: // landing page
                return "web";
            case 4:
                return "download";
            case 5:
                return "dial";
            default:
                return "";
        }
    }
}
