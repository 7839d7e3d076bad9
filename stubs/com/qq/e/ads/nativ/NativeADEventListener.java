/* Stand-in for the GDT SDK's native ad event listener. */
package com.qq.e.ads.nativ;

import com.qq.e.comm.util.AdError;

public interface NativeADEventListener {
    void onADStatusChanged();

    void onADError(AdError adError);

    void onADClicked();

    void onADExposed();
}
