package no_org.com.emailchat.viewmodels

enum class AuthState {
    IDLE,
    LOADING,
    AUTHENTICATING,
    VALIDATING_CONNECTIVITY,
    /**
     * Like IDLE and SUCCESS, this state is not counted by isBusy.
     */
    ERROR,
    SUCCESS;

    /** True while an auth operation is in flight (loading / authenticating / validating). */
    val isBusy: Boolean
        get() = this == LOADING || this == AUTHENTICATING || this == VALIDATING_CONNECTIVITY
}
