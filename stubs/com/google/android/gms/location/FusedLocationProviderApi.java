package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play services' fused location provider: the device's last known location
 * from Android's LocationManager, GPS first, else network, or null.
 */
public class FusedLocationProviderApi {

    public Location getLastLocation(GoogleApiClient client) {
        // Needs no connected client, unlike the real API.
        return lastKnownLocation(client.getContext());
    }

    public static Location lastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return location != null ? location : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }
}
