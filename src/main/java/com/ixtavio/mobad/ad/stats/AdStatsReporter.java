package com.ixtavio.mobad.ad.stats;

import android.os.SystemClock;

import com.ixtavio.cmn.an.log.LogUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Statistics of one ad placement: each report becomes one event with its fields (channel, slot,
 * request token, time since the load started, and the report's own values), handed to the sink
 * the caller gives.
 */
public class AdStatsReporter {
    public interface Sink {
        void onEvent(String event, Map<String, Object> fields);
    }

    private final Sink sink;
    private volatile String channel = "";
    /**
     * 0 means no load has started yet. elapsedRealtime counts from boot, so changes to the wall
     * clock do not move it.
     */
    private volatile long loadStartTime;

    public AdStatsReporter(Sink sink) {
        this.sink = sink;
    }

    /** Names the ad network the following events come from. */
    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void markLoadStart() {
        loadStartTime = SystemClock.elapsedRealtime();
    }

    public void reportLoaded(String slotId, String token, long costMs, int ecpm) {
        send("load_success", slotId, token, "cost", costMs, "ecpm", ecpm);
    }

    public void reportFail(String slotId, String token, int code, long costMs, String error) {
        send("load_fail", slotId, token, "code", code, "cost", costMs, "error", error);
    }

    public void reportExposure(String slotId, String token, boolean valid, int ecpm) {
        send("exposure", slotId, token, "valid", valid, "ecpm", ecpm);
    }

    /** The ad was shown; showType is how the caller showed it. */
    public void reportShow(String slotId, String token, boolean valid, int showType) {
        send("show", slotId, token, "valid", valid, "showType", showType);
    }

    public void reportClick(String slotId, String token, String interactionType, boolean firstClick) {
        send("click", slotId, token, "interaction", interactionType, "first", firstClick);
    }

    public void reportClose(String slotId, String token) {
        send("close", slotId, token);
    }

    public void reportReward(String slotId, String token) {
        send("reward", slotId, token);
    }

    private void send(String event, String slotId, String token, Object... pairs) {
        // LinkedHashMap keeps the common fields first and the pairs in the order given. A pair
        // that uses a common field's name overwrites that field.
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("channel", channel);
        fields.put("slot", slotId);
        fields.put("token", token);
        // -1 marks an event sent before markLoadStart. For example, a load marked at 10000 ms and
        // reported at 10350 ms gives 350.
        fields.put("sinceLoadStart", loadStartTime == 0 ? -1 : SystemClock.elapsedRealtime() - loadStartTime);
        // Values come as name/value pairs, and an odd last element has no partner and is dropped.
        // Each name must be a String, or the cast throws.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            fields.put((String) pairs[i], pairs[i + 1]);
        }
        LogUtil.debug("AdStats", event + " " + fields);
        // The sink runs at once on the reporting thread.
        sink.onEvent(event, fields);
    }
}
