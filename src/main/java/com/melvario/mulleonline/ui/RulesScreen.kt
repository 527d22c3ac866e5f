/*
 * Shows the game rules as a fixed series of titled text sections inside ScreenColumn, ending with
 * a back button that hands control to the caller through onBack. RuleSection draws each title as a
 * bold, large heading in the theme's secondary colour, followed by its body text. All text is
 * hard-coded Swedish, and nothing here reads game state.
 */
package com.melvario.mulleonline.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Holds no state: leaving the screen is left entirely to onBack, which is passed unchanged to
 * BackButton.
 */
@Composable
fun RulesScreen(onBack: () -> Unit) {
    ScreenColumn("Regler") {
        // Sections appear in the order they are called, so reordering these calls reorders the
        // screen.
        RuleSection("Spelet", "Mulle Online spelas av två spelare individuellt eller fyra spelare i två lag. I lagläget sitter lagkamrater mittemot varandra. Tre spelare stöds inte.")
        RuleSection("Kortleken", "Två vanliga kortlekar används, totalt 104 kort utan jokrar. Alla kort har ett unikt ID.")
        RuleSection("Giv", "Givaren lägger åtta kort öppet på bordet och ger åtta kort till varje spelare. När händerna är tomma ges åtta nya kort var, utan nya bordskort. Båt betyder att bara sista delningen återstår.")
        RuleSection("Ta kort", "Spela ett kort och ta ett bordskort med samma värde eller flera kort vars summa är handvärdet. Du kan ta flera separata grupper i samma drag om varje grupp ger rätt summa.")
        RuleSection("Mulle", "När ditt spelade kort tar samma valör och färg får du Mulle. Då tas normalt bara de två lika korten. Mulle ger lika många poäng som kortets handvärde; leknumret behöver inte vara samma.")
        RuleSection("Tabbe", "När en tagning tömmer hela bordet, inklusive alla bygg, får du en Tabbe värd 1 poäng.")
        RuleSection("Bygg", "Ett grundbygge består av två kort. Bygg kan paketeras med fler tvåkortskombinationer av samma värde eller ett lika kort som ligger. Lagkamrater kan fortsätta bygget och motståndare kan ta det med rätt handvärde.")
        RuleSection("Poäng", "Varje spader och varje ess ger 1 poäng. Spader ess blir därför 2. Spader 2 och ruter 10 är värda 2 totalt. Tabbe ger 1 och Mulle ger kortets handvärde.")
        RuleSection("Vinst", "Varje spelare är givare en gång. När alla har gett är partiet slut och högsta totalpoäng vinner.")
        BackButton(onBack)
    }
}

/**
 * Emits two sibling Text elements with no container of its own, so their placement comes from the
 * enclosing ScreenColumn content.
 */
@Composable
private fun RuleSection(title: String, body: String) {
    Text(title, color = MaterialTheme.colorScheme.secondary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
    Text(body)
}
