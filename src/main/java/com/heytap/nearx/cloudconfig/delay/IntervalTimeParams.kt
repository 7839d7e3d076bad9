/*
 * Holds the parsed switch, wait, max interval and two delay caps.
 */
package com.heytap.nearx.cloudconfig.delay

data class IntervalTimeParams(
    var decentralizedSwitch: Long = 0,
    var intervalRandom: Long = 0,
    var maxInterval: Long = 0,
    var discreteTime1: Long = 0,
    var discreteTime2: Long = 0
)
