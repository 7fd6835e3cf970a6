/*
 * Renders a card for one player taken from the given list: the first whose state equals "playing",
 * or else the first entry. It shows that player's title, an optional artist and album line, and
 * four transport buttons. With no player, it shows a placeholder row instead. The card keeps no
 * state of its own. Each button only passes the selected player's id to a callback supplied by the
 * caller, so what is displayed changes only when the card is recomposed with a new list.
 */
package de.allelin.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.SkipNext
import androidx.compose.material.icons.outlined.SkipPrevious
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.allelin.app.model.PlayerItem

/**
 * The enabled flag switches all four buttons at once, while the heading and track text are drawn
 * regardless of it. The passed modifier is applied to the card and extended to full width.
 */
@Composable
fun NowPlayingCard(
    players: List<PlayerItem>,
    enabled: Boolean,
    onPlay: (playerId: String) -> Unit,
    onPause: (playerId: String) -> Unit,
    onNext: (playerId: String) -> Unit,
    onPrevious: (playerId: String) -> Unit,
    onStop: (playerId: String) -> Unit,
    modifier: Modifier = Modifier
) {
    Card(modifier = modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("Wiedergabe", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(12.dp))

            // Wir nehmen den Player, der gerade spielt (state == "playing"), oder den ersten.
            val current = players.firstOrNull { it.state == "playing" } ?: players.firstOrNull()

            // This branch is reached only when players is empty, since any non-empty list yields
            // at least its first entry as the fallback.
            if (current == null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Outlined.MusicNote,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "Kein aktiver Player",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            } else {
                // A null title falls back to the player's name, but an empty non-null title is
                // shown as it is.
                Text(
                    text = current.title ?: current.name,
                    style = MaterialTheme.typography.titleSmall
                )
                // The separator is added only when both parts are present. For example, artist "A"
                // and album "B" give "A – B", while a blank artist with album "B" gives just "B".
                val subtitle = buildString {
                    if (!current.artist.isNullOrBlank()) append(current.artist)
                    if (!current.album.isNullOrBlank()) {
                        if (isNotEmpty()) append(" – ")
                        append(current.album)
                    }
                }
                // When artist and album are both null or blank, the line is left out instead of
                // drawing empty text.
                if (subtitle.isNotBlank()) {
                    Text(
                        subtitle,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }

                Spacer(Modifier.height(8.dp))

                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { onPrevious(current.id) }, enabled = enabled) {
                        Icon(Icons.Outlined.SkipPrevious, contentDescription = "Zurück")
                    }
                    // This one button toggles: while the selected player's state is "playing" it
                    // calls onPause, and otherwise onPlay. The icon and its label use the same
                    // test, so any other state value offers play.
                    IconButton(
                        onClick = {
                            if (current.state == "playing") onPause(current.id) else onPlay(current.id)
                        },
                        enabled = enabled
                    ) {
                        Icon(
                            if (current.state == "playing") Icons.Outlined.Pause else Icons.Outlined.PlayArrow,
                            contentDescription = if (current.state == "playing") "Pause" else "Wiedergabe"
                        )
                    }
                    IconButton(onClick = { onNext(current.id) }, enabled = enabled) {
                        Icon(Icons.Outlined.SkipNext, contentDescription = "Weiter")
                    }
                    IconButton(onClick = { onStop(current.id) }, enabled = enabled) {
                        Icon(Icons.Outlined.Stop, contentDescription = "Stopp")
                    }
                }
            }
        }
    }
}
