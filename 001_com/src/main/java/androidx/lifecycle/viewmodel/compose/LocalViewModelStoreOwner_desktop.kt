/*
 * Desktop lookup of a view-tree ViewModelStoreOwner, which always returns null.
 */
package androidx.lifecycle.viewmodel.compose

import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModelStoreOwner

@Composable
internal actual fun findViewTreeViewModelStoreOwner(): ViewModelStoreOwner? = null
