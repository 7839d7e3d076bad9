package base.net.common.api

/** The app's listener of network detection, registered with HeyCenter beside the detector. */
interface NetworkDetectListener
