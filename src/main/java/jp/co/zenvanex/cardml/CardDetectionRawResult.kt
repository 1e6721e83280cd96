package jp.co.zenvanex.cardml

import android.graphics.RectF

/**
 * Represents a raw card detection result.
 */
class CardDetectionRawResult(
    /**
     * A bounding box of each detection candidate.
     *
     * The coordinate system is the one shown in the diagram below.
     *
     * ```
     * (0, 0) +--------------------------+ (640, 0)
     *        |                          |
     *        |                          |
     *        |                          |
     *        |                          |
     *        |                          |
     *        |                          |
     *        |                          |
     *        |                          |
     *        |                          |
     * (0, 832) +-------------------------+ (640, 832)
     * ```
     */
    val boundingBoxes: Array<RectF>,

    /** The similarity scores. */
    val scores: FloatArray,

    /** The category ids. */
    val labels: FloatArray,
)
