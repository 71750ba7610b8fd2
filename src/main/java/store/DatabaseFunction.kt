/*
 * Single-method interface, so a lambda can serve as work on the database.
 */
package store

/** Work on the store's database. */
fun interface DatabaseFunction {
    fun loadEventMetadata(database: Any?): Any?
}
