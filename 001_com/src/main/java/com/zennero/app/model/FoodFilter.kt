/*
 * Four fixed filter choices, each carrying its own display label string.
 */
package com.zennero.app.model

enum class FoodFilter(val label: String) { ALL("All Items"), VEG("Veg Only"), NON_VEG("Non-Veg"), CHEF_SPECIAL("Chef Special") }
