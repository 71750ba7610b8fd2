/*
 * Lets subclasses send back presses to a BackDispatcher by registering it with the activity's
 * platform back dispatcher at default priority.
 */
package activity

import android.app.Activity
import android.window.OnBackInvokedDispatcher

/** An activity whose back presses go to a [BackDispatcher]. */
open class BaseActivity : Activity() {

    internal fun addObserverForBackInvoker(dispatcher: BackDispatcher) {
        onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, dispatcher)
    }
}
