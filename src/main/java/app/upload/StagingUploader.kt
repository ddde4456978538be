/*
 * Builds POST requests to me/staging_resources that carry one image under the "file" key of a
 * one-entry Bundle. uploadImage either hands a File made from the Uri's path to uploadFile or
 * wraps the Uri itself. uploadFile opens the file read-only as a ParcelFileDescriptor and wraps
 * that. Both label the content image/png and pass the token and callback unchanged into the
 * GraphRequest they return.
 */
package app.upload

import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import com.facebook.AccessToken
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.facebook.internal.Utility
import java.io.File
import java.io.FileNotFoundException

object StagingUploader {
    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun uploadImage(
            accessToken: AccessToken?,
            imageUri: Uri,
            callback: GraphRequest.Callback?
    ): GraphRequest {
        val path = imageUri.path
        // The null check on path guards File(path): a Uri that Utility.isFileUri accepts but that
        // has no path falls through to the Utility.isContentUri check.
        if (Utility.isFileUri(imageUri) && path != null) {
            return uploadFile(accessToken, File(path), callback)
        }
        if (!Utility.isContentUri(imageUri)) {
            // A Uri that neither check accepts stops here, before any request is built.
            throw FacebookException("The image Uri must be either a file:// or content:// Uri")
        }

        val callable =
                GraphRequest.ParcelableResourceWithMimeType(imageUri, "image/png")
        val params = Bundle(1).apply { putParcelable("file", callable) }
        return GraphRequest(
                accessToken,
                "me/staging_resources",
                params,
                HttpMethod.POST,
                callback
        )
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun uploadFile(
            accessToken: AccessToken?,
            file: File?,
            callback: GraphRequest.Callback?
    ): GraphRequest {
        // ParcelFileDescriptor.open throws FileNotFoundException when the file cannot be opened,
        // so uploadImage declares it too because it can route here.
        val fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        val callable =
                GraphRequest.ParcelableResourceWithMimeType(fileDescriptor, "image/png")

        val params = Bundle(1).apply { putParcelable("file", callable) }
        return GraphRequest(
                accessToken,
                "me/staging_resources",
                params,
                HttpMethod.POST,
                callback
        )
    }
}
