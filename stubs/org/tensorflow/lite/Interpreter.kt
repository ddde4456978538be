/*
 * Stand-in for TensorFlow Lite's Interpreter and Tensor, which run only on Android's native
 * libraries. It stands in for the trained model too, plainly. Its input is 1×S×S×3 bytes with scale 1 and zero
 * point 0. Its one candidate is the normalised box (xmin, ymin, xmax, ymax) around the input
 * pixels whose grey level is above 127, of class 0, scored by the share of such pixels inside that
 * box; with no such pixel the score is 0. It writes the box to output 0 (shaped [1, 1, 4]), the
 * class to output 2 and the score to output 3, as floats in each buffer's order.
 */
package org.tensorflow.lite

import java.nio.ByteBuffer
import kotlin.math.sqrt

class Tensor(private val shape: IntArray, private val params: QuantizationParams) {
    fun shape(): IntArray = shape

    fun quantizationParams(): QuantizationParams = params

    class QuantizationParams(val scale: Float, val zeroPoint: Int)
}

class Interpreter(model: ByteBuffer, options: Options) {

    class Options {
        /**
         * The stand-in runs on the calling thread, whatever the count.
         */
        fun setNumThreads(numThreads: Int): Options = this
    }

    private val plain = Tensor.QuantizationParams(1f, 0)

    /**
     * S is read from the size of the input that is run, so it shows as -1 here.
     */
    private val input = Tensor(intArrayOf(1, -1, -1, 3), plain)
    private val outputs = mapOf(
        0 to Tensor(intArrayOf(1, 1, 4), plain),
        2 to Tensor(intArrayOf(1, 1), plain),
        3 to Tensor(intArrayOf(1, 1), plain),
    )

    fun getInputTensor(index: Int): Tensor = input

    fun getOutputTensor(index: Int): Tensor = outputs.getValue(index)

    /**
     * Reads the input by absolute index, since a filled buffer's position is at its end.
     */
    fun runForMultipleInputsOutputs(inputs: Array<out Any>, outputs: Map<Int, Any>) {
        val pixels = inputs[0] as ByteBuffer
        val side = sqrt(pixels.capacity() / 3.0).toInt()
        var minX = side
        var minY = side
        var maxX = -1
        var maxY = -1
        var bright = 0
        for (y in 0 until side) {
            for (x in 0 until side) {
                val i = (y * side + x) * 3
                val grey = (299 * (pixels.get(i).toInt() and 0xFF) + 587 * (pixels.get(i + 1).toInt() and 0xFF) +
                    114 * (pixels.get(i + 2).toInt() and 0xFF)) / 1000
                if (grey > 127) {
                    bright++
                    minX = minOf(minX, x)
                    minY = minOf(minY, y)
                    maxX = maxOf(maxX, x)
                    maxY = maxOf(maxY, y)
                }
            }
        }
        val box = outputs[0] as ByteBuffer
        var score = 0f
        if (bright > 0) {
            score = bright.toFloat() / ((maxX - minX + 1) * (maxY - minY + 1))
            box.putFloat(0, minX.toFloat() / side)
            box.putFloat(4, minY.toFloat() / side)
            box.putFloat(8, (maxX + 1).toFloat() / side)
            box.putFloat(12, (maxY + 1).toFloat() / side)
        }
        (outputs[2] as ByteBuffer).putFloat(0, 0f)
        (outputs[3] as ByteBuffer).putFloat(0, score)
    }
}
