/*
 * Entry points that Unity calls to start sessions through Runtime and wrap them in the Unity
 * session classes. @JvmStatic exposes them as static methods for callers on the Java side. If
 * Runtime throws, for example on model bytes it cannot load, the error goes to the Unity callback
 * and null is returned. A wrapper is only created when a session exists.
 */
package jp.co.zenvanex.cardml

import kotlin.jvm.JvmStatic

/**
 * An object to generate a card detection session from Unity.
 *
 * When used from a non-void function, if an error is occurred inside a function called from Unity, the return value is "null".
 * In that case, the error information can be handled by receiving it on an error callback.
 */
object UnityRuntime {
    /**
     * Starts a card detection session.
     *
     * @param modelData A model as byte array.
     */
    @JvmStatic
    fun startCardDetection(modelData: ByteArray): UnityCardDetectorSession? {
        return callWithUnityErrorHandler {
            Runtime.startCardDetection(modelData)
        }?.let {
            UnityCardDetectorSession(it)
        }
    }

    /**
     * Starts a card validation session.
     *
     * @param modelData A model as byte array.
     */
    @JvmStatic
    fun startCardValidation(modelData: ByteArray): UnityCardValidationSession? {
        return callWithUnityErrorHandler {
            Runtime.startCardValidation(modelData)
        }?.let {
            UnityCardValidationSession(it)
        }
    }
}
