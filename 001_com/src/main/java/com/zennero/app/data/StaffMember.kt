package com.zennero.app.data

data class StaffMember(
    val id: String,
    val name: String,
    val phone: String,
    val role: StaffRole,
    val pin: String,
    val branchId: String = "",
    val terminalNo: String = "",
    // Per-staff permission overrides. Null = role defaults apply;
    // a set = exactly these permissions are granted.
    val perms: Set<String>? = null,
    // Per-staff nav-tab overrides. Null = no override.
    val tabs: Set<String>? = null,
    val kitchenCats: Set<String>? = null,
) {
    /**
     * True whenever an override set exists, even an empty one that grants nothing.
     */
    val isCustom: Boolean get() = perms != null
}
