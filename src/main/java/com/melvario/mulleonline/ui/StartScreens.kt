/*
 * Draws the screens used outside a room: the splash while connecting, login, reconnect, main menu,
 * profile and settings. Each screen only shows values passed in and calls the callbacks it is
 * given, except SettingsScreen, which keeps the server address being edited. AppStart waits for
 * the splash text to go away, so that text is also the sign used to detect startup.
 */
package com.melvario.mulleonline.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.melvario.mulleonline.model.LocalProfile

/**
 * AppStart polls for the exact text "Ansluter…", so changing that string also changes what the
 * start run waits for.
 */
@Composable
fun SplashScreen() {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Mulle Online", style = MaterialTheme.typography.displaySmall, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Black)
        Text("Ansluter…")
    }
}

@Composable
fun LoginScreen(errorMessage: String?, currentServerUrl: String, onLogin: () -> Unit, onOpenSettings: () -> Unit) = ScreenColumn("Mulle Online") {
    // Errors are shown here instead of in a snackbar.
    if (errorMessage != null) Text(errorMessage, color = MaterialTheme.colorScheme.error)
    // The server address is shown as given, so the user can see which server the login button will
    // use.
    Text("Server: $currentServerUrl")
    Button(onClick = onLogin, modifier = Modifier.fillMaxWidth()) { Text("Logga in") }
    OutlinedButton(onClick = onOpenSettings, modifier = Modifier.fillMaxWidth()) { Text("Inställningar") }
}

/**
 * The remaining seconds go through formatTurnTime, the same formatting used for turn times. When
 * showLeaveWarning is true, the warning replaces the countdown, and all three buttons stay
 * available in both states.
 */
@Composable
fun ReconnectScreen(
    secondsRemaining: Int,
    attempt: Int,
    showLeaveWarning: Boolean,
    lastError: String?,
    onRetryNow: () -> Unit,
    onLeaveRoomAndExit: () -> Unit,
    onOpenSettings: () -> Unit
) = ScreenColumn("Återansluter") {
    // The countdown is shown only while the reconnect is still running.
    if (!showLeaveWarning) Text("Försök $attempt · ${formatTurnTime(secondsRemaining)} kvar")
    // lastError is shown on its own, so it also appears while the countdown is still running.
    if (lastError != null) Text(lastError, color = MaterialTheme.colorScheme.error)
    if (showLeaveWarning) Text("Går du till huvudmenyn lämnar du rummet.")
    Button(onClick = onRetryNow, modifier = Modifier.fillMaxWidth()) { Text("Försök igen nu") }
    OutlinedButton(onClick = onOpenSettings, modifier = Modifier.fillMaxWidth()) { Text("Inställningar") }
    OutlinedButton(onClick = onLeaveRoomAndExit, modifier = Modifier.fillMaxWidth()) { Text("Till huvudmenyn") }
}

/**
 * The button labelled "Öppna rum" is wired to onJoinRandom, so the caller decides what that choice
 * opens.
 */
@Composable
fun MainMenuScreen(
    displayName: String,
    onCreateRoom: () -> Unit,
    onJoinRoom: () -> Unit,
    onJoinRandom: () -> Unit,
    onRules: () -> Unit,
    onSettings: () -> Unit,
    onMyProfile: () -> Unit
) = ScreenColumn("Mulle Online") {
    Text("Inloggad som $displayName", style = MaterialTheme.typography.titleMedium)
    Button(onClick = onCreateRoom, modifier = Modifier.fillMaxWidth()) { Text("Skapa rum") }
    Button(onClick = onJoinRoom, modifier = Modifier.fillMaxWidth()) { Text("Gå med med kod") }
    Button(onClick = onJoinRandom, modifier = Modifier.fillMaxWidth()) { Text("Öppna rum") }
    OutlinedButton(onClick = onRules, modifier = Modifier.fillMaxWidth()) { Text("Regler") }
    OutlinedButton(onClick = onSettings, modifier = Modifier.fillMaxWidth()) { Text("Inställningar") }
    OutlinedButton(onClick = onMyProfile, modifier = Modifier.fillMaxWidth()) { Text("Min profil") }
}

/**
 * A missing profile makes both lines show "-" instead of failing.
 */
@Composable
fun ProfileScreen(profile: LocalProfile?, onBack: () -> Unit) = ScreenColumn("Min profil") {
    Text("Namn: ${profile?.displayName ?: "-"}", style = MaterialTheme.typography.titleMedium)
    Text("Spelar-ID: ${profile?.playerId ?: "-"}")
    BackButton(onBack)
}

@Composable
fun SettingsScreen(currentServerUrl: String, onSaveServerUrl: (String) -> Unit, onBack: () -> Unit) = ScreenColumn("Inställningar") {
    // The remember is keyed on currentServerUrl, so any change to that value from outside, such as
    // after a save, replaces the text being edited.
    var url by remember(currentServerUrl) { mutableStateOf(currentServerUrl) }
    OutlinedTextField(value = url, onValueChange = { url = it }, label = { Text("Serveradress") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    // The edited address goes to onSaveServerUrl untrimmed and unchecked, exactly as it stands in
    // the field.
    Button(onClick = { onSaveServerUrl(url) }, modifier = Modifier.fillMaxWidth()) { Text("Spara") }
    BackButton(onBack)
}
