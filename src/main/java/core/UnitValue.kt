package core

/** The one value of a callback that has nothing to return. */
enum class UnitValue {
    INSTANCE
}
