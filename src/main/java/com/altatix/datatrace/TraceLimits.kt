package com.altatix.datatrace

/**
 * How much of a capture tells.
 *
 * @param frames at most this many trace frames for a run
 * @param cells at most this many cells for one value, such as a list input
 * @param depth at most this many levels of nesting in a single value
 * @param words at most this many words for a caption
 */
data class TraceLimits(
  val frames: Int = 80,
  val cells: Int = 400,
  val depth: Int = 5,
  val words: Int = 40,
)
