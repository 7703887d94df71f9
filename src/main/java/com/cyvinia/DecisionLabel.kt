/*
 * Lists the three verdicts a Decision can carry: TAKE, SKIP, BORDERLINE.
 */
package com.cyvinia

enum class DecisionLabel {
    TAKE,
    SKIP,
    BORDERLINE,
}
