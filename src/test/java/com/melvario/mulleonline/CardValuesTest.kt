/*
 * Checks the card rules that the app's play code depends on. The hand value and table value of a
 * card are tested, along with whether a capture exists, how a selection splits into capture
 * groups, and whether a build target is reachable. The helpers card and build make model objects
 * with fixed ids, so GameJobsTest reuses them.
 */
package com.melvario.mulleonline

import com.melvario.mulleonline.model.Build
import com.melvario.mulleonline.model.Card
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The id is built from deck, suit and rank, so card("7") and card("7", "clubs") are different
 * cards.
 */
fun card(rank: String, suit: String = "hearts", deck: Int = 1) = Card("$deck-$suit-$rank", suit, rank, deck, 0, 0)

fun build(id: String, target: Int, vararg cards: Card, packaged: Boolean = false) =
    Build(id, target, "other", null, cards.toList(), emptyList(), packaged, 1)

class CardValuesTest {
    @Test
    fun specialCardsAreWorthMoreFromTheHand() {
        // Only the ace of clubs, the 2 of spades and the 10 of diamonds get a higher hand value:
        // 1→14, 2→15 and 10→16. The same ranks in hearts keep their table value.
        val cards = listOf(card("ace", "clubs"), card("2", "spades"), card("10", "diamonds"), card("2"), card("10"), card("king"))
        assertEquals(listOf(1, 2, 10, 2, 10, 13), cards.map(::tableValueFor))
        assertEquals(listOf(14, 15, 16, 2, 10, 13), cards.map(::handValueFor))
        assertEquals(listOf(true, true, true, false, false, false), cards.map(::isSpecialHandCard))
    }

    @Test
    fun legalCaptureNeedsATableSumOrForSpecialCardsABuild() {
        val table = listOf(card("9"), card("5", "clubs"))
        // A king is worth 13, so 9 + 4 matches once the spade 4 is on the table. Without it, 9 and
        // 5 make no 13.
        assertTrue(hasLegalCapture(listOf(card("king")), table + card("4", "spades"), emptyList()))
        assertFalse(hasLegalCapture(listOf(card("king")), table, emptyList()))
        // An ace is worth 14 from the hand, but takes no loose cards.
        assertFalse(hasLegalCapture(listOf(card("ace")), table, emptyList()))
        // A build with target 14 gives the ace, worth 14 from the hand, something it can take.
        assertTrue(hasLegalCapture(listOf(card("ace")), table, listOf(build("b", 14, card("9", "spades"), card("5")))))
    }

    @Test
    fun captureGroupsSplitTheSelectionIntoSumsOfTheHandValue() {
        val seven = card("7", "clubs")
        // Each group must add up to 7: the single 7, then 5 + 2. The groups come back in this
        // order.
        val groups = partitionCaptureGroups(listOf(card("2"), card("7"), card("5")), seven)!!
        assertEquals(listOf(listOf(7), listOf(5, 2)), groups.map { group -> group.map(::tableValueFor) })
        // 6 + 2 is 8, which cannot be split into sums of 7, so the result is null and not a
        // partial grouping.
        assertNull(partitionCaptureGroups(listOf(card("6"), card("2")), seven))
        assertEquals(emptyList<List<Card>>(), partitionCaptureGroups(emptyList(), seven))
        // The ace counts 14 from the hand, but 1 on the table.
        assertEquals(1, partitionCaptureGroups(listOf(card("ace", "clubs"), card("king")), card("ace"))!!.size)
    }

    @Test
    fun buildTargetsNeedTwoGroupsOneHoldingThePlayedCard() {
        val four = card("4")
        // 4 + 3 and the lone 7 both make 7, so there are two groups and the played 4 is in one of
        // them.
        assertTrue(canPartitionBuildTarget(four, listOf(card("7"), card("3")), 7))
        // All three cards together make only 14 in a single group, so target 14 fails. For 7, 4 +
        // 2 = 6 fails.
        assertFalse(canPartitionBuildTarget(four, listOf(card("7"), card("3")), 14))
        assertFalse(canPartitionBuildTarget(four, listOf(card("7"), card("2")), 7))
    }
}
