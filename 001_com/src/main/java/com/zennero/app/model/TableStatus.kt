/*
 * Names the three states a table can be in: available, occupied or reserved.
 */
package com.zennero.app.model

enum class TableStatus {
    AVAILABLE, OCCUPIED, RESERVED
}
