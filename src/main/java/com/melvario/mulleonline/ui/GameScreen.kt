/*
 * Draws the game table, the scoreboard and the game-over screens from a MulleUiState or a
 * PersonalizedGameState snapshot. None of these screens keeps its own copy of the game or of the
 * selections. Selected hand, table and build ids come in through the state, and every tap only
 * passes an id or an action to a callback, so the caller has to update the state before any
 * highlight or button change appears. TurnTimer polls the turn deadline by itself. scoreName turns
 * player or team ids into labels, and the score strip, the scoreboard and the game-over screen all
 * use it.
 */
package com.melvario.mulleonline.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.melvario.mulleonline.FeatureFlags
import com.melvario.mulleonline.MulleUiState
import com.melvario.mulleonline.handValueFor
import com.melvario.mulleonline.model.Build
import com.melvario.mulleonline.model.Card
import com.melvario.mulleonline.model.GameMode
import com.melvario.mulleonline.model.PersonalizedGameState
import com.melvario.mulleonline.model.PublicPlayer
import com.melvario.mulleonline.model.RoundResult
import com.melvario.mulleonline.tableValueFor

import kotlinx.coroutines.delay

/**
 * Draws one game table: a header with turn, dealer and pile info, then players, scores, table
 * cards, builds, the sorted hand and the action buttons. Each button is enabled by comparing the
 * current turn with the own player id and by checking the selection sets in state.
 */
@Composable
fun GameTableScreen(
    state: MulleUiState,
    onSelectHand: (String) -> Unit,
    onToggleTable: (String) -> Unit,
    onToggleBuild: (String) -> Unit,
    onCapture: () -> Unit,
    onBuild: () -> Unit,
    onPlace: () -> Unit,
    onCancel: () -> Unit,
    onScoreboard: () -> Unit
) {
    // Draws nothing at all while state has no game, so callers can show this screen before the
    // first snapshot arrives.
    val game = state.game ?: return
    val ownPlayerId = state.profile?.playerId
    // When there is no profile, ownPlayerId is null, and the comparison is true only if the turn
    // id is null as well.
    val isOwnTurn = game.currentTurnPlayerId == ownPlayerId
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text(
                    text = if (isOwnTurn) "Din tur" else "Motståndarens tur",
                    style = MaterialTheme.typography.titleLarge,
                    color = if (isOwnTurn) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold
                )
                // If no player matches currentDealerPlayerId, the dealer label shows no name
                // instead of failing.
                Text("Givarvarv ${game.dealerRoundNumber} · Givare ${game.players.firstOrNull { it.playerId == game.currentDealerPlayerId }?.displayName ?: ""}")
                Text("Giv ${game.dealNumber} · Kort kvar ${game.drawPileCount}")
            }
            // The timer is keyed on turnId and deadline, so a new turn or deadline resets its
            // countdown.
            TurnTimer(game.turnId, game.turnDeadline)
        }
        PlayerStrip(game, ownPlayerId)
        ScoreStrip(game)
        Text("Bordet", style = MaterialTheme.typography.titleMedium)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            game.tableCards.forEach { card ->
                val selected = card.cardId in state.selectedTableCardIds
                PlayingCardView(card, selected) { onToggleTable(card.cardId) }
            }
            // The empty-table text needs both lists to be empty, because a table with only builds
            // still shows the builds row below.
            if (game.tableCards.isEmpty() && game.builds.isEmpty())
                Text("Bordet är tomt", modifier = Modifier.padding(24.dp))
        }
        if (game.builds.isNotEmpty()) {
            Text("Byggen", style = MaterialTheme.typography.titleMedium)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                game.builds.forEach {
                    // Builds are multi-select as well and use their own id set, separate from
                    // table cards.
                    val selected = it.buildId in state.selectedBuildIds
                    BuildView(it, selected) { onToggleBuild(it.buildId) }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Text("Din hand", style = MaterialTheme.typography.titleMedium)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Hand is ordered by value, then suit, then deck index.
            game.ownHand.sortedWith(
                compareBy({ handValueFor(it) }, { suitOrder(it.suit) }, { it.deckIndex })
            ).forEach {
                // The hand allows a single selection only, since it is compared with one
                // selectedHandCardId rather than a set.
                val selected = it.cardId == state.selectedHandCardId
                PlayingCardView(it, selected) { onSelectHand(it.cardId) }
            }
        }
        // The prompt changes as soon as a hand card is chosen, whether or not it is this player's
        // turn.
        Text(if (state.selectedHandCardId == null) "Välj kort" else "Bekräfta", style = MaterialTheme.typography.titleMedium)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Capture and place need only the own turn and a chosen hand card. Which table cards
            // or builds are taken is left to onCapture.
            Button(onClick = onCapture, modifier = Modifier.weight(1f), enabled = isOwnTurn && state.selectedHandCardId != null) { Text("Ta") }
            // Building also needs at least one table card or build selected. For example, a hand
            // card with nothing on the table selected keeps this button disabled while Ta and Lägg
            // are enabled.
            Button(onClick = onBuild, modifier = Modifier.weight(1f), enabled = isOwnTurn && state.selectedHandCardId != null && (state.selectedTableCardIds.isNotEmpty() || state.selectedBuildIds.isNotEmpty())) { Text("Bygg") }
            Button(onClick = onPlace, modifier = Modifier.weight(1f), enabled = isOwnTurn && state.selectedHandCardId != null) { Text("Lägg") }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Cancel and the scoreboard stay enabled on any turn.
            OutlinedButton(onClick = onCancel, modifier = Modifier.weight(1f)) { Text("Avbryt") }
            OutlinedButton(onClick = onScoreboard, modifier = Modifier.weight(1f)) { Text("Poäng") }
        }
        if (FeatureFlags.current.chat) {
            OutlinedButton(onClick = { }, modifier = Modifier.fillMaxWidth(), enabled = false) { Text("Chatt") }
        }
    }
}

/**
 * Lists players in seat order, not list order, and shades the player whose turn it is.
 */
@Composable
private fun PlayerStrip(game: PersonalizedGameState, ownPlayerId: String?) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        game.players.sortedBy { it.seatIndex }.forEach { player ->
            val active = player.playerId == game.currentTurnPlayerId
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                color = if (active) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.surface
            ) {
                Row(modifier = Modifier.padding(10.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    val name = buildString {
                        // The own player is shown as "Du" instead of their display name.
                        append(if (player.playerId == ownPlayerId) "Du" else player.displayName)
                        if (game.mode == GameMode.FOUR_PLAYERS)
                            // Team labels appear only in four-player mode, and any teamId other
                            // than "team-1" is labelled Lag 2.
                            append(if (player.teamId == "team-1") " · Lag 1" else " · Lag 2")
                        if (!player.connected)
                            append(" · frånkopplad")
                    }
                    Text(name, fontWeight = if (active) FontWeight.Bold else FontWeight.Normal)
                    Text("${player.handCount} kort")
                }
            }
        }
    }
}

/**
 * Draws one card at a fixed 70×100 dp size. A selected card gets a 4 dp primary-coloured border
 * and an unselected one a 1 dp dark border.
 */
@Composable
private fun PlayingCardView(card: Card, selected: Boolean, onClick: () -> Unit) {
    // Hearts and diamonds are drawn in red, and every other suit string in dark ink.
    val red = card.suit == "hearts" || card.suit == "diamonds"
    Card(
        modifier = Modifier
            .size(width = 70.dp, height = 100.dp)
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFF6F1E5)),
        border = if (selected) BorderStroke(4.dp, MaterialTheme.colorScheme.primary) else BorderStroke(
            1.dp,
            Color(0xFF342E28)
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(6.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(rankLabel(card.rank), color = if (red) Color(0xFFB3261E) else Color(0xFF16120F), fontWeight = FontWeight.Black)
            Text(suitLabel(card.suit), color = if (red) Color(0xFFB3261E) else Color(0xFF16120F), style = MaterialTheme.typography.headlineMedium)
            // deckIndex is printed on the card because it is also the last key of the hand sort,
            // so two cards of equal value and suit are told apart by it.
            Text("lek ${card.deckIndex}", color = Color(0xFF51483F), style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Draws a build with its target value. A packaged build shows its number of packages, and any
 * other build shows the table values of its cards joined with " + ". For example, cards worth 3
 * and 4 under target 7 show "3 + 4".
 */
@Composable
private fun BuildView(build: Build, selected: Boolean, onClick: () -> Unit) {
    Card(
        modifier = Modifier
            .size(width = 116.dp, height = 100.dp)
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(8.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("BYGGE", fontWeight = FontWeight.Bold)
            Text(build.targetValue.toString(), style = MaterialTheme.typography.headlineMedium)
            val content =
                if (build.isPackaged)
                    "${build.packages.size} paket"
                else
                    build.cards.joinToString(" + ") { tableValueFor(it).toString() }
            Text(content)
        }
    }
}

/**
 * Counts down to the turn deadline. remember and LaunchedEffect share the same keys, so a new turn
 * resets the stored seconds and cancels the old polling loop before a new one starts.
 */
@Composable
private fun TurnTimer(turnId: String?, deadline: String?) {
    var seconds by remember(turnId, deadline) {
        mutableIntStateOf(
            secondsUntil(
                deadline
            )
        )
    }
    // Refreshes the countdown until the deadline passes.
    LaunchedEffect(turnId, deadline) {
        // The value is computed again when the effect starts, because time has passed since
        // remember produced its first value.
        seconds = secondsUntil(deadline)
        // Polls every 250 ms and stops once seconds reaches zero or below, or at once when there
        // is no deadline.
        while (deadline != null && seconds > 0) {
            delay(250)
            seconds = secondsUntil(deadline)
        }
    }
    Surface(
        shape = MaterialTheme.shapes.large,
        color = if (seconds <= 5) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.surfaceVariant
    ) {
        Text(
            "Tid kvar\n${formatTurnTime(seconds)}",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Maps face cards and ace to short labels. Any other rank string, such as a number, is shown
 * unchanged.
 */
private fun rankLabel(rank: String): String = when (rank) {
    "ace" -> "A"; "jack" -> "Kn"; "queen" -> "D"; "king" -> "K"; else -> rank
}

/**
 * Any suit not listed, including unknown strings, falls through to the clubs symbol.
 */
private fun suitLabel(suit: String): String = when (suit) {
    "hearts" -> "♥"; "spades" -> "♠"; "diamonds" -> "♦"; else -> "♣"
}

/**
 * This is the second sort key of the hand. Clubs and any unrecognised suit share the last place,
 * 3.
 */
private fun suitOrder(suit: String): Int = when (suit) {
    "spades" -> 0; "hearts" -> 1; "diamonds" -> 2; else -> 3
}

/**
 * Both arguments may be null. Without a game the totals are skipped and scoreName shows raw ids,
 * and without a last round only the totals and back button appear.
 */
@Composable
fun ScoreboardScreen(game: PersonalizedGameState?, lastRound: RoundResult?, onBack: () -> Unit) = ScreenColumn("Poäng") {
    Text("Totalpoäng", style = MaterialTheme.typography.titleLarge)
    game?.matchScores?.forEach { (id, score) ->
        Text("${scoreName(id, game)}: $score", style = MaterialTheme.typography.headlineSmall)
    }
    if (lastRound != null) {
        Text("Giv ${lastRound.roundNumber} slut · givare ${scoreName(lastRound.dealerPlayerId, game)}", style = MaterialTheme.typography.titleLarge)
        // Each round entry gives the total first, followed by its parts in a fixed order.
        lastRound.scores.forEach { (id, score) ->
            Text("${scoreName(id, game)} · ${score.total} poäng\nSpader ${score.spadesPoints}, ess ${score.acePoints}, specialkort ${score.specialCardPoints}, Mulle ${score.mullePoints}, Tabbe ${score.tabbePoints}")
        }
    }
    BackButton(onBack)
}

/**
 * Shows the match result. ownWon compares winnerId with both the player id and the player's
 * teamId, so one check covers solo and team wins.
 */
@Composable
fun GameOverScreen(
    state: MulleUiState,
    onScoreboard: () -> Unit,
    onRematch: () -> Unit,
    onLeave: () -> Unit
) {
    val game = state.game
    val ownPlayerId = state.profile?.playerId
    val ownTeam = game?.players?.firstOrNull { it.playerId == ownPlayerId }?.teamId
    val ownWon = game?.winnerId == ownPlayerId || game?.winnerId == ownTeam
    ScreenColumn("Spelet slut") {
        Text(
            if (game?.winnerId == null) "Oavgjort" else if (ownWon) "Du vann" else "Du förlorade",
            style = MaterialTheme.typography.displaySmall,
            color = if (ownWon) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
            fontWeight = FontWeight.Black
        )
        game?.matchScores?.forEach { (id, score) -> Text("${scoreName(id, game)}: $score") }
        Button(onClick = onScoreboard, modifier = Modifier.fillMaxWidth()) { Text("Visa poäng") }
        // Only the room host is offered the rematch button, and everyone can leave.
        if (state.room?.hostPlayerId == ownPlayerId)
            Button(onClick = onRematch, modifier = Modifier.fillMaxWidth()) { Text("Skapa om samma spelgrupp") }
        OutlinedButton(onClick = onLeave, modifier = Modifier.fillMaxWidth()) { Text("Lämna") }
    }
}

/**
 * Shows this deal's running totals above the match totals. Both maps use the same id keys that
 * scoreName resolves.
 */
@Composable
private fun ScoreStrip(game: PersonalizedGameState) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Poäng denna giv", style = MaterialTheme.typography.titleMedium)
        game.currentRoundScores.forEach { (id, score) ->
            Text("${scoreName(id, game)}: ${score.total}")
        }
        Text("Totalpoäng", style = MaterialTheme.typography.titleMedium)
        game.matchScores.forEach { (id, score) ->
            Text("${scoreName(id, game)}: $score")
        }
    }
}

/**
 * The two fixed team ids get Lag labels. Any other id is looked up as a player, and if there is no
 * game or no match it is shown as the raw id.
 */
private fun scoreName(id: String, game: PersonalizedGameState?): String =
    when (id) {
        "team-1" -> "Lag 1"
        "team-2" -> "Lag 2"
        else -> game?.players?.firstOrNull { it.playerId == id }?.displayName ?: id
    }
