/*
 * A plain three-value enum with no data or behaviour.
 */
package com.zennero.app.model

enum class KotMark { NORMAL, NEW, CANCELLED }
