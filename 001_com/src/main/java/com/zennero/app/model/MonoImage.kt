/*
 * Pairs a width and height with a flat BooleanArray of dots.
 */
package com.zennero.app.model

class MonoImage(val width: Int, val height: Int, val dots: BooleanArray)
