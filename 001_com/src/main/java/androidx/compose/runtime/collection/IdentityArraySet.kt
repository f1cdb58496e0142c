/*
 * Iterates a set, walking an IdentityArraySet's backing array by index up to its size instead of
 * using an iterator.
 */
package androidx.compose.runtime.collection

internal inline fun <T> Set<T>.fastForEach(block: (T) -> Unit) {
    if (this is IdentityArraySet) {
        val values = values
        val size = size

        for (index in 0 until size) {
            @Suppress("UNCHECKED_CAST")
            block(values[index] as T)
        }
    } else {
        for (element in this) {
            block(element)
        }
    }
}
