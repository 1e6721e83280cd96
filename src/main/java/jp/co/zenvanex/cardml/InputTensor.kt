/*
 * Collects named float buffers together with their shapes and turns them into ONNX Runtime tensors
 * in one call. Callers set each model input by name, and a later set with the same name replaces
 * the earlier one. They then call toOrtTensor once and must close the returned tensors.
 */
package jp.co.zenvanex.cardml

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment

import java.nio.FloatBuffer

/**
 * Represents the input data for the model.
 */
class InputTensor {
    data class Item(
        val buffer: FloatBuffer,
        val layout: List<Long>
    )

    private val mutableItems = mutableMapOf<String, Item>()

    /**
     * Sets the input data with the key [name].
     *
     * @param name A name of the variable.
     * @param buffer A tensor data.
     * @param layout A shape of the tensor. List of the shape of each dimension.
     */
    fun set(name: String, buffer: FloatBuffer, layout: List<Long>) {
        mutableItems[name] = Item(buffer, layout)
    }

    /**
     * Converts the input data to ONNX tensors.
     *
     * @param ort The environment to create the tensors in.
     * @return A map from each variable name to its tensor.
     */
    fun toOrtTensor(ort: OrtEnvironment) : Map<String, OnnxTensor> {
        // Every call creates new native tensors from the stored buffers. Both session classes
        // close them after their run.
        return getItems().map { (name, item) ->
            name to OnnxTensor.createTensor(
                ort,
                item.buffer,
                item.layout.toLongArray()
            )
        }.toMap()
    }

    private fun getItems(): Map<String, Item> {
        // A snapshot copy, so that later set calls do not change the map being converted.
        return mutableItems.toMap()
    }
}
