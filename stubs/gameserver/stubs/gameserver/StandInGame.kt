// Game-server stand-in (see GameServerStandIn.kt): one plain game of Mulle for one room, kept in
// memory. Deals from two shuffled decks, checks and applies place, build and capture moves, runs
// the turn timer, counts the rounds by the rules text in the app's ui/RulesScreen.kt, and ends the
// game when every player has dealt once. Card values come from the app's CardValues.
package stubs.gameserver

import com.melvario.mulleonline.canPartitionBuildTarget
import com.melvario.mulleonline.captureGroupValueFor
import com.melvario.mulleonline.handValueFor
import com.melvario.mulleonline.hasLegalCapture
import com.melvario.mulleonline.isLooseMulleCard
import com.melvario.mulleonline.isSpecialHandCard
import com.melvario.mulleonline.model.Build
import com.melvario.mulleonline.model.BuildPackage
import com.melvario.mulleonline.model.Card
import com.melvario.mulleonline.model.GameEvent
import com.melvario.mulleonline.model.GameMode
import com.melvario.mulleonline.model.GameStatus
import com.melvario.mulleonline.model.PersonalizedGameState
import com.melvario.mulleonline.model.PublicPlayer
import com.melvario.mulleonline.model.RoundResult
import com.melvario.mulleonline.model.RoundScore
import com.melvario.mulleonline.model.ServerEnvelope
import com.melvario.mulleonline.model.Team
import com.melvario.mulleonline.tableValueFor
import java.time.Instant
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.serialization.json.JsonObject

class StandInGame(
    private val server: GameServerStandIn,
    private val room: StandInRoom,
    private val random: Random,
    deckSize: Int,
) {
    private val players = room.seats.map { requireNotNull(it) }
    private val count = players.size

    // Eight to the table, then whole deals of eight cards a player.
    private val deckSize = 8 + 8 * count * ((deckSize - 8) / (8 * count)).coerceIn(1, 96 / (8 * count))
    private val hands = players.associateWith { mutableListOf<Card>() }
    private val captured = players.associateWith { mutableListOf<Card>() }
    private val mullePoints = players.associateWith { mutableListOf<Int>() }
    private val tabbes = players.associateWith { intArrayOf(0) }
    private val timeouts = players.associateWith { intArrayOf(0) }
    private val dealerRounds = players.associateWith { intArrayOf(0) }
    private val pile = mutableListOf<Card>()
    private val table = mutableListOf<Card>()
    private val builds = mutableListOf<Build>()
    private val roundEvents = mutableListOf<GameEvent>()
    private val roundHistory = mutableListOf<RoundResult>()
    private val dealersCompleted = mutableListOf<String>()
    private val matchScores = linkedMapOf<String, Int>()
    private var dealerSeat = 0
    private var dealNumber = 0
    private var turnSeat = 0
    private var moveNumber = 0
    private var stateVersion = 0
    private var turnCount = 0
    private var turnId: String? = null
    private var turnStateVersion: Int? = null
    private var turnDeadline: Instant? = null
    private var turnTimer: ScheduledFuture<*>? = null
    private var serial = 0
    var status = GameStatus.IN_PROGRESS
        private set
    private var winnerId: String? = null

    private fun scoreKey(player: Player) = room.teamOf(players.indexOf(player)) ?: player.playerId

    fun begin() {
        players.forEach { matchScores[scoreKey(it)] = 0 }
        startRound()
    }

    private fun startRound() {
        val deck = (1..2).flatMap { deckIndex ->
            SUITS.flatMap { suit ->
                RANKS.map { rank ->
                    Card("$deckIndex-$suit-$rank", suit, rank, deckIndex, 0, 0).let { it.copy(tableValue = tableValueFor(it), handValue = handValueFor(it)) }
                }
            }
        }.shuffled(random).take(deckSize)
        pile.clear(); pile += deck
        table.clear(); builds.clear(); roundEvents.clear()
        players.forEach { captured.getValue(it).clear(); mullePoints.getValue(it).clear(); tabbes.getValue(it)[0] = 0 }
        table += draw(8)
        dealNumber = 0
        deal()
        turnSeat = (dealerSeat + 1) % count
        startTurn()
    }

    private fun draw(cards: Int) = List(cards) { pile.removeAt(0) }

    private fun deal() {
        dealNumber++
        players.forEach { hands.getValue(it) += draw(8) }
    }

    private fun startTurn() {
        val id = "turn-${++turnCount}"
        turnId = id
        turnStateVersion = stateVersion
        turnDeadline = Instant.now().plusMillis(room.turnTimeoutMs)
        turnTimer = server.timer.schedule({ synchronized(server) { if (turnId == id && status == GameStatus.IN_PROGRESS) timeout() } },
            room.turnTimeoutMs, TimeUnit.MILLISECONDS)
    }

    fun cancelTurnTimer() {
        turnTimer?.cancel(false)
        turnTimer = null
    }

    /** The turn ran out: the first card of the hand is placed for the player. */
    private fun timeout() {
        val player = players[turnSeat]
        val card = hands.getValue(player).removeAt(0)
        table += card
        timeouts.getValue(player)[0]++
        finishMove(listOf(event("TIMEOUT", player, turnId = turnId, turnStateVersion = turnStateVersion)), null, null)
    }

    fun move(player: Player, type: String, message: JsonObject) {
        val clientMoveId = message.string("clientMoveId")
        val reason = when (type) { "PLACE_CARD" -> "INVALID_PLACE"; "BUILD" -> "INVALID_BUILD"; else -> "INVALID_CAPTURE" }
        fun reject(text: String, code: String = reason) =
            server.send(player, ServerEnvelope("MOVE_REJECTED", clientMoveId = clientMoveId, reason = code, message = text))
        if (players.indexOf(player) != turnSeat) return reject("Det är inte din tur.")
        if (message.intOrNull("expectedStateVersion") != stateVersion) return reject("Spelläget har ändrats.")
        val hand = hands.getValue(player)
        val card = hand.firstOrNull { it.cardId == message.string("cardId") } ?: return reject("Kortet finns inte på handen.")
        val tableIds = (if (type == "PLAY_CARD") message.stringGroups("selectedTableCardGroups")?.flatten() else message.stringList("selectedTableCardIds")) ?: emptyList()
        val chosenCards = tableIds.map { id -> table.firstOrNull { it.cardId == id } ?: return reject("Kortet ligger inte på bordet.") }
        val chosenBuilds = (message.stringList("selectedBuildIds") ?: emptyList()).map { id ->
            builds.firstOrNull { it.buildId == id } ?: return reject("Bygget finns inte.")
        }
        if (tableIds.toSet().size != tableIds.size) return reject("Ett kort valdes två gånger.")
        val events = when (type) {
            "PLACE_CARD" -> {
                if (hasLegalCapture(hand, table, builds)) return reject("Du måste ta stick om du kan.", "MUST_CAPTURE")
                table += card
                emptyList()
            }
            "BUILD" -> {
                val declared = message.intOrNull("declaredTargetValue") ?: return reject("Byggets värde saknas.")
                val value = tableValueFor(card) + captureGroupValueFor(chosenCards)
                val single = chosenBuilds.singleOrNull()?.takeIf { chosenCards.isEmpty() && !it.isPackaged }
                // A new build, builds packaged together with cards of their value, or one build changed by the card.
                val valid = !isSpecialHandCard(card) && declared in 1..16 && (
                    (chosenBuilds.isEmpty() && chosenCards.isNotEmpty() && (value == declared || canPartitionBuildTarget(card, chosenCards, declared))) ||
                        (chosenBuilds.isNotEmpty() && chosenBuilds.all { it.targetValue == declared } && value == declared) ||
                        (single != null && declared in setOf(single.targetValue + tableValueFor(card), single.targetValue - tableValueFor(card))))
                if (!valid) return reject("Korten blir inte $declared.")
                val cards = listOf(card) + chosenCards + chosenBuilds.flatMap { it.cards }
                val packaging = chosenBuilds.isNotEmpty() && chosenBuilds.all { it.targetValue == declared }
                val packages = if (packaging) chosenBuilds.flatMap { it.packages } + BuildPackage("package-${++serial}", listOf(card) + chosenCards, declared)
                else listOf(BuildPackage("package-${++serial}", cards, declared))
                table -= chosenCards.toSet()
                builds -= chosenBuilds.toSet()
                builds += Build("build-${++serial}", declared, player.playerId, room.teamOf(turnSeat), cards, packages,
                    packages.size > 1 || (chosenBuilds.isEmpty() && value > declared), moveNumber + 1)
                emptyList()
            }
            else -> {
                val groups = message.stringGroups("selectedTableCardGroups")?.map { group -> group.map { id -> chosenCards.first { it.cardId == id } } }
                val target = handValueFor(card)
                val valid = message.string("action") == "CAPTURE" && groups != null && (groups.isNotEmpty() || chosenBuilds.isNotEmpty()) &&
                    !(isSpecialHandCard(card) && groups.isNotEmpty()) &&
                    groups.all { it.isNotEmpty() && captureGroupValueFor(it) == target } && chosenBuilds.all { it.targetValue == target }
                if (!valid) return reject("Korten blir inte $target.")
                table -= chosenCards.toSet()
                builds -= chosenBuilds.toSet()
                captured.getValue(player) += listOf(card) + chosenCards + chosenBuilds.flatMap { it.cards }
                val mulles = groups.filter { it.size == 1 && isLooseMulleCard(card, it.single()) }.map { it.single() }
                mulles.forEach { _ -> mullePoints.getValue(player) += target }
                listOfNotNull(
                    mulles.takeIf { it.isNotEmpty() }?.let {
                        event("MULLE", player, playedCard = card, matchingCards = it, mulleCount = it.size, mullePoints = it.size * target)
                    },
                    if (table.isEmpty() && builds.isEmpty()) event("TABBE", player).also { tabbes.getValue(player)[0]++ } else null,
                )
            }
        }
        hand -= card
        finishMove(events, player, clientMoveId)
    }

    private fun event(
        type: String, player: Player, playedCard: Card? = null, matchingCards: List<Card> = emptyList(), mulleCount: Int = 0,
        mullePoints: Int = 0, turnId: String? = null, turnStateVersion: Int? = null,
    ) = GameEvent(type, "event-${++serial}", null, player.playerId, room.teamOf(players.indexOf(player)), players[dealerSeat].playerId,
        null, playedCard, matchingCards, mulleCount, mullePoints, turnId, turnStateVersion, stateVersion + 1)

    private fun finishMove(moveEvents: List<GameEvent>, mover: Player?, clientMoveId: String?) {
        cancelTurnTimer()
        moveNumber++
        stateVersion++
        val events = moveEvents.toMutableList()
        var result: RoundResult? = null
        if (hands.values.all { it.isEmpty() } && pile.isNotEmpty()) {
            deal()
            // Båt: this deal is the last one of the round.
            if (pile.isEmpty()) events += GameEvent("BOAT", "event-${++serial}", dealerPlayerId = players[dealerSeat].playerId, stateVersion = stateVersion)
        }
        roundEvents += events
        if (hands.values.all { it.isEmpty() }) {
            result = endRound()
        } else {
            turnSeat = (turnSeat + 1) % count
            startTurn()
        }
        mover?.let { server.send(it, ServerEnvelope("MOVE_ACCEPTED", clientMoveId = clientMoveId, moveNumber = moveNumber, stateVersion = stateVersion)) }
        players.forEach { server.send(it, ServerEnvelope("STATE_UPDATE", state = stateFor(it), events = events)) }
        if (result != null) players.forEach { server.send(it, ServerEnvelope("ROUND_ENDED", result = result)) }
        if (status == GameStatus.FINISHED) {
            players.forEach { server.send(it, ServerEnvelope("GAME_ENDED", winnerId = winnerId, finalScore = matchScores.toMap(), rounds = roundHistory.toList())) }
        }
    }

    private fun endRound(): RoundResult {
        val scores = roundScores()
        scores.forEach { (key, score) -> matchScores[key] = matchScores.getValue(key) + score.total }
        val dealer = players[dealerSeat]
        dealersCompleted += dealer.playerId
        dealerRounds.getValue(dealer)[0]++
        val result = RoundResult(roundHistory.size + 1, RULESET_ID, RULESET_VERSION, dealer.playerId, room.teamOf(dealerSeat), dealNumber, scores, matchScores.toMap())
        roundHistory += result
        if (dealersCompleted.size == count) {
            status = GameStatus.FINISHED
            turnId = null
            turnDeadline = null
            val best = matchScores.values.max()
            winnerId = matchScores.filterValues { it == best }.keys.singleOrNull()
            server.roomFinished(room)
        } else {
            dealerSeat = (dealerSeat + 1) % count
            startRound()
        }
        return result
    }

    /** Points by the rules: a spade 1, an ace 1, 2♠ and 10♦ 1 each, a Mulle its hand value, a Tabbe 1. */
    private fun roundScores(): Map<String, RoundScore> = players.groupBy(::scoreKey).mapValues { (_, members) ->
        val cards = members.flatMap { captured.getValue(it) }
        val spades = cards.count { it.suit == "spades" }
        val aces = cards.count { it.rank == "ace" }
        val spades2 = cards.count { it.suit == "spades" && it.rank == "2" }
        val diamonds10 = cards.count { it.suit == "diamonds" && it.rank == "10" }
        val mulles = members.flatMap { mullePoints.getValue(it) }
        val tabbeCount = members.sumOf { tabbes.getValue(it)[0] }
        RoundScore(RULESET_ID, RULESET_VERSION, spades, aces, spades2, diamonds10, spades, aces, spades2 + diamonds10,
            mulles.size, mulles.sum(), tabbeCount, tabbeCount, spades + aces + spades2 + diamonds10 + mulles.sum() + tabbeCount)
    }

    fun stateFor(player: Player) = PersonalizedGameState(
        roomId = room.roomId, rulesetId = RULESET_ID, rulesetVersion = RULESET_VERSION, mode = room.mode,
        players = players.mapIndexed { seat, it ->
            PublicPlayer(it.playerId, it.displayName, seat, room.teamOf(seat), hands.getValue(it).size, room.isConnected(it),
                it.playerId == room.hostPlayerId, timeouts.getValue(it)[0], dealerRounds.getValue(it)[0])
        },
        teams = if (room.mode == GameMode.FOUR_PLAYERS) listOf("team-1", "team-2").map { team ->
            Team(team, players.filterIndexed { seat, _ -> room.teamOf(seat) == team }.map { it.playerId }, matchScores.getValue(team))
        } else emptyList(),
        dealerRoundNumber = dealersCompleted.size + if (status == GameStatus.FINISHED) 0 else 1,
        currentDealerPlayerId = players[dealerSeat].playerId, dealersCompleted = dealersCompleted.toList(), dealNumber = dealNumber,
        ownHand = hands.getValue(player).toList(), currentTurnPlayerId = players[turnSeat].playerId,
        tableCards = table.toList(), builds = builds.toList(), drawPileCount = pile.size, moveNumber = moveNumber,
        stateVersion = stateVersion, roundEvents = roundEvents.toList(), currentRoundScores = roundScores(),
        matchScores = matchScores.toMap(), roundHistory = roundHistory.toList(), status = status, winnerId = winnerId,
        turnId = turnId, turnStateVersion = turnStateVersion, turnDeadline = turnDeadline?.toString(),
    )

    private companion object {
        val SUITS = listOf("hearts", "spades", "diamonds", "clubs")
        val RANKS = listOf("ace") + (2..10).map { it.toString() } + listOf("jack", "queen", "king")
    }
}
