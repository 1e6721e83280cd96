/*
 * Runs a card-detection model on one 640x832 image using an ONNX Runtime session and environment
 * that this class owns and that close releases together. detect packs three equal-length planar
 * channels into one buffer, in b, g, r order, and registers it as the "input" tensor with shape
 * [1, 3, 832, 640]. runDetection runs the session, reads the "bboxes", "scores" and "labels"
 * outputs into a CardDetectionRawResult, and then closes the output and the input tensors.
 */
package jp.co.zenvanex.cardml

import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession

import android.graphics.RectF

import java.nio.FloatBuffer

/**
 * An implementation of card detection session.
 */
class CardDetectorSession(
    private val environment: OrtEnvironment,
    private val session: OrtSession,
) : AutoCloseable {
    /**
     * Releases resources.
     */
    override fun close() {
        session.close()
        environment.close()
    }

    /**
     * Run card detection.
     *
     * @param b The blue channel of input image in BGR order.
     * @param g The green channel of input image in BGR order.
     * @param r The red channel of input image in BGR order.
     * @return Detection result.
     */
    fun detect(b: FloatArray, g: FloatArray, r: FloatArray): CardDetectionRawResult {
        if ((b.size != g.size) || (g.size != r.size)) {
            throw IllegalArgumentException("Invalid array size: b=${b.size}, g=${g.size}, r=${r.size}")
        }

        val data = FloatBuffer.allocate(b.size + g.size + r.size)
        data.put(b)
        data.put(g)
        data.put(r)
        // Sets the position back to zero after the three puts, so that the tensor is built from
        // the whole buffer rather than from its end.
        data.rewind()

        return InputTensor().apply {
            set("input", data, layout)
        }.let {
            runDetection(it)
        }
    }

    private fun runDetection(input: InputTensor): CardDetectionRawResult {
        val tensorMap = input.toOrtTensor(environment)
        val output = session.run(tensorMap)
        // The result is copied into Kotlin arrays before the output is closed, so it stays valid
        // after the native memory is freed.
        return getCardDetectionResult(output).also {
            output.close()
            tensorMap.forEach { (_, tensor) ->
                tensor.close()
            }
        }
    }

    /**
     * Each bbox row is read as left, top, right, bottom. A missing or unreadable output becomes an
     * empty array instead of an exception.
     */
    private fun getCardDetectionResult(output: OrtSession.Result) = CardDetectionRawResult(
            boundingBoxes = output.getValue<Array<FloatArray>>("bboxes")?.let {
                it.map {
                    RectF(it[0], it[1], it[2], it[3])
                }.toTypedArray()
            } ?: emptyArray(),
            scores = output.getValue<FloatArray>("scores") ?: FloatArray(0),
            labels = output.getValue<FloatArray>("labels") ?: FloatArray(0),
        )

    companion object {
        private const val INPUT_IMAGE_WIDTH = 640
        private const val INPUT_IMAGE_HEIGHT = 832

        // Batch 1, 3 channels, height 832 and width 640, so each channel should hold 640 × 832 =
        // 532,480 floats.
        private val layout: List<Long> = listOf(
            1,
            3,
            INPUT_IMAGE_HEIGHT.toLong(),
            INPUT_IMAGE_WIDTH.toLong()
        )

        /** Returns the value of the output [name], or null if it cannot be read. */
        @Suppress("UNCHECKED_CAST")
        private fun <T> OrtSession.Result.getValue(name: String): T? = try {
            get(name).get().value as T
        } catch (_: Exception) {
            null
        }
    }
}
