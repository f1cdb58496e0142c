package com.zennero.app.data

/**
 * Временная ручная скидка на конкретную карточку (позицию каталога).
 *
 * endsAt == 0 — бессрочно; иначе скидка перестаёт действовать после этой
 * отметки автоматически.
 */
data class ItemDiscount(
    val id: String,
    val itemId: String,
    /** Название позиции. */
    val itemName: String,
    /** Процент скидки. */
    val percent: Double,
    /** Когда перестаёт действовать; 0 = бессрочно. */
    val endsAt: Long = 0L,
    val createdAt: Long = System.currentTimeMillis()
) {
    /** Действует ли скидка на момент [now]. */
    fun activeAt(now: Long): Boolean = percent > 0.0 && (endsAt == 0L || now <= endsAt)
}
