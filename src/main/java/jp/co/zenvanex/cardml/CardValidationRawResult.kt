package jp.co.zenvanex.cardml

/**
 * Represents a raw card validation result.
 */
data class CardValidationRawResult(
    /** The possibility that the input card image is genuine. */
    val scoreGenuine: Float,

    /** The possibility that the input card image is fake. */
    val scoreFake: Float
)
