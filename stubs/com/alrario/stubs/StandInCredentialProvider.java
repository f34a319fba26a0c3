// Stand-in for the Google sign-in service behind Credential Manager (a sign-in service, not
// rebuilt here). androidx.credentials hands it the app's request when the platform credential
// service is unavailable and a service's meta-data names this class (see register). It answers a
// Google ID token request with a token issued for that request: a JWT-shaped string whose payload
// carries the request's nonce and server client id, and whose signature part is random.
package com.alrario.stubs;

import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowServiceManager;

import static org.robolectric.Shadows.shadowOf;

public class StandInCredentialProvider implements CredentialProvider {
    /** What the person at the account picker does; a test sets it. */
    public enum User { PICKS_ACCOUNT, CANCELS, HAS_NO_ACCOUNT }

    public static volatile User user = User.PICKS_ACCOUNT;
    /** The cancellation signal of every request received, in order. */
    public static final List<CancellationSignal> signals = new CopyOnWriteArrayList<>();

    /**
     * The host's part: the platform credential service is made unavailable, and a service of the
     * app names this provider, as a device with the provider installed would list it.
     */
    public static void register(Context context) {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        ServiceInfo service = new ServiceInfo();
        service.packageName = context.getPackageName();
        service.name = StandInCredentialProvider.class.getName() + "Service";
        service.metaData = new Bundle();
        service.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", StandInCredentialProvider.class.getName());
        shadowOf(context.getPackageManager()).addOrUpdateService(service);
    }

    private final Context context;

    public StandInCredentialProvider(Context context) {
        this.context = context;
    }

    @Override
    public boolean isAvailableOnDevice() {
        // Always true, whatever the device or its accounts.
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal signal, Executor executor,
                                CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        signals.add(signal);
        GetGoogleIdOption google = null;
        for (CredentialOption option : request.getCredentialOptions()) {
            if (option instanceof GetGoogleIdOption) google = (GetGoogleIdOption) option;
        }
        GetGoogleIdOption option = google;
        User answer = user;
        // The picker answers later, as a person would; a cancelled request gets no answer.
        executor.execute(() -> {
            if (signal != null && signal.isCanceled()) return;
            if (answer == User.CANCELS) {
                callback.onError(new GetCredentialCancellationException("the user closed the account picker"));
            } else if (answer == User.HAS_NO_ACCOUNT || option == null) {
                callback.onError(new NoCredentialException("no Google account on this device"));
            } else {
                // The same single account is returned on every call, built from the app's package
                // name, while a real picker lists the device's accounts.
                String account = "rider@" + this.context.getPackageName();
                callback.onResult(new GetCredentialResponse(new GoogleIdTokenCredential.Builder()
                        .setId(account)
                        .setIdToken(idToken(option, account))
                        .build()));
            }
        });
    }

    private static String idToken(GetGoogleIdOption option, String account) {
        try {
            long now = System.currentTimeMillis() / 1000L;
            JSONObject payload = new JSONObject()
                    .put("iss", "https://accounts.google.com")
                    .put("aud", option.getServerClientId())
                    .put("sub", UUID.nameUUIDFromBytes(account.getBytes(StandardCharsets.UTF_8)).toString())
                    .put("email", account)
                    .put("nonce", option.getNonce())
                    .put("iat", now)
                    .put("exp", now + 3600L);
            // The random signature means the token passes no check against Google's published
            // signing keys, despite its RS256 header.
            byte[] signature = new byte[32];
            new SecureRandom().nextBytes(signature);
            return base64Url("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                    + "." + base64Url(payload.toString().getBytes(StandardCharsets.UTF_8))
                    + "." + base64Url(signature);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    private static String base64Url(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal signal, Executor executor,
                                   CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        // Every create request fails, whatever its credential type.
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("sign-in only")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal signal, Executor executor,
                                  CredentialManagerCallback<Void, ClearCredentialException> callback) {
        // Reports success without clearing anything, since this stub keeps no credential state.
        executor.execute(() -> callback.onResult(null));
    }
}
