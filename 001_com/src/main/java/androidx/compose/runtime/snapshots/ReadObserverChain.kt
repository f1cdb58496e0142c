package androidx.compose.runtime.snapshots

/**
 * Composes two read observers into a single read observer.
 */
private class ReadObserverChain(
    private val readObserver: (Any) -> Unit,
    private val other: (Any) -> Unit,
) : Function1<Any, Unit> {
    override fun invoke(state: Any) {
        readObserver(state)
        other(state)
    }
}
