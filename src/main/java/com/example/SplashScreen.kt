/*
 * Shows a full-screen navy loading screen with a gently pulsing logo, a spinner and a status line
 * underneath. A single infinite transition produces a scale value, and the logo's scale modifier
 * reads it on each frame, so only the logo moves. The caller supplies the status text, which
 * defaults to the connecting string resource. Test tags on the container, logo and spinner let UI
 * tests find them.
 */
package com.example

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.ViajaNavy
import com.example.ui.theme.ViajaSky

/**
 * The statusText default may call stringResource because the function is composable, so it
 * resolves in the current locale whenever a caller leaves it out.
 */
@Composable
fun SplashScreen(
    modifier: Modifier = Modifier,
    statusText: String = stringResource(R.string.connecting)
) {
    // Subtle logo pulse animation
    val infiniteTransition = rememberInfiniteTransition(label = "splash_logo_pulse")
    // The scale runs from 0.97 to 1.03 over 1200 ms and then back because of Reverse, so one full
    // swell-and-shrink takes 2400 ms; a logo laid out 200 dp wide is drawn between 194 and 206 dp.
    val scale by infiniteTransition.animateFloat(
        initialValue = 0.97f,
        targetValue = 1.03f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulse_scale"
    )

    // The caller's modifier comes before fillMaxSize, so any size or padding it sets is applied
    // first.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(ViajaNavy)
            .testTag("splash_screen_container"),
        contentAlignment = Alignment.Center
    ) {
        // Padding sits outside the width cap, so content is at most 450 dp wide inside the 32 dp
        // margins; at that width the logo's 0.82 fraction gives about 369 dp, with height still
        // capped at 220 dp and Fit keeping its aspect ratio.
        Column(
            modifier = Modifier
                .padding(32.dp)
                .widthIn(max = 450.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Centered, pulsing logo
            Image(
                painter = painterResource(id = R.drawable.mundi),
                contentDescription = stringResource(R.string.app_name),
                modifier = Modifier
                    .fillMaxWidth(0.82f)
                    .heightIn(max = 220.dp)
                    .scale(scale)
                    .testTag("splash_logo_image"),
                contentScale = ContentScale.Fit
            )

            // The scale modifier only changes drawing, not layout, so the pulse never moves this
            // spacer or anything below it.
            Spacer(Modifier.height(48.dp))

            // Accent color circular progress indicator
            CircularProgressIndicator(
                modifier = Modifier
                    .size(38.dp)
                    .testTag("splash_progress_indicator"),
                color = ViajaSky,
                strokeWidth = 3.5.dp,
                trackColor = Color.White.copy(alpha = 0.15f)
            )

            Spacer(Modifier.height(18.dp))

            // The text is shown exactly as passed and wraps onto centred lines within the column
            // width.
            Text(
                text = statusText,
                color = Color.White.copy(alpha = 0.92f),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.5.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
