package com.zennero.app.viewmodel

import com.zennero.app.model.FoodFilter

/**
 * The menu this device's branch sells, from the store's catalog ([PosUiState.rawCategories],
 * [PosUiState.rawItems]): the branch's hidden items and categories left out, its renamed
 * categories, sub-category lists and item overrides applied, its own categories and items added.
 * [PosUiState.filteredMenuItems] is that menu under the till's category (ignored while searching), filter and search.
 */
internal fun PosUiState.withBranchMenu(): PosUiState {
    val menu = branchMenus[branchId]
    val overrides = itemOverrides[branchId].orEmpty()
    val cats = rawCategories
        .filter { (it.branchId.isBlank() || it.branchId == branchId) && it.id !in menu?.hiddenCats.orEmpty() }
        .map { c ->
            val named = menu?.catNames?.get(c.id)?.let { (name, nameAr) -> c.copy(name = name.ifBlank { c.name }, nameAr = nameAr) } ?: c
            menu?.catSubs?.get(c.id)?.let { named.copy(subCategories = it) } ?: named
        } + menu?.categories.orEmpty()
    val items = rawItems
        .filter { it.id !in menu?.hiddenItems.orEmpty() }
        .map { overrides[it.id]?.applyTo(it) ?: it } + menu?.items.orEmpty()
    val query = searchQuery.trim()
    val shown = items.filter { i ->
        (query.isNotEmpty() || selectedCategoryId == null || i.categoryId == selectedCategoryId) &&
            when (selectedFilter) {
                FoodFilter.ALL -> true
                FoodFilter.VEG -> i.isVeg
                FoodFilter.NON_VEG -> !i.isVeg
                FoodFilter.CHEF_SPECIAL -> i.isChefSpecial
            } &&
            (query.isEmpty() || i.name.contains(query, true) || i.nameAr.contains(query, true))
    }
    return copy(categories = cats, allMenuItems = items, filteredMenuItems = shown)
}
