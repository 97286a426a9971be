/*
 * Shows the system biometric or device-credential prompt before an action and reports the outcome
 * through a callback. authenticate first calls isAvailable with the same authenticator set. If
 * nothing is enrolled, it reports true at once and shows no prompt; otherwise its callback runs on
 * the main executor.
 */
package com.garsanix.dzbrowser

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

object Biometrics {

    /**
     * Weak biometrics or the device PIN, pattern or password. isAvailable and the prompt both use
     * this set, so the availability check matches what the prompt accepts.
     */
    private const val AUTHENTICATORS =
        BiometricManager.Authenticators.BIOMETRIC_WEAK or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL

    /** True when fingerprint/face or device PIN/pattern is configured. */
    fun isAvailable(activity: FragmentActivity): Boolean =
        BiometricManager.from(activity).canAuthenticate(AUTHENTICATORS) ==
            BiometricManager.BIOMETRIC_SUCCESS

    /**
     * Shows the system auth prompt and reports pass/fail. When no security
     * is enrolled the gate passes through.
     */
    fun authenticate(activity: FragmentActivity, reason: String, onResult: (Boolean) -> Unit) {
        if (!isAvailable(activity)) {
            onResult(true)
            return
        }
        val prompt = BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) =
                    onResult(true)

                // Errors, including the user cancelling, report false. An unrecognised biometric
                // calls the unoverridden onAuthenticationFailed, so nothing is reported and the
                // prompt stays open.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) =
                    onResult(false)
            },
        )
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("DzBrowser")
            .setSubtitle(reason)
            .setAllowedAuthenticators(AUTHENTICATORS)
            .build()
        prompt.authenticate(info)
    }
}
