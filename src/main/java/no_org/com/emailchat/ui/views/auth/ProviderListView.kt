/*
 * Shows the sign-in provider picker as one scrolling list: a section heading, one row per entry of
 * ProviderConfig.knownProviders, a divider, then fixed rows for corporate and other email. Every
 * row is drawn by ProviderListItem, and a tap goes back to the caller through the matching
 * callback. A known-provider row passes its own ProviderConfig, and its icon comes from
 * providerIcon, keyed on the provider type. No state is held here, so what happens after a choice
 * is up to the callbacks.
 */
package no_org.com.emailchat.ui.views.auth

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import no_org.com.emailchat.R
import no_org.com.emailchat.models.ProviderConfig
import no_org.com.emailchat.models.ProviderType
import no_org.com.emailchat.ui.theme.spacing

@Composable
fun ProviderListView(
  onProviderSelected: (ProviderConfig) -> Unit,
  onCorporateEmail: () -> Unit,
  onOtherEmail: () -> Unit,
) {
  val knownProviders = ProviderConfig.knownProviders
  val spacing = MaterialTheme.spacing

  Column(
    modifier = Modifier.fillMaxSize(),
  ) {
    // The heading, divider and extra rows are all lazy items, so they scroll together with the
    // provider rows instead of staying pinned.
    LazyColumn(
      modifier = Modifier.fillMaxWidth(),
    ) {
      item {
        Text(
          text = stringResource(R.string.provider_picker_choose_section),
          style = MaterialTheme.typography.titleSmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          modifier = Modifier.padding(
            horizontal = spacing.lg,
            vertical = spacing.sm,
          ),
        )
      }

      // The order of knownProviders sets the on-screen order, and each row's lambda captures its
      // own provider so the tap reports that exact config.
      items(knownProviders) { provider ->
        ProviderListItem(
          icon = providerIcon(provider.providerType),
          name = provider.displayName,
          onClick = { onProviderSelected(provider) },
        )
      }

      item {
        HorizontalDivider(
          modifier = Modifier.padding(vertical = spacing.sm),
        )
      }

      // The corporate and other rows share the Email icon and differ only in label and callback.
      item {
        ProviderListItem(
          icon = Icons.Default.Email,
          name = stringResource(R.string.provider_picker_corporate_email),
          onClick = onCorporateEmail,
        )
      }

      item {
        ProviderListItem(
          icon = Icons.Default.Email,
          name = stringResource(R.string.provider_picker_other_email),
          onClick = onOtherEmail,
        )
      }
    }
  }
}

@Composable
private fun ProviderListItem(
  icon: ImageVector,
  name: String,
  onClick: () -> Unit,
) {
  // Both icons have a null contentDescription, so accessibility services read only the headline
  // text, and the clickable modifier makes the whole row the tap target.
  ListItem(
    modifier = Modifier.clickable(onClick = onClick),
    headlineContent = {
      Text(
        text = name,
        style = MaterialTheme.typography.bodyLarge,
      )
    },
    leadingContent = {
      Icon(
        imageVector = icon,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.primary,
      )
    },
    trailingContent = {
      Icon(
        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    },
  )
}

/**
 * This `when` is an expression with no else branch, so a new ProviderType constant won't compile
 * until it is mapped here. Only PROTONMAIL gets Lock, and CUSTOM falls back to Email.
 */
private fun providerIcon(providerType: ProviderType): ImageVector = when (providerType) {
  ProviderType.GMAIL -> Icons.Default.Email
  ProviderType.YAHOO -> Icons.Default.Email
  ProviderType.YANDEX -> Icons.Default.Email
  ProviderType.MAILRU -> Icons.Default.Email
  ProviderType.PROTONMAIL -> Icons.Default.Lock
  ProviderType.CUSTOM -> Icons.Default.Email
}

/**
 * The callbacks are no-ops, so taps in the preview do nothing.
 */
@Preview
@Composable
private fun ProviderListViewPreview() {
  ProviderListView(
    onProviderSelected = {},
    onCorporateEmail = {},
    onOtherEmail = {},
  )
}
