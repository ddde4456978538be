/*
 * Checks under Robolectric that reading Firebase.firebaseAnalytics twice gives one and the same
 * object.
 */
package app.analytics

import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FirebaseAnalyticsHolderTest {
    @Test
    fun givesOneInstance() {
        val options = FirebaseOptions.Builder()
            .setApplicationId("1:1:android:1")
            .setApiKey("key")
            .setProjectId("project")
            .build()
        // initializeApp sets up the default FirebaseApp on the Robolectric Application before
        // firebaseAnalytics is first read.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication(), options)
        assertSame(Firebase.firebaseAnalytics, Firebase.firebaseAnalytics)
    }
}
