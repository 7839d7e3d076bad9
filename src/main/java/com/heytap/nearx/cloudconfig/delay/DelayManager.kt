/*
 * Decides whether a config check may run now and how long to delay it, using a six-value comma
 * string of a switch and minute settings. applyIntervalParams parses that string into
 * intervalParams, and lastCheckTime holds the last check time. loadIntervalParams fills both from
 * SpHelper, and the two save methods update them. isRequestAllowed and getRequestDelay compare
 * that shared state with the clock, so a load or save should come first.
 */
package com.heytap.nearx.cloudconfig.delay

import android.text.TextUtils
import common.log.core.Logger
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.storage.SpHelper

/**
 * Description 负责管理离散延时请求逻辑
 */
internal class DelayManager(cloudConfigCtrl: CloudConfigCtrl) {

    companion object {
        /**
         * Returned whenever the string cannot be parsed; all zeros mean no wait and no delay.
         */
        private val defaultParams = listOf<Long>(0, 0, 0, 0, 0, 0)
    }

    private val logger: Logger = cloudConfigCtrl.logger

    private var lastCheckTime: Long = 0

    private var intervalParams =
        IntervalTimeParams()

    /**
     * Replaces intervalParams as a whole and uses the first five parsed values, so the random wait
     * is drawn here once and stays fixed until the next apply.
     */
    private fun applyIntervalParams(params: String) {
        intervalParams =
            IntervalTimeParams().apply {
                val parseList = parseIntervalParams(params)
                decentralizedSwitch = parseList[0]
                intervalRandom = parseList[1]
                maxInterval = parseList[2]
                discreteTime1 = parseList[3]
                discreteTime2 = parseList[4]
            }
    }

    /**
     * 解析服务端配置的离散参数
     */
    private fun parseIntervalParams(partingProductMinutes: String): List<Long> {
        return try {
            val parameters = partingProductMinutes.split(",")
            if (parameters.size != 6) {
                logger.debug(
                    "Delay",
                    "服务端设置未配置离散参数或格式不正确"
                )
                return defaultParams
            }
            val decentralizedSwitch = parameters[0].toLong()
            // Minutes become milliseconds, and the wait is drawn between fields two and three. For
            // "1,1440,2880,10080,3,10" this gives a wait of 86,400,000 to 172,800,000 ms, a
            // 604,800,000 ms max interval, and delay caps of 180,000 and 600,000 ms.
            val startTimeOfRandom = 60 * 1000 * parameters[1].toLong()
            val endTimeOfRandom = 60 * 1000 * parameters[2].toLong()
            val intervalRandom = (startTimeOfRandom..endTimeOfRandom).random()
            val maxInterval = 60 * 1000 * parameters[3].toLong()
            val discreteTime1 = 60 * 1000 * parameters[4].toLong()
            val discreteTime2 = 60 * 1000 * parameters[5].toLong()
            return listOf(
                decentralizedSwitch,
                intervalRandom,
                maxInterval,
                discreteTime1,
                discreteTime2
            )
        } catch (e: Exception) {
            // A non-numeric field lands here, as does a start minute above the end minute, since
            // random on an empty range throws.
            logger.debug("Delay", "服务端设置未配置离散参数或格式不正确")
            defaultParams
        }
    }

    fun saveLastCheckUpdateTime(lastCheckUpdateTimeKey: String, currentTime: Long) {
        lastCheckTime = currentTime
        SpHelper.putLong(lastCheckUpdateTimeKey, currentTime)
    }

    /**
     * Persists the raw text, so a later load reparses it and draws a new wait.
     */
    fun saveIntervalParams(intervalParamsKey: String, partingProductMinutes: String) {
        applyIntervalParams(partingProductMinutes)
        SpHelper.putString(intervalParamsKey, partingProductMinutes)
    }

    fun loadIntervalParams(
        isGreenChannel: Boolean,
        intervalParamsKey: String,
        lastCheckUpdateTimeKey: String
    ) {
        val partingProductMinutes = SpHelper.getString(intervalParamsKey)
        lastCheckTime = SpHelper.getLong(lastCheckUpdateTimeKey)
        // A null or empty stored string falls back to a built-in one: delays on for the green
        // channel, all zeros otherwise.
        if (TextUtils.isEmpty(partingProductMinutes)) {
            applyIntervalParams(
                if (isGreenChannel) "1,1440,2880,10080,3,10" else "0,0,0,0,0,0"
            )
        } else {
            partingProductMinutes?.let { applyIntervalParams(it) }
        }
        logger.debug("Delay", "intervalParameter is $intervalParams")
    }

    /**
     * 本次请求是否进行离散
     */
    fun isDecentralized(): Boolean {
        return intervalParams.decentralizedSwitch == 1L
    }

    /**
     * 判断当前时间能否进行请求
     */
    fun isRequestAllowed(): Boolean {
        // The check needs at least intervalRandom ms since the last check. With zero params it
        // passes whenever the clock is not behind lastCheckTime.
        val lastUpdateTime = lastCheckTime
        val intervalRandom = intervalParams.intervalRandom
        val currentTime = System.currentTimeMillis()
        val available = (currentTime - lastUpdateTime) >= intervalRandom
        if (!available) {
            logger.debug(
                "Delay", "当前时间不满足请求必须间隔时间:${intervalRandom / 1000 / 60}" +
                        "minutes"
            )
        }
        return available
    }

    /**
     * 获取本次请求延迟时间
     */
    fun getRequestDelay(): Long {
        val lastUpdateTime = lastCheckTime
        val maxInterval = intervalParams.maxInterval
        val currentTime = System.currentTimeMillis()
        val discreteTime: Long
        // The first cap applies beyond maxInterval, otherwise the second. With the green-channel
        // string, a check eight days ago gives a delay of 0 to 180,000 ms.
        if ((currentTime - lastUpdateTime) >= maxInterval) {
            discreteTime = intervalParams.discreteTime1
            logger.debug(
                "Delay", "离散时间1: ${intervalParams.discreteTime1 / 1000}" +
                        "seconds"
            )
        } else {
            discreteTime = intervalParams.discreteTime2
            logger.debug(
                "Delay", "离散时间2: ${intervalParams.discreteTime2 / 1000}" +
                        "seconds"
            )
        }
        // delay-ms to rand(0~discreteTime)
        val delay = (0..discreteTime).random()
        logger.debug("Delay", "请求延迟时间: ${delay / 1000}" + "seconds")
        return delay
    }
}
