/*
 * Values cards and checks capture and build moves against those values. Table values run ace 1 to
 * king 13, while the ace, two of spades and ten of diamonds count 14, 15 and 16 in hand.
 * hasLegalCapture uses a reachable-sum check, while partitionCaptureGroups and
 * canPartitionBuildTarget search recursively for splits into groups that each hit a target.
 */
package com.melvario.mulleonline

import com.melvario.mulleonline.model.Build
import com.melvario.mulleonline.model.Card

/**
 * Any rank not named here must be a digit string such as "7", which toInt turns into 7; other text
 * throws NumberFormatException.
 */
fun tableValueFor(card: Card): Int =
    when {
        card.rank == "ace" -> 1
        card.rank == "2" && card.suit == "spades" -> 2
        card.rank == "10" && card.suit == "diamonds" -> 10
        card.rank == "jack" -> 11
        card.rank == "queen" -> 12
        card.rank == "king" -> 13
        else -> card.rank.toInt()
    }

fun handValueFor(card: Card): Int =
    when {
        card.rank == "ace" -> 14
        card.rank == "2" && card.suit == "spades" -> 15
        card.rank == "10" && card.suit == "diamonds" -> 16
        else -> tableValueFor(card)
    }

fun isSpecialHandCard(card: Card): Boolean =
    card.rank == "ace" ||
        (card.rank == "2" && card.suit == "spades") ||
        (card.rank == "10" && card.suit == "diamonds")

fun captureGroupValueFor(cards: Collection<Card>): Int =
    cards.sumOf(::tableValueFor)

/**
 * Keeps sums reachable below target, walking a snapshot so each card adds once per pass; values 3
 * and 5 with target 8 give {0,3}, then 3+5 hits 8.
 */
private fun subsetCanSum(cards: List<Card>, target: Int): Boolean {
    val reachable = mutableSetOf(0)
    for (card in cards) {
        val value = tableValueFor(card)
        for (sum in reachable.toList().sortedDescending()) {
            val next = sum + value
            if (next == target) return true
            if (next < target) reachable += next
        }
    }
    return false
}

/**
 * Special cards can only match a build's target, never sum table cards.
 */
fun hasLegalCapture(hand: List<Card>, tableCards: List<Card>, builds: List<Build>): Boolean =
    hand.any { card ->
        val handValue = handValueFor(card)
        builds.any { it.targetValue == handValue } ||
            (!isSpecialHandCard(card) && subsetCanSum(tableCards, handValue))
    }

fun isLooseMulleCard(playedCard: Card, tableCard: Card): Boolean =
    playedCard.rank == tableCard.rank && playedCard.suit == tableCard.suit

/**
 * Splits cards into groups each summing to the played card's hand value, or returns null; the
 * first unused card seeds each group, so every card lands in one group.
 */
fun partitionCaptureGroups(cards: List<Card>, playedHandCard: Card): List<List<Card>>? {
    if (cards.isEmpty()) return emptyList()
    val target = handValueFor(playedHandCard)
    val ordered = cards.sortedByDescending(::tableValueFor)

    fun search(unused: List<Card>, groups: List<List<Card>>): List<List<Card>>? {
        if (unused.isEmpty()) return groups
        val seed = unused.first()
        val rest = unused.drop(1)
        val combinations = mutableListOf<List<Card>>()

        // Lists seed-plus-subset combinations hitting target exactly, pruning overshoots; target
        // 10, seed 7, rest [5,3,2] yields only [7,3].
        fun collect(index: Int, selected: List<Card>, sum: Int) {
            when {
                sum == target -> {
                    combinations += listOf(seed) + selected
                    return
                }
                sum > target -> return
            }

            for (nextIndex in index until rest.size) {
                collect(nextIndex + 1, selected + rest[nextIndex], sum + tableValueFor(rest[nextIndex]))
            }
        }

        collect(0, emptyList(), tableValueFor(seed))

        for (group in combinations) {
            val groupIds = group.map { it.cardId }.toSet()
            val nextUnused = unused.filterNot { it.cardId in groupIds }
            val result = search(nextUnused, groups + listOf(group))
            if (result != null) return result
        }
        return null
    }

    return search(ordered, emptyList())
}

/**
 * Played 4 with table [3,7] and target 7 splits into [7] and [4,3], so two groups pass.
 */
fun canPartitionBuildTarget(played: Card, tableCards: List<Card>, target: Int): Boolean {
    val allCards = listOf(played) + tableCards
    val groups = partitionAllIntoTarget(allCards, target) ?: return false
    return groups.size >= 2 && groups.any { group -> group.any { it.cardId == played.cardId } }
}

/**
 * Unlike partitionCaptureGroups, tries every target-sum subset of what remains, not only those
 * holding the first card.
 */
private fun partitionAllIntoTarget(cards: List<Card>, target: Int): List<List<Card>>? {
    if (cards.isEmpty()) return emptyList()
    val sorted = cards.sortedByDescending { tableValueFor(it) }

    fun findAllSubsets(available: List<Card>): List<List<Card>> {
        val results = mutableListOf<List<Card>>()
        fun collect(index: Int, selected: List<Card>, sum: Int) {
            when {
                sum == target -> {
                    results += selected
                    return
                }
                sum > target -> return
            }
            for (nextIndex in index until available.size) {
                val card = available[nextIndex]
                collect(nextIndex + 1, selected + card, sum + tableValueFor(card))
            }
        }
        collect(0, emptyList(), 0)
        return results
    }

    fun search(remaining: List<Card>): List<List<Card>>? {
        if (remaining.isEmpty()) return emptyList()
        for (subset in findAllSubsets(remaining)) {
            val subsetIds = subset.map { it.cardId }.toSet()
            val nextRemaining = remaining.filter { it.cardId !in subsetIds }
            val rest = search(nextRemaining)
            if (rest != null) return listOf(subset) + rest
        }
        return null
    }

    return search(sorted)
}
