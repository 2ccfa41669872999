/*
 * Runs the find-nearest-land search of MapsActivity end to end under Robolectric, against a local
 * StaticMapServer that serves the sample land file. start() builds a fresh server and writes its
 * URL into the static MapsActivity.SETTING_STATIC_MAP_URL before the activity is built. stop()
 * clears the static switches that single tests turn on, since static fields carry over into the
 * next test. go() types coordinates and taps Go, and find() taps Find and pumps the main looper
 * until the search's closing toast. The tests then read the markers, lines and circles recorded on
 * MapsActivity.antipodesMap.
 */
package com.wordpress.drasanor.pantipodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import staticmap.StaticMapServer;

/** Find nearest land, against the static map stand-in serving the sample land file. */
@RunWith(RobolectricTestRunner.class)
public class FindLandTest {
    /**
     * find() stops polling only when the latest toast is one of these, so an earlier toast such as
     * the startup location toast keeps it waiting.
     */
    private static final List<String> LAST_TOASTS = Arrays.asList("Land found.", "Antipodes is land.",
            "No land found close to that location.", "Problem occurred while loading Google Static map database.");

    private StaticMapServer server;
    private MapsActivity activity;

    @Before
    public void start() throws Exception {
        server = new StaticMapServer(new File("stubs/staticmap/land.txt"));
        // Set before the activity is built, so the activity never sees a URL left by an earlier
        // test's server, which is stopped by then.
        MapsActivity.SETTING_STATIC_MAP_URL = server.url();
        activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // Runs the work that setup posted to the main thread, so the screen is settled before a
        // test types or taps.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        // Resetting these keeps one test's debug or auto-find mode out of the next, since the
        // switches are static and outlive the activity.
        MapsActivity.SETTING_AUTO_FIND_LAND = false;
        MapsActivity.SETTING_DEBUG_MODE = false;
        server.stop();
    }

    private void go(String lat, String lng) {
        ((EditText) activity.findViewById(R.id.etLatitude)).setText(lat);
        ((EditText) activity.findViewById(R.id.etLongitude)).setText(lng);
        activity.findViewById(R.id.ibGo).performClick();
    }

    /** Taps Find and runs the main looper until the search's last toast. */
    private String find() throws InterruptedException {
        activity.findViewById(R.id.ibFindLandMass).performClick();
        // Sixty-second limit: the assertion fails the test rather than looping forever when no
        // closing toast comes.
        long end = System.currentTimeMillis() + 60000;
        while (!LAST_TOASTS.contains(ShadowToast.getTextOfLatestToast())) {
            assertTrue("the search did not end", System.currentTimeMillis() < end);
            // The sleep gives the search's background work time to post, and idle() then runs
            // those posts, toasts included.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pbLandSearch).getVisibility());
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * From -40, 169.5 the antipode is 40, -10.5: the latitude is negated and the longitude becomes
     * 169.5 - 180. Marker 0 is that antipode with the blue dot, marker 1 is the green land marker,
     * and each snippet names the other's position to two decimals.
     */
    private void assertLandFoundOffPortugal() {
        List<Marker> markers = MapsActivity.antipodesMap.markers;
        assertEquals(2, markers.size());
        Marker antipode = markers.get(0), land = markers.get(1);
        assertEquals(40, antipode.getPosition().latitude, 1e-6);
        assertEquals(-10.5, antipode.getPosition().longitude, 1e-6);
        assertEquals(R.drawable.blue_dot, antipode.icon.resourceId);
        assertEquals(BitmapDescriptorFactory.HUE_GREEN, land.icon.hue, 0);
        // the coast of the sample's Iberia lies between 38.7,-9.5 and 41.0,-8.7
        assertTrue(land.getPosition().longitude > -9.5 && land.getPosition().longitude < -8.7);
        assertTrue(antipode.getSnippet().endsWith(" km away from\nclosest land at "
                + String.format("%.2f,%.2f", land.getPosition().latitude, land.getPosition().longitude)));
        assertTrue(land.getSnippet().endsWith(" km away from\nantipodes location 40.00,-10.50"));
        assertEquals(1, MapsActivity.antipodesMap.polylines.size());
        assertEquals(1, MapsActivity.antipodesMap.circles.size());
    }

    @Test
    public void landNearASeaAntipodeIsMarkedAndItsPinShowsItsSnippet() throws Exception {
        go("-40", "169.5");
        assertEquals("Land found.", find());
        assertLandFoundOffPortugal();

        Marker land = MapsActivity.antipodesMap.markers.get(1);
        // The tap goes through the activity's marker listener. The window it opens is added to the
        // map fragment's view, and the window's second child holds the snippet in grey.
        MapsActivity.antipodesMap.clickMarker(land);
        ViewGroup face = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.antipodesmap).getView();
        TextView snippet = (TextView) ((LinearLayout) face.getChildAt(0)).getChildAt(1);
        assertEquals(land.getSnippet(), snippet.getText().toString());
        assertEquals(Color.GRAY, snippet.getCurrentTextColor());
    }

    @Test
    public void antipodeOnLandIsSaidSo() throws Exception {
        // There is no go() here, so the search starts from the default location. Its antipode,
        // 41.286, -5.224, lies on the sample's land, so only the antipode marker is set, and it
        // has no distance snippet.
        assertEquals("Antipodes is land.", find());
        Marker antipode = MapsActivity.antipodesMap.markers.get(0);
        assertEquals(41.286, antipode.getPosition().latitude, 1e-6);
        assertNull(antipode.getSnippet());
    }

    @Test
    public void noLandWithinReach() throws Exception {
        // The antipode here is -70, -60, and the sample has no land within reach of it, so no
        // marker is left.
        go("70", "120");
        assertEquals("No land found close to that location.", find());
        assertEquals(0, MapsActivity.antipodesMap.markers.size());
    }

    @Test
    public void unreachableServiceIsReported() throws Exception {
        // With the server stopped the fetch fails, and the search ends with the database error
        // toast after an earlier toast about the service.
        server.stop();
        assertEquals("Problem occurred while loading Google Static map database.", find());
        assertTrue(ShadowToast.showedToast("Google Static Map service can't be reached right now."));

        // the same search finds land once the service is back
        FindLandMassActivity search = new FindLandMassActivity();
        // FindNearestLandMass called directly gives null while the service is down. With a new
        // server at a new URL it gives the antipode itself, since that point is land. The field is
        // reassigned so that stop() shuts down the new server.
        assertNull(search.FindNearestLandMass(MapsActivity.antipodalLocation));
        server = new StaticMapServer(new File("stubs/staticmap/land.txt"));
        MapsActivity.SETTING_STATIC_MAP_URL = server.url();
        assertEquals(MapsActivity.antipodalLocation, search.FindNearestLandMass(MapsActivity.antipodalLocation));
    }

    @Test
    public void autoFindSearchesOnEachPanOfTheBaseMap() {
        MapsActivity.SETTING_AUTO_FIND_LAND = true;
        // moveCamera on this map runs the move and idle listeners on the calling thread, so one
        // idle() is enough and find() is not needed.
        MapsActivity.baseMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-40, 169.5), 3));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Land found.", ShadowToast.getTextOfLatestToast());
        assertLandFoundOffPortugal();
    }

    @Test
    public void debugModeShowsAndSavesTheSearchedTiles() throws Exception {
        MapsActivity.SETTING_DEBUG_MODE = true;
        go("-40", "169.5");
        assertEquals("Land found.", find());

        ImageView tile = (ImageView) activity.findViewById(R.id.ivGoogleStaticMapTile);
        assertEquals(View.VISIBLE, tile.getVisibility());
        assertTrue(tile.getDrawable() != null);
        // Debug mode writes fetched tiles, and copies with the searched pixels painted, into a
        // Pantipodes folder on external storage.
        File folder = new File(Environment.getExternalStorageDirectory(), "Pantipodes");
        Bitmap fetched = BitmapFactory.decodeFile(new File(folder, "1-1_9.png").getPath());
        Bitmap searched = BitmapFactory.decodeFile(new File(folder, "1-1_9_searched.png").getPath());
        // the search's first ring lies one pixel around the centre pixel (319, 319)
        assertEquals(Color.BLUE, fetched.getPixel(318, 318));
        // The same pixel is blue in the fetched tile and MAP_SEARCH_COLOUR in the searched copy,
        // because the search painted over it.
        assertEquals(MapsActivity.MAP_SEARCH_COLOUR, searched.getPixel(318, 318));
        assertTrue(new File(folder, "1-1_8_searched.png").exists());
    }
}
