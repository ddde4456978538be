/*
 * Plays the Dart side of the detector method channel against a launched MainActivity. preprocess
 * takes a frame's YUV planes and, when showResult is set, replies with a JPEG of the frame turned
 * by its rotation. process then replies with a JSON array of detections, each with a label, a
 * confidence and a box in frame pixels. Test frames are black with one white rectangle, so each
 * expected box follows from the rectangle's edges.
 */
package solvatix.ai.drive.map.move.earn.web3

import android.graphics.BitmapFactory
import android.graphics.Color
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Plays the Dart side of the detector channel: each call's reply is "success", "error" or "notImplemented" with its value. */
fun MainActivity.call(method: String, arguments: Any?): Pair<String, Any?> {
    // Any of the three replies completes the future. The error reply keeps only its message.
    val reply = CompletableFuture<Pair<String, Any?>>()
    flutterEngine!!.dartExecutor.binaryMessenger.invokeMethod(
        "io.solvatix.detector.ModelLoader",
        MethodCall(method, arguments),
        object : MethodChannel.Result {
            override fun success(result: Any?) { reply.complete("success" to result) }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) { reply.complete("error" to errorMessage) }
            override fun notImplemented() { reply.complete("notImplemented" to null) }
        },
    )
    // Waits up to 30 seconds and throws TimeoutException if no reply comes.
    return reply.get(30, TimeUnit.SECONDS)
}

/** The arguments of a preprocess call for a frame's YUV 420 planes, as the camera plugin gives them. */
fun preprocessArgs(width: Int, height: Int, planes: List<ByteArray>, rotation: Double, showResult: Boolean) =
    arrayListOf<Any>(planes[0], planes[1], planes[2], width, 1, (width + 1) / 2, 1, width, height, rotation, showResult, false)

@RunWith(RobolectricTestRunner::class)
class DetectorChannelTest {
    // JUnit makes a new instance for each test, so each test gets its own launched activity.
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Preprocess arguments of a black frame with a white rectangle from (left, top), right and bottom exclusive. */
    private fun frame(width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int, rotation: Double = 0.0, showResult: Boolean = false): ArrayList<Any> {
        // Index it is column it % width and row it / width. For width 64, index 520 is column 8,
        // row 8, which lies inside a rectangle from (8, 8) to (24, 24), so it gets -1, the byte
        // 0xFF, white.
        val luma = ByteArray(width * height) { if (it % width in left until right && it / width in top until bottom) -1 else 0 }
        // A chroma value of 128 means no color difference, so each pixel converts to the gray of
        // its luma. The U and V planes share this one array.
        val chroma = ByteArray((width / 2) * (height / 2)) { 128.toByte() }
        return preprocessArgs(width, height, listOf(luma, chroma, chroma), rotation, showResult)
    }

    @Test
    fun preprocessRepliesWithJpegOfTheRotatedFrame() {
        val (kind, jpeg) = activity.call("preprocess", frame(64, 48, 8, 8, 24, 24, showResult = true))
        assertEquals("success", kind)
        val bitmap = BitmapFactory.decodeByteArray(jpeg as ByteArray, 0, jpeg.size)
        assertEquals(64, bitmap.width)
        assertEquals(48, bitmap.height)
        // (15, 15) lies in the white square and (40, 30) lies outside it. The thresholds 200 and
        // 50 leave room for JPEG loss.
        assertTrue(Color.red(bitmap.getPixel(15, 15)) > 200)
        assertTrue(Color.red(bitmap.getPixel(40, 30)) < 50)

        // Rotation 90 swaps the sides, so the 64 × 48 frame comes back 48 wide and 64 high.
        // inJustDecodeBounds reads only the size.
        val rotated = activity.call("preprocess", frame(64, 48, 8, 8, 24, 24, 90.0, true)).second as ByteArray
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(rotated, 0, rotated.size, options)
        assertEquals(48, options.outWidth)
        assertEquals(64, options.outHeight)

        // With showResult false, the success reply carries no JPEG.
        assertEquals("success" to null, activity.call("preprocess", frame(64, 48, 0, 0, 0, 0)))
    }

    @Test
    fun preprocessWithMissingArgumentsRepliesError() {
        // A call with a single argument gets an error reply rather than success.
        assertEquals("error", activity.call("preprocess", arrayListOf<Any>(ByteArray(4))).first)
    }

    @Test
    fun processFindsTheBrightRectangleInFramePixels() {
        activity.call("preprocess", frame(100, 100, 20, 30, 60, 80))
        // The rectangle spans columns 20 to 59 and rows 30 to 79. So the box should be x 20, y 30,
        // width 40 and height 50, each within one pixel.
        val (kind, json) = activity.call("process", arrayListOf<Any>(100, 100, false, 0.4))
        assertEquals("success", kind)
        val detections = JSONArray(json as String)
        assertEquals(1, detections.length())
        val detection = detections.getJSONObject(0)
        assertEquals("D00", detection.getString("label"))
        assertTrue(detection.getDouble("confidence") > 0.9)
        val box = detection.getJSONObject("box")
        assertEquals(20.0, box.getDouble("x"), 1.0)
        assertEquals(30.0, box.getDouble("y"), 1.0)
        assertEquals(40.0, box.getDouble("width"), 1.0)
        assertEquals(50.0, box.getDouble("height"), 1.0)

        // process consumed the frame: the next call has none.
        assertEquals("success" to "[]", activity.call("process", arrayListOf<Any>(100, 100, false, 0.4)))

        // A wide frame is stretched to the square input; its box still comes back in frame pixels.
        activity.call("preprocess", frame(200, 100, 40, 30, 120, 80))
        // Columns 40 to 119 and rows 30 to 79 give x 40, y 30, width 80 and height 50 in frame
        // pixels.
        val wide = JSONArray(activity.call("process", arrayListOf<Any>(200, 100, false, 0.4)).second as String)
            .getJSONObject(0).getJSONObject("box")
        assertEquals(40.0, wide.getDouble("x"), 1.0)
        assertEquals(30.0, wide.getDouble("y"), 1.0)
        assertEquals(80.0, wide.getDouble("width"), 1.0)
        assertEquals(50.0, wide.getDouble("height"), 1.0)
    }

    @Test
    fun processOfADarkFrameFindsNothing() {
        // A frame with no white pixels yields an empty array.
        activity.call("preprocess", frame(32, 32, 0, 0, 0, 0))
        assertEquals("success" to "[]", activity.call("process", arrayListOf<Any>(32, 32, false, 0.4)))
    }

    @Test
    fun anotherMethodIsNotImplemented() {
        // A method that the channel does not handle, here detect, is answered notImplemented with
        // no value.
        assertEquals("notImplemented" to null, activity.call("detect", null))
    }
}
