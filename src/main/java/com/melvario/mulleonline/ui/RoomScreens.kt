/*
 * Draws the room screens: the list of open rooms, join by code, create a room and the lobby. Each
 * screen is a stateless ScreenColumn that turns taps into callbacks given by the caller.
 * JoinRoomScreen and CreateRoomScreen keep their own input in remembered state, which lasts only
 * while the screen is composed, and hand it over only when a button is tapped. The labels for mode
 * and turn time are shared by the room list, the create form and the lobby. Each of those labels
 * sends whole seconds through formatTurnTime.
 */
package com.melvario.mulleonline.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melvario.mulleonline.model.GameMode
import com.melvario.mulleonline.model.OpenRoom
import com.melvario.mulleonline.model.Room
import com.melvario.mulleonline.model.RoomVisibility

/**
 * These are the turn times that can be picked when creating a room, in milliseconds and in button
 * order. The default of 120_000 in CreateRoomScreen is one of them, so one button starts out
 * selected.
 */
private val TURN_TIME_CHOICES_MS = listOf(30_000L, 60_000L, 120_000L, 300_000L)

/**
 * Every mode other than TWO_PLAYERS gets the team label, so a new GameMode entry would also show
 * as the four-player team mode until this is changed.
 */
private fun modeLabel(mode: GameMode): String = if (mode == GameMode.TWO_PLAYERS) "2 spelare" else "4 spelare i lag"

/**
 * The integer division truncates to whole seconds before formatTurnTime runs. For example, 90_500
 * ms becomes 90 and 999 ms becomes 0.
 */
private fun turnTimeLabel(turnTimeoutMs: Long): String = "${formatTurnTime((turnTimeoutMs / 1000).toInt())} per drag"

/**
 * The loading text takes precedence over the empty text, and the two never show together. The rows
 * are drawn whatever isLoading is, so a list that is already shown stays visible while a refresh
 * runs.
 */
@Composable
fun OpenRoomsScreen(
    rooms: List<OpenRoom>,
    isLoading: Boolean,
    onJoin: (String) -> Unit,
    onRefresh: () -> Unit,
    onBack: () -> Unit
) = ScreenColumn("Öppna rum") {
    if (isLoading) Text("Hämtar rum…")
    else if (rooms.isEmpty()) Text("Inga öppna rum just nu.")
    rooms.forEach { room ->
        Surface(modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceVariant) {
            Row(modifier = Modifier.padding(10.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // The weight gives the text column all the width the row has left, so the join
                // button keeps its natural size and sits at the end.
                Column(modifier = Modifier.weight(1f)) {
                    Text(room.hostDisplayName, fontWeight = FontWeight.Bold)
                    Text("${modeLabel(room.mode)} · ${room.playerCount}/${room.maxPlayers} · ${turnTimeLabel(room.turnTimeoutMs)}")
                }
                // The callback gets only the roomId of the row tapped, so the caller must look
                // anything else up itself.
                Button(onClick = { onJoin(room.roomId) }) { Text("Gå med") }
            }
        }
    }
    // The refresh button only calls onRefresh. The caller must pass new rooms and isLoading back
    // in for anything to change on screen.
    OutlinedButton(onClick = onRefresh, modifier = Modifier.fillMaxWidth()) { Text("Uppdatera") }
    BackButton(onBack)
}

@Composable
fun JoinRoomScreen(onJoin: (String) -> Unit, onBack: () -> Unit) = ScreenColumn("Gå med i rum") {
    // The typed code is kept only while this screen stays composed, so leaving the screen and
    // coming back starts it empty.
    var code by remember { mutableStateOf("") }
    OutlinedTextField(value = code, onValueChange = { code = it }, label = { Text("Rumskod") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    // The code goes to onJoin exactly as typed, untrimmed, including when it is empty.
    Button(onClick = { onJoin(code) }, modifier = Modifier.fillMaxWidth()) { Text("Gå med") }
    BackButton(onBack)
}

@Composable
fun CreateRoomScreen(onCreate: (GameMode, RoomVisibility, Long) -> Unit, onBack: () -> Unit) = ScreenColumn("Skapa rum") {
    // The defaults are two players, a private room and 120 s per turn. Nothing is sent until Skapa
    // is tapped, and then all three values go to onCreate at once.
    var mode by remember { mutableStateOf(GameMode.TWO_PLAYERS) }
    var visibility by remember { mutableStateOf(RoomVisibility.PRIVATE) }
    var turnTimeoutMs by remember { mutableLongStateOf(120_000L) }
    Text("Spelare", style = MaterialTheme.typography.titleMedium)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // There is one button per GameMode entry, in declaration order, and the buttons share the
        // row evenly through the weight.
        GameMode.entries.forEach { ChoiceButton(modeLabel(it), mode == it, Modifier.weight(1f)) { mode = it } }
    }
    Text("Synlighet", style = MaterialTheme.typography.titleMedium)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ChoiceButton("Privat", visibility == RoomVisibility.PRIVATE, Modifier.weight(1f)) { visibility = RoomVisibility.PRIVATE }
        ChoiceButton("Offentligt", visibility == RoomVisibility.PUBLIC, Modifier.weight(1f)) { visibility = RoomVisibility.PUBLIC }
    }
    Text("Tid per drag", style = MaterialTheme.typography.titleMedium)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each choice is labelled in whole seconds. The selection compares exact milliseconds, so
        // the default of 120_000 marks the third button.
        TURN_TIME_CHOICES_MS.forEach { ChoiceButton(formatTurnTime((it / 1000).toInt()), turnTimeoutMs == it, Modifier.weight(1f)) { turnTimeoutMs = it } }
    }
    Button(onClick = { onCreate(mode, visibility, turnTimeoutMs) }, modifier = Modifier.fillMaxWidth()) { Text("Skapa") }
    BackButton(onBack)
}

@Composable
fun LobbyScreen(room: Room?, myPlayerId: String?, onStart: () -> Unit, onLeave: () -> Unit) = ScreenColumn("Lobby") {
    if (room != null) {
        Text("Rumskod ${room.roomId}", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text("${modeLabel(room.mode)} · ${if (room.visibility == RoomVisibility.PUBLIC) "offentligt" else "privat"} · ${turnTimeLabel(room.turnTimeoutMs)}")
        // The seat number is shown one-based, so seatIndex 0 reads "1.". The suffixes for you,
        // host and disconnected are added in that fixed order.
        room.players.sortedWith(SeatIndexComparator()).forEach { player ->
            val name = buildString {
                append("${player.seatIndex + 1}. ${player.displayName}")
                if (player.playerId == myPlayerId) append(" (du)")
                if (player.isHost) append(" · värd")
                if (!player.connected) append(" · frånkopplad")
            }
            Text(name)
        }
        // Only the host may start the game.
        if (room.hostPlayerId == myPlayerId) Button(onClick = onStart, modifier = Modifier.fillMaxWidth()) { Text("Starta spelet") }
    }
    // The leave button is always drawn, whether or not room is present.
    OutlinedButton(onClick = onLeave, modifier = Modifier.fillMaxWidth()) { Text("Lämna rummet") }
}
