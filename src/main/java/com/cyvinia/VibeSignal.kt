/*
 * Declares a verdict with exactly three values: take, skip or borderline.
 */
package com.cyvinia

enum class VibeSignal { TAKE, SKIP, BORDERLINE }
