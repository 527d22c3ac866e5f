/*
 * Builds the JSON text of each request the client sends to the game server. Every function fills a
 * kotlinx.serialization JSON object whose "type" field names the request and returns it as a
 * string. The object holds no state, so calls can come in any order and the caller must send the
 * result itself.
 */
package com.melvario.mulleonline.network

import com.melvario.mulleonline.model.GameMode
import com.melvario.mulleonline.model.RoomVisibility
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

object ClientMessages {

	/**
	 * The defaults make a private room with a 120 000 ms turn limit. The ruleset ID is always the
	 * fixed value, and both enums go out as their constant names.
	 */
	fun createRoom(
		mode: GameMode,
		visibility: RoomVisibility = RoomVisibility.PRIVATE,
		turnTimeoutMs: Long = 120_000
	): String =
		buildJsonObject {
			put("type", "CREATE_ROOM")
			put("mode", mode.name)
			put("rulesetId", "STANDARD_MULLE_V1")
			put("visibility", visibility.name)
			put("turnTimeoutMs", turnTimeoutMs)
		}.toString()

	fun listOpenRooms(): String =
		buildJsonObject {
			put("type", "LIST_OPEN_ROOMS")
		}.toString()

	fun joinRoom(roomId: String): String =
		buildJsonObject {
			put("type", "JOIN_ROOM")
			// Only joinRoom uppercases the room code, so a code typed in lowercase is sent as
			// "ABC12"; the other calls send roomId unchanged.
			put("roomId", roomId.uppercase())
		}.toString()

	fun leaveRoom(roomId: String): String =
		buildJsonObject {
			put("type", "LEAVE_ROOM")
			put("roomId", roomId)
		}.toString()

	fun startGame(roomId: String): String =
		buildJsonObject {
			put("type", "START_GAME")
			put("roomId", roomId)
		}.toString()

	fun requestState(roomId: String): String =
		buildJsonObject {
			put("type", "REQUEST_STATE")
			put("roomId", roomId)
		}.toString()

	/**
	 * The caller supplies clientMoveId and expectedStateVersion; this object keeps no counter and
	 * checks neither value.
	 */
	fun place(roomId: String, cardId: String, clientMoveId: String, expectedStateVersion: Int): String =
		buildJsonObject {
			put("type", "PLACE_CARD")
			put("roomId", roomId)
			put("cardId", cardId)
			put("clientMoveId", clientMoveId)
			put("expectedStateVersion", expectedStateVersion)
		}.toString()

	fun build(
		roomId: String,
		cardId: String,
		selectedTableCardIds: Set<String>,
		selectedBuildIds: Set<String>,
		declaredTargetValue: Int,
		clientMoveId: String,
		expectedStateVersion: Int
	): String =
		buildJsonObject {
			put("type", "BUILD")
			put("roomId", roomId)
			put("cardId", cardId)
			put("clientMoveId", clientMoveId)
			put("expectedStateVersion", expectedStateVersion)
			put("declaredTargetValue", declaredTargetValue)
			// An empty selection still writes an empty array rather than leaving the key out.
			putJsonArray("selectedTableCardIds") {
				selectedTableCardIds.forEach { add(JsonPrimitive(it)) }
			}
			putJsonArray("selectedBuildIds") {
				selectedBuildIds.forEach { add(JsonPrimitive(it)) }
			}
		}.toString()

	fun capture(
		roomId: String,
		cardId: String,
		selectedGroups: List<List<String>>,
		selectedBuildIds: Set<String>,
		clientMoveId: String,
		expectedStateVersion: Int
	): String =
		buildJsonObject {
			// Unlike build, a capture is sent as PLAY_CARD with action CAPTURE. The groups go out
			// as nested arrays, for example [["a","b"],["c"]], so each group keeps its own cards
			// in order.
			put("type", "PLAY_CARD")
			put("action", "CAPTURE")
			put("roomId", roomId)
			put("cardId", cardId)
			put("clientMoveId", clientMoveId)
			put("expectedStateVersion", expectedStateVersion)
			put("selectedTableCardGroups", JsonArray(selectedGroups.map { group ->
				buildJsonArray {
					group.forEach { add(JsonPrimitive(it)) }
				}
			}))
			putJsonArray("selectedBuildIds") {
				selectedBuildIds.forEach { add(JsonPrimitive(it)) }
			}
		}.toString()
}
