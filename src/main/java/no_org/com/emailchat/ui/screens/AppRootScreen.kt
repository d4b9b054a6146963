/*
 * Drives the app's top-level screen from the root view model's state: a spinner while loading, an
 * onboarding flow of sign-in steps, or the main tabs once an account is selected. The onboarding
 * step, chosen provider and corporate flag live in one remembered OnboardingState that every step
 * callback replaces with a copy. The same state object also drives the add-account overlay shown
 * over the main tabs, so both flows share one set of step rules. When the auth view model reports
 * success with an account, an effect hands the account to the root view model, restarts initial
 * sync and then consumes it.
 */
package no_org.com.emailchat.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import no_org.com.emailchat.AppGraph
import no_org.com.emailchat.AppRouterState
import no_org.com.emailchat.models.AuthType
import no_org.com.emailchat.models.ProviderConfig
import no_org.com.emailchat.ui.views.auth.AuthMethodChooserView
import no_org.com.emailchat.ui.views.auth.ManualLoginView
import no_org.com.emailchat.ui.views.auth.OAuthLoginView
import no_org.com.emailchat.ui.views.auth.ProviderListView
import no_org.com.emailchat.ui.views.main.MainTabView
import no_org.com.emailchat.ui.views.welcome.WelcomeView
import no_org.com.emailchat.viewmodels.AppRootState
import no_org.com.emailchat.viewmodels.AppRootViewModel
import no_org.com.emailchat.viewmodels.AuthState
import no_org.com.emailchat.viewmodels.AuthViewModel

/**
 * Holds no navigation stack of its own: which view is shown follows only from rootState,
 * selectedAccount, onboardingState and showingAddAccount, so changing screens means changing one
 * of these values.
 */
@Composable
fun AppRootScreen(
    appGraph: AppGraph,
    viewModel: AppRootViewModel,
    authViewModel: AuthViewModel,
    routerState: AppRouterState,
    modifier: Modifier = Modifier
) {
    val rootState by viewModel.state.collectAsState()
    val selectedAccount by viewModel.selectedAccount.collectAsState()
    val authState by authViewModel.state.collectAsState()
    val authenticatedAccount by authViewModel.authenticatedAccount.collectAsState()
    // Kept across recompositions but not across process death, since it uses remember rather than
    // rememberSaveable, so a recreated activity starts onboarding again at Welcome.
    var onboardingState by remember { mutableStateOf(OnboardingState()) }
    // True only while the add-account overlay covers the main tabs; it is set by onAddAccount and
    // cleared by the close button or by a successful sign-in.
    var showingAddAccount by remember { mutableStateOf(false) }

    // Resets onboarding whenever the root state becomes ONBOARDING, so a flow left at Manual or
    // OAuth, for example by the add-account overlay, does not carry over and the user starts again
    // at Welcome.
    LaunchedEffect(rootState) {
        if (rootState == AppRootState.ONBOARDING) {
            onboardingState = OnboardingState()
        }
    }

    // Keyed on the account id rather than the account object, so an emission of the same account
    // with other fields changed does not restart the effect while it is still running.
    LaunchedEffect(authState, authenticatedAccount?.id) {
        // Until the auth view model exposes an account, the effect does nothing, whatever the auth
        // state is.
        val account = authenticatedAccount ?: return@LaunchedEffect
        if (authState == AuthState.SUCCESS) {
            // Closing the overlay first means a sign-in started from the main tabs returns the
            // user to them once authentication succeeds.
            showingAddAccount = false
            viewModel.handleAuthenticationCompleted(account)
            // The account is consumed only after the root view model has received it, and the
            // initial sync for it is started before that: consuming changes this effect's keys,
            // which cancels the effect. As on an account switch, a running initial sync (of the
            // account selected before) is cancelled first, or the new account's would not start.
            appGraph.initialSyncCoordinator.cancelInitialSync()
            appGraph.initialSyncCoordinator.ensureInitialSyncIfNeeded(reason = "authenticated account activation")
            authViewModel.consumeAuthenticatedAccount()
        }
    }

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // LOADING and MAIN are handled here; ONBOARDING delegates further to the step held in
        // onboardingState.
        when (rootState) {
            AppRootState.LOADING -> CircularProgressIndicator()
            AppRootState.ONBOARDING -> when (onboardingState.step) {
                OnboardingStep.Welcome -> WelcomeView(
                    onContinue = {
                        onboardingState = onboardingState.copy(step = OnboardingStep.ProviderList)
                    }
                )

                OnboardingStep.ProviderList -> ProviderListView(
                    onProviderSelected = { provider ->
                        onboardingState = onboardingState.copy(
                            selectedProvider = provider,
                            isCorporate = false,
                            step = when {
                                // The order of these checks matters: a provider that supports an
                                // app-password fallback goes to MethodChoice even if its authType
                                // is OAUTH2, and only providers without the fallback go straight
                                // to OAuth.
                                provider.supportsAppPasswordFallback -> OnboardingStep.MethodChoice
                                provider.authType == AuthType.OAUTH2 -> OnboardingStep.OAuth
                                else -> OnboardingStep.Manual
                            }
                        )
                    },
                    onCorporateEmail = {
                        onboardingState = onboardingState.copy(
                            isCorporate = true,
                            step = OnboardingStep.Manual
                        )
                    },
                    onOtherEmail = {
                        onboardingState = onboardingState.copy(
                            selectedProvider = null,
                            isCorporate = false,
                            step = OnboardingStep.Manual
                        )
                    }
                )

                // Reached only through a provider selection, which also stores the provider, but a
                // null provider is still handled.
                OnboardingStep.MethodChoice -> {
                    val provider = onboardingState.selectedProvider ?: run {
                        // Writing state during composition schedules another recomposition, which
                        // then shows ProviderList instead of the method chooser.
                        onboardingState = onboardingState.copy(step = OnboardingStep.ProviderList)
                        // Leaves the Box content with nothing drawn for this frame; the step
                        // change above replaces it on the next recomposition.
                        return@Box
                    }
                    // Choosing app password stores the provider's app-password variant, so
                    // ManualLoginView is prefilled with that variant and not with the OAuth
                    // configuration.
                    AuthMethodChooserView(
                        provider = provider,
                        onUseOAuth = {
                            onboardingState = onboardingState.copy(step = OnboardingStep.OAuth)
                        },
                        onUseAppPassword = {
                            onboardingState = onboardingState.copy(
                                selectedProvider = provider.asAppPasswordVariant(),
                                step = OnboardingStep.Manual
                            )
                        },
                        onBack = {
                            onboardingState = onboardingState.copy(step = OnboardingStep.ProviderList)
                        }
                    )
                }

                OnboardingStep.OAuth -> {
                    // Without a stored provider the first known OAUTH2 provider is used; first
                    // throws if knownProviders has none with that auth type.
                    val provider = onboardingState.selectedProvider
                        ?: ProviderConfig.knownProviders.first { it.authType == AuthType.OAUTH2 }
                    OAuthLoginView(
                        viewModel = authViewModel,
                        providerConfig = provider,
                        onBack = {
                            onboardingState = onboardingState.copy(step = OnboardingStep.ProviderList)
                        }
                    )
                }

                // A null prefilledProvider, as set by the other-email path, leaves ManualLoginView
                // without a prefilled provider; isCorporate is true only after the corporate path.
                OnboardingStep.Manual -> ManualLoginView(
                    viewModel = authViewModel,
                    prefilledProvider = onboardingState.selectedProvider,
                    isCorporate = onboardingState.isCorporate,
                    onBack = {
                        onboardingState = onboardingState.copy(step = OnboardingStep.ProviderList)
                    }
                )
            }

            // The main tabs need an account, so MAIN alone is not enough to show them.
            AppRootState.MAIN -> {
                // While MAIN is reported but no selected account has arrived yet, a spinner is
                // drawn instead of the tabs.
                val selected = selectedAccount ?: run {
                    CircularProgressIndicator()
                    return@Box
                }

                // Account switching follows the same order as the authentication effect: cancel
                // the running initial sync, store the new selection, refresh the root view model,
                // then start initial sync for the new account.
                MainTabView(
                    appGraph = appGraph,
                    routerState = routerState,
                    selectedAccount = selected,
                    onLogout = {
                        viewModel.handleLogout(null)
                    },
                    onSelectedAccountChange = { accountId ->
                        appGraph.initialSyncCoordinator.cancelInitialSync()
                        appGraph.dataStore.setSelectedAccount(accountId)
                        viewModel.refreshSelectedAccountState()
                        appGraph.initialSyncCoordinator.ensureInitialSyncIfNeeded(reason = "selected account change")
                    },
                    onAddAccount = {
                        onboardingState = OnboardingState(step = OnboardingStep.ProviderList)
                        showingAddAccount = true
                    }
                )

                // Drawn after MainTabView in the same Box, so the full-size overlay sits on top of
                // the tabs while it is shown.
                if (showingAddAccount) {
                    AddAccountOverlay(
                        onboardingState = onboardingState,
                        authViewModel = authViewModel,
                        onStepChange = { onboardingState = it },
                        onDismiss = { showingAddAccount = false }
                    )
                }
            }
        }
    }
}

/**
 * Keeps no state of its own: it renders the step in the onboardingState it is given and reports
 * each next state through onStepChange, so the caller's remembered state stays the single copy.
 * The opt-in is needed for TopAppBar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddAccountOverlay(
    onboardingState: OnboardingState,
    authViewModel: AuthViewModel,
    onStepChange: (OnboardingState) -> Unit,
    onDismiss: () -> Unit
) {
    // The Surface fills the screen with an opaque background, so the tabs underneath are hidden
    // while the overlay is open.
    Surface(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Add Account") },
                    navigationIcon = {
                        IconButton(onClick = onDismiss) {
                            // The close button only calls onDismiss; onboardingState keeps its
                            // step until the next onAddAccount resets it to ProviderList.
                            Icon(Icons.Filled.Close, contentDescription = "Close")
                        }
                    }
                )
            }
        ) { innerPadding ->
            Box(modifier = Modifier.fillMaxSize().padding(innerPadding), contentAlignment = Alignment.TopStart) {
                // The step rules match the onboarding flow in AppRootScreen, so a change to one
                // copy also needs to be made in the other for both to behave alike.
                when (onboardingState.step) {
                    OnboardingStep.ProviderList -> ProviderListView(
                        onProviderSelected = { provider ->
                            onStepChange(
                                onboardingState.copy(
                                    selectedProvider = provider,
                                    isCorporate = false,
                                    step = when {
                                        // As in onboarding, the app-password fallback is checked
                                        // before the OAUTH2 auth type.
                                        provider.supportsAppPasswordFallback -> OnboardingStep.MethodChoice
                                        provider.authType == AuthType.OAUTH2 -> OnboardingStep.OAuth
                                        else -> OnboardingStep.Manual
                                    }
                                )
                            )
                        },
                        onCorporateEmail = {
                            onStepChange(
                                onboardingState.copy(
                                    isCorporate = true,
                                    step = OnboardingStep.Manual
                                )
                            )
                        },
                        onOtherEmail = {
                            onStepChange(
                                onboardingState.copy(
                                    selectedProvider = null,
                                    isCorporate = false,
                                    step = OnboardingStep.Manual
                                )
                            )
                        }
                    )

                    OnboardingStep.MethodChoice -> {
                        val provider = onboardingState.selectedProvider ?: run {
                            onStepChange(onboardingState.copy(step = OnboardingStep.ProviderList))
                            // Returns from the inner Box content, leaving the overlay body empty
                            // until the caller applies the ProviderList state.
                            return@Box
                        }
                        AuthMethodChooserView(
                            provider = provider,
                            onUseOAuth = {
                                onStepChange(onboardingState.copy(step = OnboardingStep.OAuth))
                            },
                            onUseAppPassword = {
                                onStepChange(
                                    onboardingState.copy(
                                        selectedProvider = provider.asAppPasswordVariant(),
                                        step = OnboardingStep.Manual
                                    )
                                )
                            },
                            onBack = {
                                onStepChange(onboardingState.copy(step = OnboardingStep.ProviderList))
                            }
                        )
                    }

                    OnboardingStep.OAuth -> {
                        // Uses the same fallback to the first known OAUTH2 provider as onboarding,
                        // with the same failure if there is none.
                        val provider = onboardingState.selectedProvider
                            ?: ProviderConfig.knownProviders.first { it.authType == AuthType.OAUTH2 }
                        OAuthLoginView(
                            viewModel = authViewModel,
                            providerConfig = provider,
                            onBack = {
                                onStepChange(onboardingState.copy(step = OnboardingStep.ProviderList))
                            }
                        )
                    }

                    OnboardingStep.Manual -> ManualLoginView(
                        viewModel = authViewModel,
                        prefilledProvider = onboardingState.selectedProvider,
                        isCorporate = onboardingState.isCorporate,
                        onBack = {
                            onStepChange(onboardingState.copy(step = OnboardingStep.ProviderList))
                        }
                    )

                    // The add-account entry always starts at ProviderList, so the Welcome step has
                    // no view here and leaves the body empty.
                    OnboardingStep.Welcome -> Unit
                }
            }
        }
    }
}
