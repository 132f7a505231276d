/*
 * Draws a centred column on the theme background with a title, a subtitle, a filled retry button
 * and an outlined button for opening the cached copy. The composable holds no state of its own.
 * The caller owns isRetrying and both callbacks, so the screen only reflects and reports taps.
 * While a retry is running, the retry button is disabled and shows a small spinner before its
 * label, while the cached button stays usable.
 */
package com.example

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** The error screen: shown after a load error, or while offline before any page finished. */
@Composable
fun OfflineScreen(
    isRetrying: Boolean,
    onRetry: () -> Unit,
    onOpenCached: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = MaterialTheme.colorScheme
    // Background is applied before padding, so the colour also fills the 32 dp padded margin;
    // swapping them would leave the margin unpainted.
    Column(
        modifier = modifier
            .background(colors.background)
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.offline_title),
            style = MaterialTheme.typography.headlineSmall,
            color = colors.onBackground,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.offline_subtitle),
            style = MaterialTheme.typography.bodyMedium,
            color = colors.onBackground,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(24.dp))
        // Disabling the button while isRetrying is true stops repeated taps from calling onRetry
        // again before the current attempt ends.
        Button(onClick = onRetry, enabled = !isRetrying) {
            if (isRetrying) {
                // LocalContentColor makes the spinner use the button's current content colour,
                // including its disabled colour, so it matches the label.
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = LocalContentColor.current,
                    strokeWidth = 2.dp
                )
                // Only added with the spinner, keeping the label centred when not retrying.
                Spacer(Modifier.width(8.dp))
            }
            Text(stringResource(R.string.offline_retry))
        }
        Spacer(Modifier.height(8.dp))
        // Has no enabled flag, so the cached copy can be opened even during a retry.
        OutlinedButton(onClick = onOpenCached) {
            Text(stringResource(R.string.offline_open_cached))
        }
    }
}
