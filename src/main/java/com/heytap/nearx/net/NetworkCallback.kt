package com.heytap.nearx.net

/** Tells the cloud config whether it may use the network. */
fun interface NetworkCallback {
    fun isNetworkAvailable(): Boolean

    companion object {
        /**
         * Allows the network whatever the device's connectivity.
         */
        private val DEFAULT = NetworkCallback { true }

        /** Lets the config use the network whenever it asks; the app's own callback can refuse. */
        fun defaultCallback(): NetworkCallback = DEFAULT
    }
}
