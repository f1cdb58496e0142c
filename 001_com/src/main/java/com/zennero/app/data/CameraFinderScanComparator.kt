package com.zennero.app.data

/** Orders found cameras by the numeric key of their IP address, as used when sorting scan results. */
class CameraFinderScanComparator : Comparator<FoundCamera> {
  /**
   * Sorts ascending by ipKey; cameras with equal keys compare as equal.
   */
  override fun compare(a: FoundCamera, b: FoundCamera): Int = compareValues(
    CameraFinder.ipKey(a.ip),
    CameraFinder.ipKey(b.ip),
  )
}
