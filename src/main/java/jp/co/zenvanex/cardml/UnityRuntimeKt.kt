/*
 * Runs a block and catches every Throwable it raises. The error's class name, message and stack
 * trace are sent as JSON to the Unity object "CardML", and null is returned.
 */
@file:JvmName("UnityRuntimeKt")

package jp.co.zenvanex.cardml

import com.unity3d.player.UnityPlayer

import org.json.JSONObject

/**
 * Calls a given [block] with an error handler.
 * In case of an error, reports the error details to the callback.
 */
internal fun <T> callWithUnityErrorHandler(block: () -> T): T? {
    return try {
        block()
    } catch (e: Throwable) {
        reportError(e)
        null
    }
}

private fun reportError(e: Throwable) {
    // If the JSON cannot be built, json is null and the callback is still sent.
    val json = runCatching {
        JSONObject().apply {
            put("type", e::class.java.simpleName)
            put("message", e.message ?: "Unknown error")
            put("stackTrace", e.stackTraceToString())
        }.toString()
    }.getOrNull()

    UnityPlayer.UnitySendMessage("CardML", "CallbackErrorReported", json)
}
