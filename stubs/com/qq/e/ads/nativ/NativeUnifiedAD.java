/*
 * Stand-in for the GDT SDK's native ad loader. A slot id of digits is known; any other id is
 * answered with onNoAD. Each ad is built from the request: the slot id's last digit picks the
 * pattern (1 icon, 2 video, 3 three images, else one image) and the image URLs lie on the local
 * CreativeServer. Results arrive on the main thread.
 */
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class NativeUnifiedAD {
    private final String posId;
    private final NativeADUnifiedListener listener;

    public NativeUnifiedAD(Context context, String posId, NativeADUnifiedListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void loadData(final int count) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (posId == null || !posId.matches("\\d+")) {
                    listener.onNoAD(new AdError(AdError.NO_AD, "no ad for slot " + posId));
                    return;
                }
                List<NativeUnifiedADData> ads = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    ads.add(NativeUnifiedADData.build(posId, i));
                }
                listener.onADLoaded(ads);
            }
        });
    }
}
