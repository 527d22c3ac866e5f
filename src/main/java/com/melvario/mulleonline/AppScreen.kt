/*
 * Enumerates the screens the app can show, from splash and login through game and game over.
 */
package com.melvario.mulleonline

enum class AppScreen {
    SPLASH,
    LOGIN,
    MAIN_MENU,
    CREATE_ROOM,
    JOIN_ROOM,
    OPEN_ROOMS,
    LOBBY,
    GAME,
    SCOREBOARD,
    RULES,
    SETTINGS,
    PROFILE,
    RECONNECT,
    GAME_OVER,
}
