/*
 * Builds POST requests to me/staging_resources that carry one image under the "file" key of a
 * one-entry Bundle. uploadImage either hands a File made from the Uri's path to uploadFile or
 * wraps the Uri itself. uploadFile opens the file read-only as a ParcelFileDescriptor and wraps
 * that. Both label the content image/png and pass the token and callback unchanged into the e0_2
 * they return.
 */
package app.upload

import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import b5.k0_2
import java.io.File
import java.io.FileNotFoundException
import l4.e0_2
import l4.n_2
import l4.a_2

object StagingUploader {
    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun uploadImage(
            accessToken: a_2?,
            imageUri: Uri,
            callback: e0_2.b_2?
    ): e0_2 {
        val path = imageUri.path
        // The null check on path guards File(path): a Uri that k0_2.V accepts but that has no path
        // falls through to the k0_2.S check.
        if (k0_2.V(imageUri) && path != null) {
            return uploadFile(accessToken, File(path), callback)
        }
        if (!k0_2.S(imageUri)) {
            // A Uri that neither check accepts stops here, before any request is built.
            throw n_2("The image Uri must be either a file:// or content:// Uri")
        }

        val callable =
                e0_2.g_2(imageUri, "image/png")
        val params = Bundle(1).apply { putParcelable("file", callable) }
        return e0_2(
                accessToken,
                "me/staging_resources",
                params,
                l4.k0_2.POST,
                callback
        )
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun uploadFile(
            accessToken: a_2?,
            file: File?,
            callback: e0_2.b_2?
    ): e0_2 {
        // ParcelFileDescriptor.open throws FileNotFoundException when the file cannot be opened,
        // so uploadImage declares it too because it can route here.
        val fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        val callable =
                e0_2.g_2(fileDescriptor, "image/png")

        val params = Bundle(1).apply { putParcelable("file", callable) }
        return e0_2(
                accessToken,
                "me/staging_resources",
                params,
                l4.k0_2.POST,
                callback
        )
    }
}
