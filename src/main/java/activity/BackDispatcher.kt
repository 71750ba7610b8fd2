package activity

import android.window.OnBackInvokedCallback

/** Handles back presses for a [BaseActivity]; handed in by its caller. */
interface BackDispatcher : OnBackInvokedCallback
