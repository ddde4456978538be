/*
 * Checks the Graph request that StagingUploader builds. Each accepted upload is a POST to
 * me/staging_resources whose file parameter holds a PNG resource. A file URI gives an opened
 * ParcelFileDescriptor, and a content URI is passed on as it is. Any other scheme throws
 * FacebookException, and a missing file throws FileNotFoundException.
 */
package app.upload

import android.net.Uri
import android.os.ParcelFileDescriptor
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import java.io.File
import java.io.FileNotFoundException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StagingUploaderTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Asserts the parts that every accepted upload shares and returns the file parameter, so a
     * test can check what it wraps.
     */
    private fun resourceOf(request: GraphRequest): GraphRequest.ParcelableResourceWithMimeType<*> {
        assertEquals(HttpMethod.POST, request.httpMethod)
        assertEquals("me/staging_resources", request.graphPath)
        // The Bundle.getParcelable overload that takes only a key is deprecated from API 33.
        @Suppress("DEPRECATION")
        val resource = request.parameters.getParcelable<GraphRequest.ParcelableResourceWithMimeType<*>>("file")!!
        assertEquals("image/png", resource.mimeType)
        return resource
    }

    @Test
    fun fileUriUploadsTheOpenedFile() {
        // newFile creates an empty file, which is enough for it to be opened.
        val image = folder.newFile("frame.png")
        val resource = resourceOf(StagingUploader.uploadImage(null, Uri.fromFile(image), null))
        assertTrue(resource.resource is ParcelFileDescriptor)
    }

    @Test
    fun contentUriIsWrapped() {
        val uri = Uri.parse("content://media/external/images/1")
        assertEquals(uri, resourceOf(StagingUploader.uploadImage(null, uri, null)).resource)
    }

    @Test(expected = FacebookException::class)
    fun otherSchemesThrow() {
        StagingUploader.uploadImage(null, Uri.parse("http://example.com/a.png"), null)
    }

    @Test(expected = FileNotFoundException::class)
    fun missingFileThrows() {
        StagingUploader.uploadFile(null, File(folder.root, "missing.png"), null)
    }
}
