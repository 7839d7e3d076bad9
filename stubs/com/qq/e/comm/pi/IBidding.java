/* Stand-in for the GDT SDK's bidding face of an ad: its price and the auction's result. */
package com.qq.e.comm.pi;

public interface IBidding {
    int getECPM();

    void sendWinNotification(int price);

    void sendLossNotification(int winPrice, int reason);
}
