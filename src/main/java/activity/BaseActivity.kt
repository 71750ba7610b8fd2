package activity

import android.app.Activity
import android.window.OnBackInvokedDispatcher

/** An activity whose back presses go to a [BackDispatcher]. */
open class BaseActivity : Activity() {

    private fun addObserverForBackInvoker(dispatcher: BackDispatcher) {
        onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, dispatcher)
    }

    companion object {
        /** Reaches the private [addObserverForBackInvoker] for callers outside the class. */
        @JvmStatic
        fun `_access$addObserverForBackInvoker`(host: BaseActivity, dispatcher: BackDispatcher) {
            host.addObserverForBackInvoker(dispatcher)
        }
    }
}
