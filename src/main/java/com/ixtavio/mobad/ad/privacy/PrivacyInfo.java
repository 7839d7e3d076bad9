package com.ixtavio.mobad.ad.privacy;

/**
 * Given by the caller to let an ad show the advertised app's privacy pages; each ad takes its own
 * handler from it.
 */
public class PrivacyInfo {
    /**
     * Each call gives a fresh handler, so releasing one leaves the others working.
     */
    public PrivacyHandler createHandler() {
        return new PrivacyHandler();
    }
}
