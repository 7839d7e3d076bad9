package com.heytap.ipswitcher.config

/** The IPv6 switcher's cloud config service; ServiceCodeProvider names its config (IPv6Config's code). */
interface Ipv6ConfigService
