// Stand-in for the fused location provider of Google Play services (a device service that isn't
// here): the client it hands out takes its fixes from the platform LocationManager's GPS provider
// and passes each one on as a LocationResult. Only the two calls the app makes are served.
package com.alrario.stubs;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationServices.class)
public class ShadowLocationServices {
    private static final Map<LocationCallback, LocationListener> LISTENERS = new WeakHashMap<>();

    @Implementation
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        LocationManager locations = context.getSystemService(LocationManager.class);
        return (FusedLocationProviderClient) Proxy.newProxyInstance(
                FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class},
                (proxy, method, args) -> {
                    String name = method.getName();
                    // Only this form of the call, with a request, a callback and a Looper, is
                    // served. Fixes come from the GPS provider with no minimum distance, and the
                    // request's priority is ignored.
                    if (name.equals("requestLocationUpdates") && args.length == 3 && args[2] instanceof Looper) {
                        LocationRequest request = (LocationRequest) args[0];
                        LocationCallback callback = (LocationCallback) args[1];
                        LocationListener listener = location ->
                                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                        LISTENERS.put(callback, listener);
                        locations.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                request.getMinUpdateIntervalMillis(), 0f, listener, (Looper) args[2]);
                        return Tasks.forResult(null);
                    }
                    if (name.equals("removeLocationUpdates") && args.length == 1 && args[0] instanceof LocationCallback) {
                        LocationListener listener = LISTENERS.remove(args[0]);
                        if (listener != null) locations.removeUpdates(listener);
                        return Tasks.forResult(null);
                    }
                    if (name.equals("toString")) return "StandInFusedLocationProviderClient";
                    if (name.equals("hashCode")) return System.identityHashCode(proxy);
                    if (name.equals("equals")) return proxy == args[0];
                    // Every other client call throws here, where the real fused provider client
                    // would serve it.
                    throw new UnsupportedOperationException(name + " is not served by the stand-in");
                });
    }
}
