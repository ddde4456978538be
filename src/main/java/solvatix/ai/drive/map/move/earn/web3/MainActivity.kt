/*
 * Runs camera-frame object detection for a Flutter client over a method channel, with TensorFlow
 * Lite doing the inference. A "preprocess" call turns the YUV planes into a rotated RGB bitmap,
 * scales it to a square input and quantizes it into inputBuffer. A later "process" call runs the
 * interpreter on that buffer, maps boxes back to original image pixels and returns JSON. Each kind
 * of call is queued on its own single-thread executor. inputBuffer is the handoff: preprocess
 * fills it only when empty, and process consumes it and always clears it. The activity also starts
 * a foreground detection service once activity recognition is granted.
 */
package solvatix.ai.drive.map.move.earn.web3

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Build
import android.util.Log
import com.google.android.renderscript.Toolkit
import com.google.android.renderscript.YuvFormat
import io.flutter.FlutterInjector
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayList
import java.util.HashMap
import java.util.Vector
import java.util.concurrent.Executors
import org.json.JSONArray
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.gpu.CompatibilityList
import org.tensorflow.lite.flex.FlexDelegate
import org.tensorflow.lite.nnapi.NnApiDelegate
import org.tensorflow.lite.support.common.FileUtil

/**
 * Hosts the channel handler and owns the interpreter, labels, executors and the shared inputBuffer
 * that the companion's static helpers read and write through the activity passed to them.
 */
class MainActivity: FlutterActivity() {
    companion object{
        /**
         * Fixed at 70 and only readable through getLimit.
         */
        private val limit = 70

        /**
         * Returns the constant 70 held in limit.
         */
        fun getLimit(): Int{
            return limit
        }

        /**
         * Replies with "[]" when no preprocessed frame is waiting; otherwise it runs one inference
         * and replies with a JSON array of objects holding "box", "confidence" and "label".
         */
        private fun runInference(context: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            // Without a frame from runPreprocess there is nothing to infer, so the call still gets
            // a success reply rather than an error.
            if (context.inputBuffer == null) {
                result.success(JSONArray(ArrayList<HashMap<String, Any>>()).toString())
                return
            }

            try {
                // Expects four arguments in order: original width (Int), original height (Int),
                // the model flag (Boolean) and the threshold (Double); a wrong type throws
                // ClassCastException, which the catch turns into result.error.
                val args = call.arguments as ArrayList<*>
                val width = args[0] as Int
                val height = args[1] as Int
                // Both settings are stored on the activity, so they persist and also affect the
                // next preprocess and any later label or interpreter initialization.
                context.cocoModel = args[2] as Boolean
                context.detectionThreshold = (args[3] as Double).toFloat()
                context.lastThreshold = context.detectionThreshold

                // Selects the square side used both to scale raw box values and to map them back
                // to frame pixels below.
                val inputSize = if (context.cocoModel) context.cocoInputSize else context.inputSize

                val outputMap = mutableMapOf<Int, Any>()
                val outputTensor = context.interpreter.getOutputTensor(0)
                // Element 1 of the array from the first output tensor is taken as the number of
                // candidate boxes, and every buffer below is sized from it.
                val numBoxes = outputTensor.shape()[1]

                // Four floats of 4 bytes per box, so 100 boxes need 1600 bytes; native order
                // matches how the interpreter writes floats.
                outputMap[0] = ByteBuffer.allocateDirect( numBoxes * 4 * 4).apply {
                    order(ByteOrder.nativeOrder())
                    rewind()
                }
                // One 4-byte float per box for this output index.
                outputMap[3] = ByteBuffer.allocateDirect( numBoxes * 4).apply {
                    order(ByteOrder.nativeOrder())
                    rewind()
                }
                outputMap[2] = ByteBuffer.allocateDirect( numBoxes * 4).apply {
                    order(ByteOrder.nativeOrder())
                    rewind()
                }

                // Output indices 0, 2 and 3 are filled in place; the direct buffers' positions
                // must be rewound afterwards before reading from the start.
                context.interpreter.runForMultipleInputsOutputs(arrayOf(context.inputBuffer!!), outputMap)
                var outBox = outputMap[0] as ByteBuffer; outBox.rewind()
                var outClasses = outputMap[2] as ByteBuffer; outClasses.rewind()
                var outScores = outputMap[3] as ByteBuffer; outScores.rewind()

                val results = ArrayList<Map<String, Any>>()
                // The arrays are shaped [1][numBoxes] to mirror a batch of one.
                val boxes = Array(1){ Array(numBoxes){ FloatArray(4) } }
                val scores = Array(1){ FloatArray(numBoxes) }
                val classes = Array(1){ FloatArray(numBoxes) }

                // Each get() advances its buffer by one byte, so every box consumes 16 bytes from
                // outBox and 4 bytes from each of the other two buffers, keeping the three streams
                // aligned by index.
                for(i in 0 until  numBoxes){
                    val stream = byteArrayOf(outBox.get(), outBox.get(), outBox.get(), outBox.get())
                    // Raw values are multiplied by inputSize, so 0.5 with a side of 320 becomes
                    // 160 in model-input pixels.
                    boxes[0][i][0] = ByteBuffer.wrap(stream).order(ByteOrder.nativeOrder()).float * inputSize
                    val stream2 = byteArrayOf(outBox.get(), outBox.get(), outBox.get(), outBox.get())
                    boxes[0][i][1] = ByteBuffer.wrap(stream2).order(ByteOrder.nativeOrder()).float * inputSize
                    val stream3 = byteArrayOf(outBox.get(), outBox.get(), outBox.get(), outBox.get())
                    boxes[0][i][2] = ByteBuffer.wrap(stream3).order(ByteOrder.nativeOrder()).float * inputSize
                    val stream4 = byteArrayOf(outBox.get(), outBox.get(), outBox.get(), outBox.get())
                    boxes[0][i][3] = ByteBuffer.wrap(stream4).order(ByteOrder.nativeOrder()).float * inputSize

                    val byteArray = byteArrayOf(outScores.get(), outScores.get(), outScores.get(), outScores.get())
                    scores[0][i] = ByteBuffer.wrap(byteArray).order(ByteOrder.nativeOrder()).float
                    val byteArray2 =
                        byteArrayOf(outClasses.get(), outClasses.get(), outClasses.get(), outClasses.get())
                    classes[0][i] = ByteBuffer.wrap(byteArray2).order(ByteOrder.nativeOrder()).float
                }


                // Bounding box coordinates should be relative to the width and height of the original image.
                // The model returns the coordinates relative to the `inputSize` passed to it.
                // So we need to remap the coordinates to the original image dimensions.
                val w: Double = inputSize.toDouble()
                val origW: Double = width.toDouble()
                val origH: Double = height.toDouble()
                // Preprocess stretches the frame to the square input, so each axis has its own
                // scale: with inputSize 320 and a 640x480 frame, scaleX is 0.5 and scaleY 0.667.
                val scaleX = w / origW
                val scaleY = w / origH
                for (i in 0 until numBoxes) {
                    val score = scores[0][i]
                    val label = classes[0][i].toInt()

                    // Only boxes strictly above the threshold are kept; a score equal to it is
                    // dropped.
                    if (score > context.detectionThreshold) {
                        val boundingBoxes = boxes[0][i]

                        // Divides each coordinate by its axis's scale, so a ymin of 100 becomes
                        // 100 / 0.667 = 150 in original pixels.
                        val xmin = boundingBoxes[0] / scaleX
                        val ymin = boundingBoxes[1] / scaleY
                        val xmax = boundingBoxes[2] / scaleX
                        val ymax = boundingBoxes[3] / scaleY

                        results.add(
                            mapOf(
                                "box" to mapOf("x" to xmin.toFloat(), "y" to ymin.toFloat(), "width" to (xmax - xmin).toFloat(), "height" to (ymax - ymin).toFloat()),
                                "confidence" to score,
                                "label" to context.labels[label]
                            )
                        )
                    }
                }

                // Each map becomes a JSON object; with no box above the threshold the reply is
                // "[]".
                val json = JSONArray(results).toString()
                Log.d("Tensor", json)
                result.success(json)
            } catch (e: Exception) {
                // The exception's localized message is passed as the error code and can be null.
                Log.e("Tensor", e.localizedMessage, e)
                result.error(e.localizedMessage, null, null)
            } finally {
                // Clearing the buffer here on success and on failure lets the next preprocess fill
                // it again, because runPreprocess only writes when it is null.
                context.inputBuffer = null
            }
        }

        /**
         * Channel entry point; work moves off the calling thread, and each executor runs its calls
         * one at a time in arrival order.
         */
        private fun onMethodCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "preprocess" -> activity.preprocessExecutor.submit {
                    runPreprocess(call, activity, result)
                }
                "process" -> activity.processExecutor.submit {
                    runInference(activity, call, result)
                }
                else -> result.notImplemented()
            }
        }

        /**
         * Converts one camera frame and stores it as the next model input; it replies with JPEG
         * bytes of the rotated frame or with null, depending on showResult.
         */
        private fun runPreprocess(call: MethodCall, activity: MainActivity, result: MethodChannel.Result) {
            try {
                // Expects twelve arguments in order: three plane byte arrays, the row and pixel
                // strides of planes 0 and 1, width, height, rotation in degrees (Double),
                // showResult and the model flag.
                val args = call.arguments as ArrayList<*>

                val plane0 = args[0] as ByteArray
                val plane1 = args[1] as ByteArray
                val plane2 = args[2] as ByteArray

                val plane0RowStride = args[3] as Int
                val plane0PixelStride = args[4] as Int
                val plane1RowStride = args[5] as Int
                val plane1PixelStride = args[6] as Int
                val width = args[7] as Int
                val height = args[8] as Int
                val degree = args[9] as Double

                val showResult = args[10] as Boolean
                activity.cocoModel = args[11] as Boolean

                val inputSize = if (activity.cocoModel) activity.cocoInputSize else activity.inputSize

                // Each plane is copied into a direct buffer before being passed on.
                val yBuffer = ByteBuffer.allocateDirect(plane0.size)
                yBuffer.put(plane0)

                val uBuffer = ByteBuffer.allocateDirect(plane1.size)
                uBuffer.put(plane1)

                val vBuffer = ByteBuffer.allocateDirect(plane2.size)
                vBuffer.put(plane2)

                // The return value is used as NV21 bytes by the next call, and the !! there throws
                // when it is null, which the outer catch reports.
                val nv21Bytes = Toolkit.yuvPlanesToNv21(
                    width,
                    height,
                    yBuffer,
                    uBuffer,
                    vBuffer,
                    plane0RowStride,
                    plane0PixelStride,
                    plane1RowStride,
                    plane1PixelStride
                )

                val converted: Bitmap = Toolkit.yuvToRgbBitmap(nv21Bytes!!, width, height, YuvFormat.NV21)

                val matrix = Matrix()
                // A 90 or 270 degree rotation swaps the bitmap's width and height in the result.
                matrix.postRotate(degree.toFloat())
                val transformed = Bitmap.createBitmap(converted, 0, 0, converted.width, converted.height, matrix, false)

                // The scale is non-uniform, so the result is always inputSize by inputSize
                // whatever the aspect ratio.
                val frameResized = Bitmap.createScaledBitmap(transformed, inputSize, inputSize, false)

                try {
                    // A frame still waiting for inference is kept and this one is dropped, so
                    // process always sees a single complete buffer.
                    if(activity.inputBuffer == null) activity.inputBuffer = activity.convertBitmapToBuffer(frameResized, activity.interpreter)
                    val bytes: ByteArray?
                    if (showResult) {
                        val byteArrayOutputStream = ByteArrayOutputStream()
                        // Quality 100 JPEG of the rotated full-size frame, not the scaled model
                        // input.
                        transformed.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
                        bytes = byteArrayOutputStream.toByteArray()
                        result.success(bytes)
                    } else {
                        result.success(null)
                    }
                }catch (e: Exception){
                    result.error("0", e.message ?: "Couldn't preProcess", e.stackTraceToString())
                }finally {
                    // Both bitmaps are recycled only after the compress above, which still needs
                    // transformed.
                    transformed.recycle()
                    frameResized.recycle()
                }

            } catch (e: Exception) {
                result.error("0", e.message ?: "Couldn't preProcess", e.stackTraceToString())
            }
        }
    }

    /**
     * Written by preprocess and cleared by process; null means no frame is waiting.
     */
    private var inputBuffer: ByteBuffer? = null
    private val CHANNEL: String = "io.solvatix.detector.ModelLoader"

    private val MODEL_PATH_BALANCED: String = "assets/models/rdd_balanced_batch_128_LR0_001_hyp_med_size_320_s.tflite"
    private val MODEL_PATH_COCO: String = "assets/models/yolov5m-int8.tflite"

    /**
     * Square side for the non-COCO model; both models use 320 here.
     */
    private var inputSize: Int = 320
    private var cocoInputSize: Int = 320
    private var detectionThreshold: Float = 0.4f
    private var lastThreshold: Float = 0.4f
    
    private var cocoModel: Boolean = false

    /**
     * Single-thread executors serialize their own calls but run in parallel with each other.
     */
    private val processExecutor = Executors.newSingleThreadExecutor()
    private val preprocessExecutor = Executors.newSingleThreadExecutor()

    override fun onDestroy() {
        super.onDestroy()
        // Frames already queued still finish; each thread ends after them.
        preprocessExecutor.shutdown()
        processExecutor.shutdown()
    }

    private val nnapiDelegate: NnApiDelegate by lazy {
        NnApiDelegate()
    }

    private val flexDelegate: FlexDelegate by lazy {
        FlexDelegate()
    }

    /**
     * Built once, on first access, from the model flag at that moment; the index of a name is the
     * class number the model returns.
     */
    private val labels: Vector<String> by lazy {
        val vector = Vector<String>()
        // Eighty COCO class names, in the order class numbers index into them.
        if (isCocoModel()) {
            vector.addElement("person")
            vector.addElement("bicycle")
            vector.addElement("car")
            vector.addElement("motorcycle")
            vector.addElement("airplane")
            vector.addElement("bus")
            vector.addElement("train")
            vector.addElement("truck")
            vector.addElement("boat")
            vector.addElement("traffic light")
            vector.addElement("fire hydrant")
            vector.addElement("stop sign")
            vector.addElement("parking meter")
            vector.addElement("bench")
            vector.addElement("bird")
            vector.addElement("cat")
            vector.addElement("dog")
            vector.addElement("horse")
            vector.addElement("sheep")
            vector.addElement("cow")
            vector.addElement("elephant")
            vector.addElement("bear")
            vector.addElement("zebra")
            vector.addElement("giraffe")
            vector.addElement("backpack")
            vector.addElement("umbrella")
            vector.addElement("handbag")
            vector.addElement("tie")
            vector.addElement("suitcase")
            vector.addElement("frisbee")
            vector.addElement("skis")
            vector.addElement("snowboard")
            vector.addElement("sports ball")
            vector.addElement("kite")
            vector.addElement("baseball bat")
            vector.addElement("baseball glove")
            vector.addElement("skateboard")
            vector.addElement("surfboard")
            vector.addElement("tennis racket")
            vector.addElement("bottle")
            vector.addElement("wine glass")
            vector.addElement("cup")
            vector.addElement("fork")
            vector.addElement("knife")
            vector.addElement("spoon")
            vector.addElement("bowl")
            vector.addElement("banana")
            vector.addElement("apple")
            vector.addElement("sandwich")
            vector.addElement("orange")
            vector.addElement("broccoli")
            vector.addElement("carrot")
            vector.addElement("hot dog")
            vector.addElement("pizza")
            vector.addElement("donut")
            vector.addElement("cake")
            vector.addElement("chair")
            vector.addElement("couch")
            vector.addElement("potted plant")
            vector.addElement("bed")
            vector.addElement("dining table")
            vector.addElement("toilet")
            vector.addElement("tv")
            vector.addElement("laptop")
            vector.addElement("mouse")
            vector.addElement("remote")
            vector.addElement("keyboard")
            vector.addElement("cell phone")
            vector.addElement("microwave")
            vector.addElement("oven")
            vector.addElement("toaster")
            vector.addElement("sink")
            vector.addElement("refrigerator")
            vector.addElement("book")
            vector.addElement("clock")
            vector.addElement("vase")
            vector.addElement("scissors")
            vector.addElement("teddy bear")
            vector.addElement("hair drier")
            vector.addElement("toothbrush")
        } else {
            vector.addElement("D00")
            vector.addElement("D10")
            vector.addElement("D20")
            vector.addElement("D40")
            vector.addElement("D44")
            vector.addElement("D50")
        }
        vector
    }

    /**
     * Created on first access, so the model file is chosen by isCocoModel at that point; later
     * changes to the flag do not reload it.
     */
    private val interpreter: Interpreter by lazy {
        // Maps the Flutter asset path to the lookup key under which the asset is packaged, so it
        // can be opened from the app's assets.
        val model = FlutterInjector.instance().flutterLoader().getLookupKeyForAsset(if(isCocoModel()) MODEL_PATH_COCO else MODEL_PATH_BALANCED)
        val tfLiteOptions = Interpreter.Options()

        val compatibilityList = CompatibilityList()

        // Four CPU threads are requested for inference.
        tfLiteOptions.setNumThreads(4)

        // Memory-maps the model file instead of reading it fully into the heap.
        val buffer = FileUtil.loadMappedFile(this@MainActivity, model)
        Interpreter(buffer, tfLiteOptions)
    }

    /**
     * Starts the service in the foreground only on API 26 and above and only when it is not
     * already running; on older versions nothing is started.
     */
    private fun startDetectionService() {
        val intent = Intent(this, BackgroundDetectedActivitiesService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!isDetectionServiceRunning()) {
                startForegroundService(intent)
            }
        }
    }

    /**
     * Scans the running services and matches by class name.
     */
    fun isDetectionServiceRunning(): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (BackgroundDetectedActivitiesService::class.java.name == service.service.className) return true
        }
        return false
    }

    /**
     * Calls super.configureFlutterEngine first, then registers the channel handler on the engine's
     * binary messenger.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // The channel name must match the one the Dart side uses, or its calls never arrive here.
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler { call, result ->
            onMethodCall(this@MainActivity, call, result)
        }
    }

    fun isCocoModel(): Boolean {
        return cocoModel
    }

    /**
     * Handles the result for request code 101 only; an empty grant array means nothing is done.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 101 && grantResults.isNotEmpty()) {
            for (i in grantResults.indices) {
                if (android.Manifest.permission.ACTIVITY_RECOGNITION.equals(permissions[i], ignoreCase = true)) {
                    // The "asked" flag is saved whether the permission was granted or denied.
                    val editor = getSharedPreferences("NativePlugin", Context.MODE_PRIVATE).edit()
                    editor.putBoolean("PhysicalAccessAsked", true)
                    editor.apply()
                    // Start the detection service once activity recognition is granted
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        startDetectionService()
                    }
                }
            }
        }
    }

    /**
     * Fills a direct buffer with three bytes per pixel, in R, G, B order, row by row; the bitmap
     * must be inputSize by inputSize, since intValues holds exactly inputSize² pixels.
     */
    fun convertBitmapToBuffer(bitmap: Bitmap, tflite: Interpreter): ByteBuffer {
        val inputSize = if (isCocoModel()) cocoInputSize else this.inputSize
        val tensor = tflite.getInputTensor(0)
        // With a side of 320 this is 320 × 320 × 3 = 307200 bytes, one quantized byte per channel.
        val byteBuffer = ByteBuffer.allocateDirect(1 * inputSize * inputSize * 3)
        byteBuffer.order(ByteOrder.nativeOrder())
        val intValues = IntArray(inputSize * inputSize)
        // The bitmap's own width is used as the stride, which matches inputSize when the bitmap
        // comes from the scaled frame.
        bitmap.getPixels(intValues, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        var pixel = 0
        // The input tensor's quantization parameters map 0–255 channel values onto the stored
        // bytes.
        val scale = tensor.quantizationParams().scale
        val zero = tensor.quantizationParams().zeroPoint.toFloat()
        for (i in 0 until inputSize) {
            for (j in 0 until inputSize) {
                val pixels = intValues[pixel++]
                // Each channel is value / scale + zero, truncated to Int and then to its low 8
                // bits; for example 200 with scale 1.0 and zero -128 gives 72.
                val red = (((pixels shr 16 and 0xFF) - 0) / 1f / scale + zero).toInt().toByte()
                val green = (((pixels shr 8 and 0xFF) - 0) / 1f / scale + zero).toInt().toByte()
                val blue = (((pixels and 0xFF) - 0) / 1f / scale + zero).toInt().toByte()
                byteBuffer.put(red)
                byteBuffer.put(green)
                byteBuffer.put(blue)
            }
        }
        return byteBuffer
    }

}
