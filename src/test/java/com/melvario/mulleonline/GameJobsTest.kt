/*
 * Plays whole two-player games between two AppClients through MainViewModel, always choosing the
 * move the way a player using the buttons would. playOneMove finds whose turn it is from each
 * client's own state, captures if the rules allow it and otherwise places a card. It then waits
 * until both clients have seen a newer state version. Every capture is recorded in taken under its
 * round and player, so the final test can work out the expected scores from the play itself. The
 * tests cover the deal and selection, refusals, builds, rejection of a stale state, timeouts and
 * disconnects, the last deal, and a full game followed by a rematch.
 */
package com.melvario.mulleonline

import com.melvario.mulleonline.model.Build
import com.melvario.mulleonline.model.Card
import com.melvario.mulleonline.model.GameMode
import com.melvario.mulleonline.model.GameStatus
import com.melvario.mulleonline.model.RoomVisibility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Two players through MainViewModel against the stand-in; 40 cards make two deals a round. */
@RunWith(RobolectricTestRunner::class)
class GameJobsTest : StandInTest(deckSize = 40, turnTimeoutRangeMs = 500L..600_000L) {
    /**
     * startGame assigns this, and mover and other both read it, so startGame must come first.
     */
    private lateinit var players: List<AppClient>
    /**
     * The key is (round number, player id), and the value is every card that player took in that
     * round, including the played card.
     */
    private val taken = mutableMapOf<Pair<Int, String>, MutableList<Card>>()

    private fun startGame(turnTimeoutMs: Long = 120_000): List<AppClient> {
        val (host, guest) = lobby(RoomVisibility.PRIVATE, turnTimeoutMs)
        host.viewModel.startGame()
        host.awaitScreen(AppScreen.GAME)
        guest.awaitScreen(AppScreen.GAME)
        return listOf(host, guest).also { players = it }
    }

    /**
     * The mover is the client whose own profile id equals currentTurnPlayerId in its own state.
     * first throws when neither client sees itself on turn.
     */
    private val mover get() = players.first { it.state.game!!.currentTurnPlayerId == it.state.profile!!.playerId }
    /**
     * This is worked out again on every read, through mover.
     */
    private val other get() = players.first { it != mover }

    /** A card from the mover's hand and what it can take, by the capture rules. */
    private fun capture(app: AppClient): Triple<Card, List<Card>, List<Build>>? {
        val game = app.state.game!!
        for (card in game.ownHand) {
            val target = handValueFor(card)
            val builds = game.builds.filter { it.targetValue == target }
            val cards = if (isSpecialHandCard(card)) null
            else game.tableCards.firstOrNull { tableValueFor(it) == target }?.let(::listOf)
                ?: subsetSumming(game.tableCards.filterNot { isLooseMulleCard(card, it) }, target)
            if (cards != null || builds.isNotEmpty()) return Triple(card, cards.orEmpty(), builds)
        }
        return null
    }

    /**
     * The search is depth-first in list order, and each card is used at most once because of i +
     * 1. The first match found is returned. For example, values [5, 3, 4] with target 7: trying 5
     * leaves 2, which nothing fills, so the result is [3, 4].
     */
    private fun subsetSumming(cards: List<Card>, target: Int, from: Int = 0): List<Card>? {
        if (target == 0) return emptyList()
        for (i in from until cards.size) {
            val value = tableValueFor(cards[i])
            if (value <= target) subsetSumming(cards, target - value, i + 1)?.let { return listOf(cards[i]) + it }
        }
        return null
    }

    /** The mover takes what it can, else places its first card, as the UI's buttons do. */
    private fun playOneMove() {
        val app = mover
        val game = app.state.game!!
        val move = capture(app)
        if (move == null) {
            // With nothing to take, the first card in the hand is placed, using the same
            // select-then-act calls as the UI.
            app.viewModel.selectHandCard(game.ownHand.first().cardId)
            app.viewModel.placeSelectedCard()
        } else {
            val (card, cards, builds) = move
            // The cards are recorded before the move is sent, because the move may end the round
            // and grow roundHistory. The key uses the round that was being played.
            taken.getOrPut(game.roundHistory.size + 1 to app.state.profile!!.playerId) { mutableListOf() } +=
                listOf(card) + cards + builds.flatMap { it.cards }
            app.viewModel.selectHandCard(card.cardId)
            cards.forEach { app.viewModel.toggleTableCard(it.cardId) }
            builds.forEach { app.viewModel.toggleBuild(it.buildId) }
            app.viewModel.captureSelectedCards()
        }
        // The test waits until both clients are past the version read before the move. Without
        // this wait, the next mover could be worked out from a stale turn.
        waitFor("move after version ${game.stateVersion}") { players.all { it.state.game!!.stateVersion > game.stateVersion } }
    }

    private fun playUntil(condition: () -> Boolean) {
        // The condition is checked before each move, so no move is played when it already holds.
        while (!condition()) playOneMove()
    }

    @Test
    fun tableShowsTheDealAndSelectionTogglesAndClears() {
        val (host, guest) = startGame()
        val game = guest.state.game!!
        // Two hands of 8 plus 8 on the table leave 40 - 8 - 16 = 16 cards in the draw pile.
        assertEquals(listOf(8, 8, 40 - 8 - 16), listOf(game.ownHand.size, game.tableCards.size, game.drawPileCount))
        // The host deals and the guest, as the other player, moves first.
        assertEquals(host.state.profile!!.playerId, game.currentDealerPlayerId)
        assertEquals(guest.state.profile!!.playerId, game.currentTurnPlayerId)
        assertTrue(game.ownHand.intersect(host.state.game!!.ownHand.toSet()).isEmpty())
        val vm = guest.viewModel
        vm.selectHandCard(game.ownHand[0].cardId)
        vm.toggleTableCard(game.tableCards[0].cardId)
        vm.toggleTableCard(game.tableCards[1].cardId)
        // Toggling table card 0 a second time removes it, so only card 1 stays selected.
        vm.toggleTableCard(game.tableCards[0].cardId)
        // The build id is not on the board, yet the selection keeps it, so the selection is not
        // checked against the board.
        vm.toggleBuild("build-x")
        assertEquals(setOf(game.tableCards[1].cardId), guest.state.selectedTableCardIds)
        assertEquals(setOf("build-x"), guest.state.selectedBuildIds)
        vm.cancelSelection()
        assertEquals(listOf(null, emptySet<String>(), emptySet<String>()),
            listOf(guest.state.selectedHandCardId, guest.state.selectedTableCardIds, guest.state.selectedBuildIds))
    }

    @Test
    fun placeIsRefusedOutOfTurnWithoutCardOrWhenACaptureExistsElseLandsOnTheTable() {
        startGame()
        other.viewModel.selectHandCard(other.state.game!!.ownHand.first().cardId)
        other.viewModel.placeSelectedCard()
        assertEquals("Det är inte din tur.", other.state.errorMessage)
        // The mover's own selection is still empty at this point, so the refusal comes from the
        // missing card and not from the turn.
        mover.viewModel.placeSelectedCard()
        assertEquals("Välj ett kort på handen.", mover.state.errorMessage)
        // Placing is refused only while a capture exists, so the test plays on until the mover has
        // one.
        playUntil { capture(mover) != null }
        mover.viewModel.selectHandCard(mover.state.game!!.ownHand.first().cardId)
        mover.viewModel.placeSelectedCard()
        assertEquals("Du måste ta stick om du kan.", mover.state.errorMessage)
        playUntil { capture(mover) == null }
        val app = mover
        val card = app.state.game!!.ownHand.first()
        app.viewModel.selectHandCard(card.cardId)
        app.viewModel.placeSelectedCard()
        waitFor("placed") { players.all { card in it.state.game!!.tableCards } }
        // A placement that succeeds also clears the selected hand card.
        assertNull(app.state.selectedHandCardId)
    }

    @Test
    fun buildShowsOnTheBoardWithTheSelectionsValue() {
        startGame()
        playUntil {
            val game = mover.state.game!!
            // This looks for a hand card that is not special and a table card whose table values
            // add up to at most 16.
            game.ownHand.any { !isSpecialHandCard(it) && game.tableCards.any { t -> tableValueFor(it) + tableValueFor(t) <= 16 } }
        }
        val app = mover
        val game = app.state.game!!
        val card = game.ownHand.first { !isSpecialHandCard(it) && game.tableCards.any { t -> tableValueFor(it) + tableValueFor(t) <= 16 } }
        val tableCard = game.tableCards.first { tableValueFor(card) + tableValueFor(it) <= 16 }
        app.viewModel.selectHandCard(card.cardId)
        app.viewModel.toggleTableCard(tableCard.cardId)
        app.viewModel.buildSelectedCards()
        waitFor("build on both boards") { players.all { it.state.game!!.builds.any { b -> b.cards.toSet() == setOf(card, tableCard) } } }
        // single also asserts that this is the only build on the board.
        assertEquals(tableValueFor(card) + tableValueFor(tableCard), other.state.game!!.builds.single().targetValue)
    }

    @Test
    fun captureUpdatesTheBoardAndARejectedMoveShowsItsTextAndAsksForState() {
        startGame()
        // The capture must take loose table cards, not only builds, so that the check on the table
        // afterwards means something.
        playUntil { capture(mover)?.second?.isNotEmpty() == true }
        val app = mover
        val (card, cards, _) = capture(app)!!
        val version = app.state.game!!.stateVersion
        // A stale version: the server refuses, the app shows the text and asks for the state again.
        app.viewModel._uiState.value = app.state.copy(game = app.state.game!!.copy(stateVersion = version - 1))
        app.viewModel.selectHandCard(card.cardId)
        cards.forEach { app.viewModel.toggleTableCard(it.cardId) }
        app.viewModel.captureSelectedCards()
        // The state version returning to the current value shows that the app asked for the state
        // again after the refusal.
        waitFor("rejected and state again") { app.state.errorMessage == "Ogiltigt drag." && app.state.game!!.stateVersion == version }
        // The second capture reuses the selection made earlier, so the refusal left that selection
        // in place.
        app.viewModel.captureSelectedCards()
        waitFor("captured") { players.all { it.state.game!!.tableCards.none { c -> c in cards } } }
        assertTrue(card !in app.state.game!!.ownHand)
        assertEquals(emptySet<String>(), app.state.selectedTableCardIds)
    }

    @Test
    fun timeoutPlacesACardAndIsAnnouncedOnceAndDisconnectsAreAnnounced() {
        // A turn time of 700 ms is accepted only because this test class lowered the allowed range
        // to start at 500 ms.
        startGame(turnTimeoutMs = 700)
        val waiting = mover
        waitFor("timeout") { players.all { it.state.announcement == "Tiden tog slut. Ett kort lades automatiskt." } }
        // After the automatic move there are 9 table cards: the 8 dealt plus the one placed.
        assertEquals(9, waiting.state.game!!.tableCards.size)
        players.forEach { it.viewModel.dismissAnnouncement() }
        assertNull(players[0].state.announcement)
        val (host, guest) = players
        // Dropping the guest on the server should make the host see the leaving announcement and
        // then the return announcement, in that order.
        server.dropConnection(guest.state.profile!!.playerId)
        waitFor("gone") { host.state.announcement == "Spelaren tappade anslutningen." }
        waitFor("back") { host.state.announcement == "Spelaren är tillbaka." }
    }

    @Test
    fun lastDealIsAnnouncedAsBoat() {
        startGame()
        playUntil { players.any { it.state.announcement == "Båt — sista given" } }
        // Table 8 + two hands of 8 in the first deal + two hands of 8 in the last deal uses all 40
        // cards, so the pile is empty and both hands are full.
        assertTrue(players.all { it.state.game!!.drawPileCount == 0 && it.state.game!!.ownHand.size == 8 })
    }

    @Test
    fun wholeGameEndsWithScoresThatFollowFromThePlayThenRematchAndLeave() {
        val (host, guest) = startGame()
        playUntil { host.state.game!!.roundHistory.isNotEmpty() }
        // After round 1, both clients show the scoreboard. Only the host goes back to GAME, but
        // moves still reach both through their state.
        players.forEach { waitFor("scoreboard") { it.state.screen == AppScreen.SCOREBOARD && it.state.lastRoundResult?.roundNumber == 1 } }
        host.viewModel.navigate(AppScreen.GAME)
        playUntil { host.state.game!!.status == GameStatus.FINISHED }
        players.forEach { it.awaitScreen(AppScreen.GAME_OVER) }
        val game = guest.state.game!!
        assertEquals(2, game.roundHistory.size)
        game.roundHistory.forEach { round ->
            round.scores.forEach { (playerId, score) ->
                val cards = taken[round.roundNumber to playerId].orEmpty()
                assertEquals(cards.count { it.suit == "spades" }, score.capturedSpades)
                assertEquals(cards.count { it.rank == "ace" }, score.capturedAces)
                // The spade 2 and the diamond 10 each count 1 toward specialCardPoints.
                assertEquals(cards.count { it.suit == "spades" && it.rank == "2" } + cards.count { it.suit == "diamonds" && it.rank == "10" }, score.specialCardPoints)
                assertEquals(score.spadesPoints + score.acePoints + score.specialCardPoints + score.mullePoints + score.tabbePoints, score.total)
            }
        }
        // The round totals for each player, summed over both rounds, must equal matchScores.
        val totals = game.roundHistory.flatMap { it.scores.entries }.groupBy({ it.key }, { it.value.total }).mapValues { it.value.sum() }
        assertEquals(totals, game.matchScores)
        val best = totals.values.max()
        // The winner is the single top scorer, and a tie for best expects winnerId to be null.
        assertEquals(totals.filterValues { it == best }.keys.singleOrNull(), game.winnerId)
        guest.viewModel.navigate(AppScreen.SCOREBOARD)
        assertEquals(2, guest.state.lastRoundResult!!.roundNumber)
        // Calling startGame from game over starts a rematch, and both clients return to an
        // IN_PROGRESS game.
        host.viewModel.startGame()
        players.forEach { waitFor("rematch") { it.state.screen == AppScreen.GAME && it.state.game!!.status == GameStatus.IN_PROGRESS } }
        guest.viewModel.leaveRoom()
        // This is checked without waiting, so leaving switches the guest's screen at once, while
        // the host only drops back to the lobby later.
        assertEquals(AppScreen.MAIN_MENU, guest.state.screen)
        host.awaitScreen(AppScreen.LOBBY)
    }
}
