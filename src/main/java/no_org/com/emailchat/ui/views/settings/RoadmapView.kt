/*
 * Renders a scrollable roadmap screen from a fixed list of releases declared in code. The data
 * nests three levels deep: each release holds platform entries, and each entry holds features.
 * RoadmapView walks that tree top-down. It shows a header item, then one ReleaseSection per
 * release; each section draws a label row and one EntryCard per entry, and each card draws one
 * FeatureRow per feature. All text comes from string resources resolved during composition. No
 * state is kept, so the screen depends only on the constant data and the current theme.
 */
package no_org.com.emailchat.ui.views.settings

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import no_org.com.emailchat.R
import no_org.com.emailchat.ui.theme.Spacing
import no_org.com.emailchat.ui.theme.spacing

/**
 * List order is display order, top to bottom. A release's isLive and its features' FeatureState
 * are set separately. The dot, label colour and badge follow isLive, while each feature's symbol
 * follows its own state. For example, the first release has isLive = true and all of its features
 * LIVE.
 */
private val releases: List<ReleaseItem> = listOf(
    ReleaseItem(
        whenRes = R.string.roadmap_release_now,
        isLive = true,
        entries = listOf(
            ReleaseEntry(
                platformRes = R.string.roadmap_platform_ios,
                features = listOf(
                    FeatureStatus(R.string.roadmap_feature_dms_groups_channels, FeatureState.LIVE),
                    FeatureStatus(R.string.roadmap_feature_gmail_sign_in, FeatureState.LIVE),
                    FeatureStatus(R.string.roadmap_feature_multiple_accounts_free, FeatureState.LIVE),
                    FeatureStatus(R.string.roadmap_feature_photos_files, FeatureState.LIVE),
                    FeatureStatus(R.string.roadmap_feature_push_notifications, FeatureState.LIVE),
                    FeatureStatus(R.string.roadmap_feature_exchange_servers, FeatureState.LIVE),
                ),
            ),
            ReleaseEntry(
                platformRes = R.string.roadmap_platform_android,
                features = listOf(
                    FeatureStatus(R.string.roadmap_feature_full_parity_ios, FeatureState.LIVE),
                ),
            ),
        ),
    ),
    ReleaseItem(
        whenRes = R.string.roadmap_release_april,
        isLive = false,
        entries = listOf(
            ReleaseEntry(
                platformRes = R.string.roadmap_platform_ios,
                features = listOf(
                    FeatureStatus(R.string.roadmap_feature_voice_messages_waveform, FeatureState.UPCOMING),
                    FeatureStatus(R.string.roadmap_feature_emoji_reactions, FeatureState.UPCOMING),
                    FeatureStatus(R.string.roadmap_feature_lite_subscription, FeatureState.UPCOMING),
                    FeatureStatus(R.string.roadmap_feature_creator_tools_analytics, FeatureState.UPCOMING),
                ),
            ),
        ),
    ),
    ReleaseItem(
        whenRes = R.string.roadmap_release_may,
        isLive = false,
        entries = listOf(
            ReleaseEntry(
                platformRes = R.string.roadmap_platform_ios_android,
                features = listOf(
                    FeatureStatus(R.string.roadmap_feature_ai_voice_transcription_pro, FeatureState.UPCOMING),
                    FeatureStatus(R.string.roadmap_feature_voice_video_calls_pro, FeatureState.UPCOMING),
                    FeatureStatus(R.string.roadmap_feature_link_previews, FeatureState.UPCOMING),
                ),
            ),
            ReleaseEntry(
                platformRes = R.string.roadmap_platform_desktop_web,
                features = listOf(
                    FeatureStatus(R.string.roadmap_feature_native_desktop_browser_clients, FeatureState.UPCOMING),
                ),
            ),
        ),
    ),
)

@Composable
fun RoadmapView() {
    // Read once here and handed to RoadmapHeader; the other composables read the theme spacing
    // themselves.
    val spacing = MaterialTheme.spacing
    // spacedBy(xxl) puts a gap only between items, so there is no gap above the header; the xl
    // content padding supplies the outer margin on all four sides.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = spacing.xl, vertical = spacing.xl),
        verticalArrangement = Arrangement.spacedBy(spacing.xxl),
    ) {
        // The header is an ordinary lazy item, so it scrolls away with the releases instead of
        // staying pinned.
        item { RoadmapHeader(spacing) }
        // Each release becomes one lazy item. No key is given, so items are identified by their
        // position in the constant list.
        items(releases) { release -> ReleaseSection(release) }
    }
}

@Composable
private fun ReleaseSection(item: ReleaseItem) {
    val spacing = MaterialTheme.spacing
    Column(verticalArrangement = Arrangement.spacedBy(spacing.md)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The same green literal appears here, in the label colour, in LiveBadge and in
            // FeatureRow's LIVE branch. Changing the live colour means editing all four. Non-live
            // releases use primary at 25% alpha.
            val dotColor =
                if (item.isLive) Color(0xFF34C759) else MaterialTheme.colorScheme.primary.copy(alpha = 0.25f)
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(dotColor),
            )
            // Kotlin's uppercase() is locale-invariant, so the resource text can stay in normal
            // case and is capitalised only on display.
            Text(
                text = stringResource(item.whenRes).uppercase(),
                style = MaterialTheme.typography.labelSmall,
                color = if (item.isLive) Color(0xFF34C759) else MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.2.sp,
            )
            // Only live releases get the badge, placed after the label in the same row.
            if (item.isLive) {
                LiveBadge()
            }
        }
        // Entry cards are laid out eagerly inside the section's Column, spaced md apart, not as
        // separate lazy items.
        item.entries.forEach { entry -> EntryCard(entry) }
    }
}

@Composable
private fun LiveBadge() {
    val spacing = MaterialTheme.spacing
    // CircleShape on a box wider than it is tall gives a pill around the text.
    Surface(
        shape = CircleShape,
        color = Color(0xFF34C759),
    ) {
        // The 2.dp vertical padding is fixed rather than taken from the spacing scale.
        Text(
            text = stringResource(R.string.roadmap_live),
            style = MaterialTheme.typography.labelSmall,
            color = Color.White,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = spacing.xs, vertical = 2.dp),
        )
    }
}

@Composable
private fun EntryCard(entry: ReleaseEntry) {
    val spacing = MaterialTheme.spacing
    // The card background is surfaceVariant at half alpha, so it blends with whatever surface sits
    // behind it.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
    ) {
        Column(
            modifier = Modifier.padding(spacing.lg),
            verticalArrangement = Arrangement.spacedBy(spacing.sm),
        ) {
            Text(
                text = stringResource(entry.platformRes).uppercase(),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.8.sp,
            )
            // Features use the tighter xs gap inside the sm-spaced card column, so they sit closer
            // to one another than to the platform label.
            Column(verticalArrangement = Arrangement.spacedBy(spacing.xs)) {
                entry.features.forEach { feature -> FeatureRow(feature) }
            }
        }
    }
}

@Composable
private fun FeatureRow(status: FeatureStatus) {
    val spacing = MaterialTheme.spacing
    // The when has no else branch and is exhaustive over the enum. Adding a FeatureState value
    // will not compile until a branch supplying a symbol, symbol colour and text colour is added
    // here.
    val (symbol, symbolColor, textColor) = when (status.state) {
        FeatureState.LIVE -> Triple("\u2713", Color(0xFF34C759), MaterialTheme.colorScheme.onSurface)
        FeatureState.UPCOMING -> Triple("\u25CB", MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f), MaterialTheme.colorScheme.onSurfaceVariant)
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed width of spacing.lg keeps every title starting at the same x position,
        // whichever symbol is shown. The 1.dp top padding nudges the symbol to line up with the
        // title's first line.
        Text(
            text = symbol,
            style = MaterialTheme.typography.bodySmall,
            color = symbolColor,
            modifier = Modifier
                .width(spacing.lg)
                .padding(top = 1.dp),
        )
        // The title may wrap. Top alignment keeps the symbol beside its first line rather than
        // centred on the block.
        Text(
            text = stringResource(status.titleRes),
            style = MaterialTheme.typography.bodyMedium,
            color = textColor,
        )
    }
}

/** One release: when it ships, whether it is out, and what it brings on each platform. */
private data class ReleaseItem(
    @StringRes val whenRes: Int,
    val isLive: Boolean,
    val entries: List<ReleaseEntry>,
)

/**
 * One platform's group within a release. platformRes may name a combined platform label, as the
 * May release does for iOS and Android together.
 */
private data class ReleaseEntry(
    @StringRes val platformRes: Int,
    val features: List<FeatureStatus>,
)

/**
 * Pairs a feature's title resource with the state that picks its symbol and colours in FeatureRow.
 */
private data class FeatureStatus(
    @StringRes val titleRes: Int,
    val state: FeatureState,
)

/**
 * Only these two states exist; FeatureRow's exhaustive when relies on the set being closed.
 */
private enum class FeatureState { LIVE, UPCOMING }

/**
 * Takes spacing as a parameter from RoadmapView instead of reading the theme. It stacks a bold
 * title above a subtitle in the dimmer onSurfaceVariant colour.
 */
@Composable
private fun RoadmapHeader(spacing: Spacing) {
    Column(verticalArrangement = Arrangement.spacedBy(spacing.xs)) {
        Text(
            text = stringResource(R.string.roadmap_header_title),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = stringResource(R.string.roadmap_header_subtitle),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
