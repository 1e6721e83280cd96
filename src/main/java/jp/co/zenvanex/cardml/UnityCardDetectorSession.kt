/*
 * Wraps a CardDetectorSession for Unity callers. A failure in detect or close is sent to the Unity
 * error callback instead of being thrown, and detect then returns null.
 */
package jp.co.zenvanex.cardml

class UnityCardDetectorSession(private val session: CardDetectorSession) : AutoCloseable {
    override fun close() {
        callWithUnityErrorHandler {
            session.close()
        }
    }

    fun detect(b: FloatArray, g: FloatArray, r: FloatArray): CardDetectionRawResult? {
        return callWithUnityErrorHandler {
            session.detect(b, g, r)
        }
    }
}
