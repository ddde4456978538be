/*
 * Lazily creates one FirebaseAnalytics instance that every a_2 receiver shares.
 */
package app.analytics

import com.google.firebase.analytics.FirebaseAnalytics
import kd.a_2
import kd.b_2

@Volatile
private var instance: FirebaseAnalytics? = null
private val lock = Any()

val a_2.firebaseAnalytics: FirebaseAnalytics
    get() {
        if (instance == null) {
            synchronized(lock) {
                // The volatile field gives lock-free reads once it is set, and this second check
                // stops two racing threads from both calling getInstance.
                if (instance == null) {
                    instance = FirebaseAnalytics.getInstance(b_2.a(a_2.a).m())
                }
            }
        }
        return instance!!
    }
