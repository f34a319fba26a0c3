// Part of the stand-in for Android's reading of an archive's signers: Robolectric's own SigningInfo
// shadow answers only signers that a test set, so a SigningInfo that the framework builds from
// the signing details ShadowApkSignatureVerifier read keeps those signers.
package com.alrario.stubs;

import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(value = SigningInfo.class, isInAndroidSdk = false)
public class ShadowSigningInfoFromDetails extends ShadowSigningInfo {
    @Implementation
    protected void __constructor__(SigningDetails details) {
        // Only the current signatures are kept, while the real SigningInfo also keeps the past
        // signing certificates recorded for key rotation.
        setSignatures(details.getSignatures());
    }
}
