/*
 * Callback given a scope's current transaction: when that is null, the held transaction is stored
 * in the scope, and otherwise the scope is left as it is.
 */
package callbacks

import io.sentry.Z_2
import io.sentry.k0_2

/**
 * Receives a scope's current transaction. Kind 9 binds [transaction] to [scope] when the scope
 * has none yet.
 */
class ScopeAction(val listener: Any?, val scope: Z_2, val transaction: k0_2, val kind: Int) : Z_2.TransactionCallback {

    override fun a(current: k0_2?) {
        if (current == null) {
            scope.transaction = transaction
        }
    }
}
