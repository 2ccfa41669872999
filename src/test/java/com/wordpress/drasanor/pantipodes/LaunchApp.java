/*
 * Opens the app as the launcher would and prints what the first screen shows. It asserts nothing,
 * so it fails only when something it calls throws. The local StaticMapServer's URL goes into the
 * static setting before the activity is built, and the server is stopped once everything is
 * printed.
 */
package com.wordpress.drasanor.pantipodes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import staticmap.StaticMapServer;

/**
 * The start (README): opens the app under Robolectric as the launcher would, with the static map
 * stand-in serving the sample land file, and prints what the screen shows. Its name does not end
 * in Test, so a plain mvn test leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        StaticMapServer server = new StaticMapServer(new File("stubs/staticmap/land.txt"));
        MapsActivity.SETTING_STATIC_MAP_URL = server.url();

        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the package's manifest, so the class built below is
        // whichever activity the manifest marks as the launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Runs what setup posted to the main thread, so the printed labels and cameras are the
        // settled ones.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Screen: " + activity.getClass().getSimpleName());
        System.out.println("Latitude:  " + text(activity, R.id.etLatitude) + " " + text(activity, R.id.tvLatDir));
        System.out.println("Longitude: " + text(activity, R.id.etLongitude) + " " + text(activity, R.id.tvLngDir));
        System.out.println("Base map label:      " + text(activity, R.id.tvBaseMapInfo));
        System.out.println("Antipodes map label: " + text(activity, R.id.tvAntipodesMapInfo));
        System.out.println("Base map camera:      " + camera(MapsActivity.baseMap));
        System.out.println("Antipodes map camera: " + camera(MapsActivity.antipodesMap));
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        server.stop();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String camera(GoogleMap map) {
        CameraPosition camera = map.getCameraPosition();
        // A camera at -41.286, 174.776 with zoom 3 prints as "-41.29, 174.78, zoom 3": two
        // decimals and a whole zoom, formatted in the default locale.
        return String.format("%.2f, %.2f, zoom %.0f", camera.target.latitude, camera.target.longitude, camera.zoom);
    }
}
