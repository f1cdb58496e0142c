package com.zennero.app.data

import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem

/**
 * Per-branch menu overrides: its own category list + item catalog + which items and categories the branch hides.
 */
data class BranchMenu(
    val items: List<MenuItem> = emptyList(),
    val categories: List<Category> = emptyList(),
    val hiddenItems: Set<String> = emptySet(),
    val hiddenCats: Set<String> = emptySet(),
    val catNames: Map<String, Pair<String, String>> = emptyMap(),   // catId -> pair of renamed names
    val catSubs: Map<String, List<String>> = emptyMap()             // catId -> sub category list
) { val isEmpty: Boolean get() = items.isEmpty() && categories.isEmpty() && hiddenItems.isEmpty() && hiddenCats.isEmpty() && catNames.isEmpty() && catSubs.isEmpty() }
