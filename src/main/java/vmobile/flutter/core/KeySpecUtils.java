/*
 * Exposes one static helper that turns biometric-enrollment invalidation on or off for a keystore
 * key builder.
 */
package vmobile.flutter.core;

import android.security.keystore.KeyGenParameterSpec;

public final class KeySpecUtils {

    public static KeyGenParameterSpec.Builder withBiometricEnrollmentInvalidation(KeyGenParameterSpec.Builder keyGenParameterSpecBuilder, boolean enabled) {
        return keyGenParameterSpecBuilder.setInvalidatedByBiometricEnrollment(enabled);
    }
}
