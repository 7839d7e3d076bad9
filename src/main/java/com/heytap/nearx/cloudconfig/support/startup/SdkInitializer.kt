package com.heytap.nearx.cloudconfig.support.startup

import com.heytap.nearx.cloudconfig.storage.SpHelper

/** The SDK's start: its preferences (delay parameters, last check times), one file per region. */
typealias SdkInitializer = SpHelper
