/*
 * Opens the shared legal dialog with the privacy tab preselected.
 */
package com.pelnolio.ui.settings

import androidx.compose.runtime.Composable

@Composable
fun PrivacyPolicyDialog(onDismiss: () -> Unit) {
    LegalTermsDialog(LegalTab.PRIVACY, onDismiss)
}
