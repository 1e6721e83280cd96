package jp.co.zenvanex.iabplugin

import android.util.Log

/**
 * Writes the plug-in's log lines to android.util.Log. Debug lines appear only after
 * setDebug(true); the switch is shared by every logger.
 */
class IABPluginLogger {
    fun debug(tag: String, msg: String) {
        if (isDebug) {
            Log.d(tag, msg)
        }
    }

    fun infomation(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun warn(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    fun error(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    companion object {
        @Volatile
        var isDebug = false
            private set

        @JvmStatic
        fun setDebug(debug: Boolean) {
            isDebug = debug
        }
    }
}
