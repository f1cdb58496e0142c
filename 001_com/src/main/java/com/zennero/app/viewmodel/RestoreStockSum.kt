/*
 * Adds two ints, as a file-private function object usable as a sum reducer.
 */
package com.zennero.app.viewmodel

private object RestoreStockSum : (Int, Int) -> Int {
    override fun invoke(p1: Int, p2: Int): Int = p1 + p2
}
