/*
 * Wraps a CardValidatorSession for Unity callers. A failure in validate or close is sent to the
 * Unity error callback instead of being thrown, and validate then returns null.
 */
package jp.co.zenvanex.cardml

class UnityCardValidationSession(private val session: CardValidatorSession) : AutoCloseable {
    override fun close() {
        callWithUnityErrorHandler {
            session.close()
        }
    }

    fun validate(r: FloatArray, g: FloatArray, b: FloatArray): CardValidationRawResult? {
        return callWithUnityErrorHandler {
            session.validate(r, g, b)
        }
    }
}
