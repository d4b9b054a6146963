/*
 * Immutable onboarding snapshot: current step, a nullable selected provider, and a
 * corporate-account flag.
 */
package no_org.com.emailchat.ui.screens

import no_org.com.emailchat.models.ProviderConfig

internal data class OnboardingState(
	val step: OnboardingStep = OnboardingStep.Welcome,
	val selectedProvider: ProviderConfig? = null,
	val isCorporate: Boolean = false,
)
