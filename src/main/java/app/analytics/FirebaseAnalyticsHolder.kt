/*
 * Lazily creates one FirebaseAnalytics instance that every Firebase receiver shares.
 */
package app.analytics

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.Firebase
import com.google.firebase.app

@Volatile
private var instance: FirebaseAnalytics? = null
private val lock = Any()

val Firebase.firebaseAnalytics: FirebaseAnalytics
    get() {
        if (instance == null) {
            synchronized(lock) {
                // The volatile field gives lock-free reads once it is set, and this second check
                // stops two racing threads from both calling getInstance.
                if (instance == null) {
                    instance = FirebaseAnalytics.getInstance(Firebase.app.applicationContext)
                }
            }
        }
        return instance!!
    }
