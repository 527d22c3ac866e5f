// Game-server stand-in: the game's real server is not part of this project. This is a plain
// in-memory WebSocket server on 127.0.0.1 (OkHttp's MockWebServer does the socket work, every
// request upgraded to a WebSocket) that speaks the messages the app sends and handles
// (network/ClientMessages, MulleWebSocketClient, MainViewModel.handleServerMessage), so the app's
// own code can run every job against it. Sign-in is checked against the ID tokens of the Firebase
// sign-in stand-in (stubs/firebase). Run alone: see README.
package stubs.gameserver

import com.google.firebase.auth.FirebaseUser
import com.melvario.mulleonline.model.GameMode
import com.melvario.mulleonline.model.GameStatus
import com.melvario.mulleonline.model.OpenRoom
import com.melvario.mulleonline.model.Room
import com.melvario.mulleonline.model.RoomPlayer
import com.melvario.mulleonline.model.RoomStatus
import com.melvario.mulleonline.model.RoomVisibility
import com.melvario.mulleonline.model.ServerEnvelope
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Instant
import java.util.concurrent.Executors
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class Player(val playerId: String, val firebaseUid: String, val displayName: String) {
    var connection: WebSocket? = null
}

class StandInRoom(
    val roomId: String,
    val mode: GameMode,
    val visibility: RoomVisibility,
    val turnTimeoutMs: Long,
    val createdAt: String,
) {
    val maxPlayers = if (mode == GameMode.TWO_PLAYERS) 2 else 4
    val seats = arrayOfNulls<Player>(maxPlayers)
    var hostPlayerId = ""
    var status = RoomStatus.LOBBY
    var updatedAt = createdAt
    var game: StandInGame? = null
    val members get() = seats.filterNotNull()

    fun seatOf(player: Player) = seats.indexOf(player)
    fun teamOf(seat: Int): String? = if (mode == GameMode.FOUR_PLAYERS) "team-${seat % 2 + 1}" else null
    fun isConnected(player: Player) = player.connection != null

    fun toRoom() = Room(
        roomId = roomId, mode = mode, isPrivate = visibility == RoomVisibility.PRIVATE, visibility = visibility,
        turnTimeoutMs = turnTimeoutMs, rulesetId = RULESET_ID, rulesetVersion = RULESET_VERSION,
        players = seats.mapIndexedNotNull { seat, p ->
            p?.let { RoomPlayer(it.playerId, it.firebaseUid, it.displayName, seat, teamOf(seat), isConnected(it), it.playerId == hostPlayerId) }
        },
        status = status, hostPlayerId = hostPlayerId, createdAt = createdAt, updatedAt = updatedAt,
    )
}

const val RULESET_ID = "STANDARD_MULLE_V1"
const val RULESET_VERSION = 1

/**
 * [seed] shuffles every deal, so a run can be repeated; [deckSize] (at most 104) shortens games;
 * [turnTimeoutRangeMs] is the turn time a room may ask for.
 */
class GameServerStandIn(
    private val port: Int = 0,
    val seed: Long = System.nanoTime(),
    val deckSize: Int = 104,
    private val turnTimeoutRangeMs: LongRange = 15_000L..600_000L,
) {
    private val json = Json { encodeDefaults = true; explicitNulls = false; ignoreUnknownKeys = true }
    private val random = Random(seed)
    private val players = mutableMapOf<String, Player>()
    private val rooms = linkedMapOf<String, StandInRoom>()
    private val sessions = mutableMapOf<WebSocket, Player>()
    internal val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "stand-in-turn-timer").apply { isDaemon = true } }
    private val open = mutableSetOf<WebSocket>()

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@GameServerStandIn) { open += webSocket; Unit }
        override fun onMessage(webSocket: WebSocket, text: String) = handle(webSocket, text)
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
            closed(webSocket)
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = closed(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = closed(webSocket)
    }

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(listener)
        }
    }

    /** Starts listening and returns the ws:// address. */
    fun start(): String {
        // An explicit port makes MockWebServer reuse the address, so a restart can bind it again.
        server.start(InetAddress.getByName("127.0.0.1"), if (port != 0) port else ServerSocket(0).use { it.localPort })
        return "ws://127.0.0.1:${server.port}"
    }

    fun stop() {
        timer.shutdownNow()
        // MockWebServer leaves upgraded sockets open; the clients are told the server is going.
        synchronized(this) { open.toList() }.forEach { it.close(1001, "stand-in stopped") }
        server.shutdown()
    }

    /** Closes one player's socket from the server side, as a dropped connection would. */
    @Synchronized
    fun dropConnection(playerId: String) {
        players.values.firstOrNull { it.playerId == playerId }?.connection?.close(1001, "dropped by the stand-in")
    }

    @Synchronized
    private fun handle(conn: WebSocket, text: String) {
        val message = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
            ?: return send(conn, ServerEnvelope("ERROR", code = "INVALID_MESSAGE", message = "Meddelandet kunde inte läsas."))
        val type = message.string("type")
        if (type == "AUTHENTICATE" || type == "RECONNECT") return authenticate(conn, message, type)
        val player = sessions[conn] ?: return send(conn, ServerEnvelope("ERROR", code = "NOT_AUTHENTICATED", message = "Logga in först."))
        when (type) {
            "CREATE_ROOM" -> createRoom(player, message)
            "LIST_OPEN_ROOMS" -> send(conn, ServerEnvelope("OPEN_ROOMS", rooms = openRooms()))
            "JOIN_ROOM" -> joinRoom(player, message.string("roomId").orEmpty())
            "LEAVE_ROOM" -> roomOf(player)?.let { leaveRoom(player, it) }
            "START_GAME" -> startGame(player)
            "REQUEST_STATE" -> roomOf(player)?.let { room ->
                room.game?.let { send(conn, ServerEnvelope("STATE_UPDATE", state = it.stateFor(player))) }
                    ?: send(conn, ServerEnvelope("ROOM_UPDATED", room = room.toRoom()))
            }
            "PLACE_CARD", "BUILD", "PLAY_CARD" -> {
                val game = roomOf(player)?.game?.takeIf { it.status == GameStatus.IN_PROGRESS }
                    ?: return send(conn, ServerEnvelope("ERROR", code = "NO_GAME", message = "Inget spel pågår."))
                game.move(player, type, message)
            }
            else -> send(conn, ServerEnvelope("ERROR", code = "UNKNOWN_MESSAGE", message = "Okänt meddelande: $type"))
        }
    }

    private fun authenticate(conn: WebSocket, message: JsonObject, type: String?) {
        // The uid is read from the token text itself: it is what follows
        // FirebaseUser.TOKEN_PREFIX, up to the first ':'. A missing token, a token without the
        // prefix or a blank uid gets AUTH_FAILED. Firebase ID tokens are signed JWTs, and a server
        // reads the uid from one only after verifying it with Firebase.
        val uid = message.string("firebaseIdToken")?.takeIf { it.startsWith(FirebaseUser.TOKEN_PREFIX) }
            ?.removePrefix(FirebaseUser.TOKEN_PREFIX)?.substringBefore(':')?.takeIf { it.isNotBlank() }
            ?: return send(conn, ServerEnvelope("AUTH_FAILED", message = "Inloggningen kunde inte verifieras."))
        val player = players.getOrPut(uid) { (players.size + 1).let { Player("player-$it", uid, "Spelare $it") } }
        val room = if (type == "RECONNECT") {
            rooms[message.string("roomId")]?.takeIf { player in it.members }
                ?: return send(conn, ServerEnvelope("AUTH_FAILED", message = "Rummet finns inte längre."))
        } else null
        player.connection?.takeIf { it != conn }?.let { sessions.remove(it) }
        player.connection = conn
        sessions[conn] = player
        send(conn, ServerEnvelope("AUTHENTICATED", playerId = player.playerId, firebaseUid = uid, displayName = player.displayName))
        if (room != null) {
            publishRoom(room)
            room.members.filter { it != player }.forEach { send(it, ServerEnvelope("PLAYER_RECONNECTED", playerId = player.playerId)) }
        }
    }

    private fun closed(conn: WebSocket) = synchronized(this) {
        open -= conn
        val player = sessions.remove(conn) ?: return@synchronized
        if (player.connection != conn) return@synchronized
        player.connection = null
        // The player keeps the seat; the others are told.
        val room = roomOf(player) ?: return@synchronized
        publishRoom(room)
        room.members.filter { it != player }.forEach { send(it, ServerEnvelope("PLAYER_DISCONNECTED", playerId = player.playerId)) }
    }

    private fun createRoom(player: Player, message: JsonObject) {
        val mode = runCatching { GameMode.valueOf(message.string("mode").orEmpty()) }.getOrNull()
            ?: return error(player, "INVALID_MODE", "Okänt spelläge.")
        val visibility = runCatching { RoomVisibility.valueOf(message.string("visibility") ?: "PRIVATE") }.getOrNull()
        val turnTimeoutMs = runCatching { message["turnTimeoutMs"]!!.jsonPrimitive.long }.getOrNull()
        if (visibility == null || turnTimeoutMs == null || turnTimeoutMs !in turnTimeoutRangeMs) {
            return error(player, "INVALID_ROOM_REQUEST", "Ogiltiga rumsinställningar.")
        }
        roomOf(player)?.let { leaveRoom(player, it) }
        var code: String
        do code = (1..5).map { ROOM_CODE_LETTERS[random.nextInt(ROOM_CODE_LETTERS.length)] }.joinToString("") while (code in rooms)
        val room = StandInRoom(code, mode, visibility, turnTimeoutMs, Instant.now().toString())
        room.seats[0] = player
        room.hostPlayerId = player.playerId
        rooms[code] = room
        send(player, ServerEnvelope("ROOM_CREATED", room = room.toRoom()))
    }

    private fun openRooms() = rooms.values
        .filter { it.visibility == RoomVisibility.PUBLIC && it.status == RoomStatus.LOBBY && it.members.size < it.maxPlayers }
        .map { room ->
            OpenRoom(room.roomId, room.mode, room.members.first { it.playerId == room.hostPlayerId }.displayName,
                room.members.size, room.maxPlayers, room.turnTimeoutMs, room.createdAt)
        }

    private fun joinRoom(player: Player, roomId: String) {
        val room = rooms[roomId]?.takeIf { it.status == RoomStatus.LOBBY }
            ?: return error(player, "ROOM_NOT_JOINABLE", "Rummet finns inte eller har redan börjat.")
        if (player in room.members) return publishRoom(room)
        val seat = room.seats.indexOfFirst { it == null }
        if (seat < 0) return error(player, "ROOM_FULL", "Rummet är fullt.")
        roomOf(player)?.let { leaveRoom(player, it) }
        room.seats[seat] = player
        room.updatedAt = Instant.now().toString()
        publishRoom(room)
    }

    private fun leaveRoom(player: Player, room: StandInRoom) {
        room.seats[room.seatOf(player)] = null
        // A game cannot go on without the player: the others are back in the lobby.
        room.game?.cancelTurnTimer()
        room.game = null
        room.status = RoomStatus.LOBBY
        room.updatedAt = Instant.now().toString()
        val left = room.members
        if (left.isEmpty()) {
            rooms.remove(room.roomId)
            return
        }
        if (room.hostPlayerId == player.playerId) room.hostPlayerId = left.first().playerId
        publishRoom(room)
    }

    private fun startGame(player: Player) {
        val room = roomOf(player) ?: return error(player, "ROOM_NOT_JOINABLE", "Du är inte i något rum.")
        when {
            room.hostPlayerId != player.playerId -> error(player, "NOT_HOST", "Bara värden kan starta spelet.")
            room.status == RoomStatus.IN_PROGRESS -> error(player, "GAME_IN_PROGRESS", "Spelet är redan igång.")
            room.members.size < room.maxPlayers -> error(player, "INVALID_PLAYER_COUNT", "Alla platser är inte tagna.")
            else -> {
                room.status = RoomStatus.IN_PROGRESS
                val game = StandInGame(this, room, Random(random.nextLong()), deckSize)
                room.game = game
                game.begin()
                room.members.forEach { send(it, ServerEnvelope("GAME_STARTED", state = game.stateFor(it))) }
            }
        }
    }

    /** The room as its members see it now: the lobby, or their game state. */
    private fun publishRoom(room: StandInRoom) {
        val game = room.game
        room.members.forEach {
            send(it, if (game == null) ServerEnvelope("ROOM_UPDATED", room = room.toRoom()) else ServerEnvelope("STATE_UPDATE", state = game.stateFor(it)))
        }
    }

    internal fun roomFinished(room: StandInRoom) {
        room.status = RoomStatus.FINISHED
    }

    private fun roomOf(player: Player) = rooms.values.firstOrNull { player in it.members }

    private fun error(player: Player, code: String, message: String) = send(player, ServerEnvelope("ERROR", code = code, message = message))

    internal fun send(player: Player, envelope: ServerEnvelope) {
        player.connection?.let { send(it, envelope) }
    }

    private fun send(conn: WebSocket, envelope: ServerEnvelope) {
        if (conn in open) conn.send(json.encodeToString(ServerEnvelope.serializer(), envelope))
    }

    private companion object {
        const val ROOM_CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }
}

/** Runs the stand-in alone: arguments port (0 = free), seed, deck size. */
fun main(args: Array<String>) {
    val server = GameServerStandIn(
        port = args.getOrNull(0)?.toInt() ?: 8080,
        seed = args.getOrNull(1)?.toLong() ?: System.nanoTime(),
        deckSize = args.getOrNull(2)?.toInt() ?: 104,
    )
    println("Game-server stand-in listening on ${server.start()}")
    Thread.currentThread().join()
}

internal fun JsonObject.string(key: String) = runCatching { get(key)?.jsonPrimitive?.content }.getOrNull()

internal fun JsonObject.intOrNull(key: String) = runCatching { get(key)!!.jsonPrimitive.int }.getOrNull()

internal fun JsonObject.stringList(key: String) = runCatching { get(key)!!.jsonArray.map { it.jsonPrimitive.content } }.getOrNull()

internal fun JsonObject.stringGroups(key: String) =
    runCatching { get(key)!!.jsonArray.map { group -> group.jsonArray.map { it.jsonPrimitive.content } } }.getOrNull()
