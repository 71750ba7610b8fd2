package core

/** A value computed once, on first read. */
class LazyValue(initializer: () -> Any?) {
    val value: Any? by lazy(initializer)
}
