package solvatix.ai.drive.map.move.earn.web3

import java.io.File
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start: launches MainActivity and plays the Dart side with the image file named by
 * -Dframe, turned into YUV 420 planes as the camera plugin would. It writes the preprocessed JPEG
 * beside the input and prints the detections. Not part of the default test run:
 * mvn -B -ntp test -Dtest=DetectorStart -Dframe=photo.png
 */
@RunWith(RobolectricTestRunner::class)
class DetectorStart {
    @Test
    fun run() {
        val input = File(System.getProperty("frame") ?: error("name an image file with -Dframe=path"))
        val image = ImageIO.read(input) ?: error("$input is not an image")
        val width = image.width
        val height = image.height
        val chromaWidth = (width + 1) / 2
        val luma = ByteArray(width * height)
        val u = ByteArray(chromaWidth * ((height + 1) / 2))
        val v = ByteArray(u.size)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val rgb = image.getRGB(x, y)
                val r = rgb shr 16 and 0xFF
                val g = rgb shr 8 and 0xFF
                val b = rgb and 0xFF
                luma[y * width + x] = (0.299 * r + 0.587 * g + 0.114 * b).toInt().toByte()
                if (x % 2 == 0 && y % 2 == 0) {
                    u[(y / 2) * chromaWidth + x / 2] = (128 - 0.168736 * r - 0.331264 * g + 0.5 * b).toInt().coerceIn(0, 255).toByte()
                    v[(y / 2) * chromaWidth + x / 2] = (128 + 0.5 * r - 0.418688 * g - 0.081312 * b).toInt().coerceIn(0, 255).toByte()
                }
            }
        }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val (kind, jpeg) = activity.call("preprocess", preprocessArgs(width, height, listOf(luma, u, v), 0.0, true))
        check(kind == "success") { "preprocess replied $kind: $jpeg" }
        val output = File(input.parentFile, input.nameWithoutExtension + ".preprocessed.jpg")
        output.writeBytes(jpeg as ByteArray)
        println("preprocessed frame: $output")
        println("detections: " + activity.call("process", arrayListOf<Any>(width, height, false, 0.4)).second)
    }
}
