/*
 * The app's screen, which the launcher and every notification tap open. React Native renders the
 * JavaScript app registered as "main" into it. Each intent it gets hands its notification_data
 * extra to NotificationHandler, which clears that sender's chat notification and stored history.
 */
package by.velvivan.app

import android.content.Intent
import android.os.Bundle
import app.messaging.NotificationHandler
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {

    override fun getMainComponentName(): String = "main"

    override fun createReactActivityDelegate(): ReactActivityDelegate =
        DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NotificationHandler.handleIntent(this, intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        NotificationHandler.handleIntent(this, intent)
    }
}
