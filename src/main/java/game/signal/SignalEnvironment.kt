package game.signal

import android.content.Context

/**
 * Holds the application context once it has been set; null until then.
 */
object SignalEnvironment {
    /**
     * Stays null until assigned, so every reader must handle null.
     */
    var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext ?: context
    }
}
