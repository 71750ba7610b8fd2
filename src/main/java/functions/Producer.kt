package functions

/** Produces a value, or throws. */
fun interface Producer {
    fun produce(): Any?
}
