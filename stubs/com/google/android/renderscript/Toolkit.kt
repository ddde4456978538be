/*
 * Stand-in for the RenderScript intrinsics replacement toolkit, which no registry serves and which
 * is native: the two conversions that MainActivity makes of a camera frame, in plain Kotlin.
 */
package com.google.android.renderscript

import android.graphics.Bitmap
import android.graphics.Color
import java.nio.ByteBuffer

enum class YuvFormat { NV21 }

object Toolkit {
    /**
     * Packs a YUV 420 frame's planes into NV21: the Y rows, then V and U interleaved, one pair for
     * each 2×2 block. The V plane shares the U plane's strides. The buffers are read by absolute
     * index, since after put() their position is at the end.
     */
    fun yuvPlanesToNv21(
        width: Int,
        height: Int,
        yBuffer: ByteBuffer,
        uBuffer: ByteBuffer,
        vBuffer: ByteBuffer,
        yRowStride: Int,
        yPixelStride: Int,
        uvRowStride: Int,
        uvPixelStride: Int,
    ): ByteArray {
        val chromaWidth = (width + 1) / 2
        val chromaHeight = (height + 1) / 2
        val nv21 = ByteArray(width * height + 2 * chromaWidth * chromaHeight)
        var out = 0
        for (row in 0 until height) {
            for (col in 0 until width) {
                nv21[out++] = yBuffer.get(row * yRowStride + col * yPixelStride)
            }
        }
        for (row in 0 until chromaHeight) {
            for (col in 0 until chromaWidth) {
                val index = row * uvRowStride + col * uvPixelStride
                nv21[out++] = vBuffer.get(index)
                nv21[out++] = uBuffer.get(index)
            }
        }
        return nv21
    }

    /**
     * Converts an NV21 frame, the one format that the app passes, to an ARGB_8888 bitmap by the
     * full-range BT.601 conversion that camera frames use.
     */
    fun yuvToRgbBitmap(inputArray: ByteArray, sizeX: Int, sizeY: Int, format: YuvFormat): Bitmap {
        val chromaStart = sizeX * sizeY
        val chromaWidth = (sizeX + 1) / 2
        val colors = IntArray(sizeX * sizeY)
        for (y in 0 until sizeY) {
            for (x in 0 until sizeX) {
                val luma = (inputArray[y * sizeX + x].toInt() and 0xFF).toDouble()
                val pair = chromaStart + 2 * ((y / 2) * chromaWidth + x / 2)
                val v = (inputArray[pair].toInt() and 0xFF) - 128
                val u = (inputArray[pair + 1].toInt() and 0xFF) - 128
                colors[y * sizeX + x] = Color.rgb(
                    channel(luma + 1.402 * v),
                    channel(luma - 0.344136 * u - 0.714136 * v),
                    channel(luma + 1.772 * u),
                )
            }
        }
        return Bitmap.createBitmap(colors, sizeX, sizeY, Bitmap.Config.ARGB_8888)
    }

    private fun channel(value: Double): Int = Math.round(value).toInt().coerceIn(0, 255)
}
