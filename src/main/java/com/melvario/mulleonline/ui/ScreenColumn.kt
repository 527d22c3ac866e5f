/*
 * Provides the shared layout pieces: a scrolling, padded column with a title, a full-width back
 * button and a two-state choice button. The room and start screens put their content inside
 * ScreenColumn, so they all get the same title style and the same 12 dp gap between items.
 */
package com.melvario.mulleonline.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * A scrolling screen with its title on top; the content follows in call order.
 */
@Composable
fun ScreenColumn(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Scrolling comes before padding in the chain, so the 16 dp padding scrolls with the content
    // instead of staying fixed at the edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(title, style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
        // The content runs in ColumnScope after the title, so the 12 dp spacing also separates the
        // title from the first item.
        content()
    }
}

@Composable
fun BackButton(onBack: () -> Unit) {
    // Every back button spans the full width and only calls onBack, so the caller decides where it
    // leads.
    OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Tillbaka") }
}

/**
 * One option of a choice: the chosen one is a filled button, the others outlined.
 */
@Composable
internal fun ChoiceButton(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Both branches get the same modifier, so a weight set by the caller keeps the width the same
    // when the selection moves.
    if (selected) Button(onClick = onClick, modifier = modifier) { Text(label) }
    else OutlinedButton(onClick = onClick, modifier = modifier) { Text(label) }
}
