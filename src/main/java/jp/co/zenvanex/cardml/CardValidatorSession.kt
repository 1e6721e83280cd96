/*
 * Runs a genuine-or-fake model on a sequence of 32 frames, each 295x430 pixels, using an ONNX
 * Runtime session and environment that close releases together. validate checks every channel
 * length and then builds two inputs: "input_fast" holds all 32 frames and "input_slow" holds every
 * fourth frame, 8 in all. Both are laid out channel-major with shape [1, 3, frames, 430, 295].
 * runValidation turns them into tensors, runs the session, and reads the genuine and fake scores
 * before closing the output and the input tensors.
 */
package jp.co.zenvanex.cardml

import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession

import java.nio.FloatBuffer

/**
 * An implementation of card validation session.
 */
class CardValidatorSession(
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
     * Run card validation.
     *
     * @param r The red channel of input image.
     * @param g The green channel of input image.
     * @param b The blue channel of input image.
     * @return Validation result.
     */
    fun validate(r: FloatArray, g: FloatArray, b: FloatArray): CardValidationRawResult {
        val inputs = listOf(r, g, b)

        if (inputs.isNotEmpty()) {
            // Each channel must be exactly 32 stacked frames of 295 × 430 = 126,850 floats, which
            // is 4,059,200 floats. Any mismatch throws before any buffer is allocated.
            inputs.forEach { array ->
                if (array.size != INPUT_BUFFER_SIZE) {
                    throw IllegalArgumentException("Invalid array size: r=${r.size}, g=${g.size}, b=${b.size} expected=$INPUT_BUFFER_SIZE")
                }
            }
        }

        val fastBuffer = getFastBuffer(r, g, b)
        val slowBuffer = getSlowBuffer(r, g, b)

        return InputTensor().apply {
            set("input_fast", fastBuffer, getLayout(FAST_BUFFER_IMAGE_COUNT))
            set("input_slow", slowBuffer, getLayout(SLOW_BUFFER_IMAGE_COUNT))
        }.let {
            runValidation(it)
        }
    }

    private fun runValidation(input: InputTensor): CardValidationRawResult {
        val tensorMap = input.toOrtTensor(environment)
        val output = session.run(tensorMap)
        return getCardValidationResult(output).also {
            output.close()
            tensorMap.forEach { (_, tensor) ->
                tensor.close()
            }
        }
    }

    private fun getCardValidationResult(output: OrtSession.Result): CardValidationRawResult {
        // Only the first output is read, as a batch of score rows. Row 0 gives the genuine score
        // at index 0 and the fake score at index 1. A missing output or a short row yields
        // negative infinity instead of an exception.
        @Suppress("UNCHECKED_CAST")
        val scores = (output[0]?.value as? Array<FloatArray>) ?: emptyArray()

        return CardValidationRawResult(
            scoreGenuine = scores.firstOrNull()?.getOrNull(0) ?: Float.NEGATIVE_INFINITY,
            scoreFake = scores.firstOrNull()?.getOrNull(1) ?: Float.NEGATIVE_INFINITY
        )
    }

    private fun getFastBuffer(r: FloatArray, g: FloatArray, b: FloatArray): FloatBuffer {
        // Writes all 32 red frames, then all green, then all blue, which matches the
        // channel-then-frame order of the [1, 3, 32, 430, 295] shape.
        val buffer = FloatBuffer.allocate(FAST_BUFFER_SIZE)
        r.forEach { buffer.put(it) }
        g.forEach { buffer.put(it) }
        b.forEach { buffer.put(it) }
        buffer.rewind()

        return buffer
    }

    private fun getSlowBuffer(r: FloatArray, g: FloatArray, b: FloatArray): FloatBuffer {
        val buffer = FloatBuffer.allocate(SLOW_BUFFER_SIZE)

        // Every fourth image of each channel
        val indices = (0 until FAST_BUFFER_IMAGE_COUNT).filter { it % 4 == 0 }
        // Frames 0, 4, …, 28 are chosen. Frame i starts at i × 126,850 in its channel, so frame 4
        // starts at 507,400.
        val offsets = indices.map { it * IMAGE_SINGLE_COLOR_BUFFER_SIZE }

        offsets.forEach { buffer.put(r, it, IMAGE_SINGLE_COLOR_BUFFER_SIZE) }
        offsets.forEach { buffer.put(g, it, IMAGE_SINGLE_COLOR_BUFFER_SIZE) }
        offsets.forEach { buffer.put(b, it, IMAGE_SINGLE_COLOR_BUFFER_SIZE) }

        // 8 frames × 3 channels × 126,850 = 3,044,400 floats must have been written to fill the
        // buffer.
        if (buffer.position() < buffer.capacity()) {
            throw IllegalStateException("Insufficient data (capacity = ${buffer.capacity()}, position = ${buffer.position()})")
        }

        // Rewinds the buffer so that tensor creation reads it from the start.
        buffer.rewind()

        return buffer
    }

    companion object {
        private const val IMAGE_WIDTH = 295
        private const val IMAGE_HEIGHT = 430
        private const val IMAGE_SINGLE_COLOR_BUFFER_SIZE = IMAGE_WIDTH * IMAGE_HEIGHT
        private const val FAST_BUFFER_IMAGE_COUNT = 32
        private const val FAST_BUFFER_SIZE = IMAGE_SINGLE_COLOR_BUFFER_SIZE * 3 * FAST_BUFFER_IMAGE_COUNT
        private const val SLOW_BUFFER_IMAGE_COUNT = 8
        private const val SLOW_BUFFER_SIZE = IMAGE_SINGLE_COLOR_BUFFER_SIZE * 3 * SLOW_BUFFER_IMAGE_COUNT

        private const val INPUT_BUFFER_SIZE = IMAGE_SINGLE_COLOR_BUFFER_SIZE * FAST_BUFFER_IMAGE_COUNT

        /**
         * Five dimensions: batch, channel, frame, height, width.
         */
        private fun getLayout(imageCount: Int): List<Long> {
            return listOf(
                1,
                3,
                imageCount.toLong(),
                IMAGE_HEIGHT.toLong(),
                IMAGE_WIDTH.toLong()
            )
        }
    }
}
