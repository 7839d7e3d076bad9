package com.ixtavio.mobad.ad.nativead;

import java.util.List;

/** What the mediation caller hands a native feed loader: the listener that gets each load's ads. */
public class AdRequest {
    public interface LoadListener {
        /**
         * Gets every ad of one load as a single list.
         */
        void onLoaded(List<AdItem> items);

        void onFailed(int code, String msg);
    }

    public final LoadListener listener;

    public AdRequest(LoadListener listener) {
        this.listener = listener;
    }
}
