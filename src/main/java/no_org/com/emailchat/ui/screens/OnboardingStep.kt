/*
 * Lists the five onboarding stages, in order from Welcome to Manual.
 */
package no_org.com.emailchat.ui.screens

internal enum class OnboardingStep { Welcome, ProviderList, MethodChoice, OAuth, Manual }
