/*
 * Creates detection and validation sessions from a serialized ONNX model held in memory. Each call
 * gets the ONNX Runtime environment, builds a session from the model bytes, and hands both to the
 * session wrapper, whose close releases them. Invalid model bytes make createSession throw.
 */
package jp.co.zenvanex.cardml

import ai.onnxruntime.OrtEnvironment

/**
 * An object to generate a card detection session.
 */
object Runtime {
    /**
     * Starts a card detection session.
     *
     * @param modelData A model as byte array.
     */
    fun startCardDetection(modelData: ByteArray): CardDetectorSession {
        val env = OrtEnvironment.getEnvironment()
        val session = env.createSession(modelData)
        return CardDetectorSession(env, session)
    }

    /**
     * Starts a card validation session.
     *
     * @param modelData A model as byte array.
     */
    fun startCardValidation(modelData: ByteArray): CardValidatorSession {
        val env = OrtEnvironment.getEnvironment()
        val session = env.createSession(modelData)
        return CardValidatorSession(env, session)
    }
}
