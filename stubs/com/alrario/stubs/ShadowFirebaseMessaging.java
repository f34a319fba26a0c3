// Stand-in for the push token that Google Play services issues (a host program that isn't here):
// the real FirebaseMessaging stays, and getToken() answers with a token issued once per
// installation and kept in the app's own data, as the device would keep it.
package com.alrario.stubs;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FirebaseMessaging.class)
public class ShadowFirebaseMessaging {
    /** Set by a test to play Play services failing to issue a token. */
    public static boolean serviceUnavailable = false;

    /**
     * The token is made here, without contacting Firebase's servers, and it stays the same for as
     * long as the app's data keeps it.
     */
    @Implementation
    public Task<String> getToken() {
        if (serviceUnavailable) return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        SharedPreferences store = RuntimeEnvironment.getApplication()
                .getSharedPreferences("stand_in_play_services_push", Context.MODE_PRIVATE);
        String token = store.getString("token", null);
        if (token == null) {
            token = "fcm-" + UUID.randomUUID();
            store.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }
}
