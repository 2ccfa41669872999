/*
 * Checks MapsActivity's screen under Robolectric. It covers where the two maps start, the Go
 * button and direction labels, how each map follows the other until unlocked, the switch button,
 * and pin pairs with their address windows. It also covers button hints, the Donate screen, Back,
 * the soft keyboard and the my-location button. Tests reach the maps through MapsActivity's static
 * baseMap and antipodesMap, read their recorded camera and markers, and stand in for touches with
 * click, clickMarker and dragMarker. Every expected antipode follows one rule: the latitude is
 * negated and the longitude moves by 180 degrees, so 174.776 gives -5.224 and -20 gives 160.
 */
package com.wordpress.drasanor.pantipodes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {
    private MapsActivity activity;

    /**
     * setup() takes the activity through create, start, resume and visible, and idle() then runs
     * what that posted to the main thread.
     */
    private void launch() {
        activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private static void pan(GoogleMap map, double lat, double lng, float zoom) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
    }

    /**
     * Positions are compared to within 1e-6 because antipodes are computed in double arithmetic.
     */
    private static void assertAt(double lat, double lng, LatLng position) {
        assertEquals(lat, position.latitude, 1e-6);
        assertEquals(lng, position.longitude, 1e-6);
    }

    private static void assertCamera(GoogleMap map, double lat, double lng, float zoom) {
        CameraPosition camera = map.getCameraPosition();
        assertAt(lat, lng, camera.target);
        // Zoom is compared exactly, since each expected zoom is the value a map was moved to.
        assertEquals(zoom, camera.zoom, 0);
    }

    /**
     * The launcher entry is MapsActivity. It starts at -41.286, 174.776 with its antipode at
     * 41.286, -5.224, both at zoom 3. Fields and labels show two decimals, and the app asks for
     * write access to external storage.
     */
    @Test
    public void startShowsDefaultLocationAndItsAntipode() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MapsActivity.class.getName(), launcher.getComponent().getClassName());

        launch();
        assertCamera(MapsActivity.baseMap, -41.286, 174.776, 3);
        assertCamera(MapsActivity.antipodesMap, 41.286, -5.224, 3);
        assertEquals("-41.29", text(R.id.etLatitude));
        assertEquals("174.78", text(R.id.etLongitude));
        assertEquals("S", text(R.id.tvLatDir));
        assertEquals("E", text(R.id.tvLngDir));
        assertEquals("-41.29, 174.78  Zoom:3.0", text(R.id.tvBaseMapInfo));
        assertEquals("41.29, -5.22  Zoom:3.0", text(R.id.tvAntipodesMapInfo));
        assertEquals("Location : -41.29 S  174.78 E", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    @Config(qualifiers = "+de-rDE")
    public void goMovesBothMapsAndDirectionLabelsFollowTheSign() {
        launch();
        // in a decimal-comma locale the shown location is still one that Go reads back
        click(R.id.ibGo);
        // In a German locale, Go after launch still reads the shown value back, so the base camera
        // lands on the rounded -41.29, 174.78.
        assertCamera(MapsActivity.baseMap, -41.29, 174.78, 3);
        // a field that holds no number moves nothing
        ((EditText) activity.findViewById(R.id.etLatitude)).setText("-");
        click(R.id.ibGo);
        assertCamera(MapsActivity.baseMap, -41.29, 174.78, 3);

        ((EditText) activity.findViewById(R.id.etLatitude)).setText("10");
        ((EditText) activity.findViewById(R.id.etLongitude)).setText("-20");
        // The direction labels follow the typed sign at once, before Go is pressed: 10 gives N and
        // -20 gives W.
        assertEquals("N", text(R.id.tvLatDir));
        assertEquals("W", text(R.id.tvLngDir));

        click(R.id.ibGo);
        assertCamera(MapsActivity.baseMap, 10, -20, 3);
        assertCamera(MapsActivity.antipodesMap, -10, 160, 3);

        // Tapping a direction label flips the sign of its field and rewrites it with two decimals:
        // 10 becomes -10.00 with S, and -20 becomes 20.00 with E.
        click(R.id.tvLatDir);
        assertEquals("-10.00", text(R.id.etLatitude));
        assertEquals("S", text(R.id.tvLatDir));
        click(R.id.tvLngDir);
        assertEquals("20.00", text(R.id.etLongitude));
        assertEquals("E", text(R.id.tvLngDir));
    }

    @Test
    public void mapsFollowEachOtherUntilLockedAndRealignWhenRelocked() {
        launch();
        // While locked, each pan moves the other map to its antipode at the same zoom, so 20, 30
        // gives -20, -150. The fields and info labels take the base map's centre.
        pan(MapsActivity.baseMap, 20, 30, 5);
        assertCamera(MapsActivity.antipodesMap, -20, -150, 5);
        assertEquals("20.00", text(R.id.etLatitude));
        assertEquals("30.00", text(R.id.etLongitude));
        assertEquals("20.00, 30.00  Zoom:5.0", text(R.id.tvBaseMapInfo));
        assertEquals("-20.00, -150.00  Zoom:5.0", text(R.id.tvAntipodesMapInfo));

        // Following works both ways: the antipodes map at -10, -100 puts the base map at 10, 80.
        pan(MapsActivity.antipodesMap, -10, -100, 4);
        assertCamera(MapsActivity.baseMap, 10, 80, 4);

        // ivUnlock frees the antipodes map. ivLock then realigns the base map to the antipode of
        // the antipodes map's new centre, so 0, 0 gives 0, -180 rather than 180.
        click(R.id.ivUnlock);
        pan(MapsActivity.antipodesMap, 0, 0, 4);
        assertCamera(MapsActivity.baseMap, 10, 80, 4);
        click(R.id.ivLock);
        assertCamera(MapsActivity.baseMap, 0, -180, 4);
        assertCamera(MapsActivity.antipodesMap, 0, 0, 4);

        // ivUnlock2 and ivLock2 do the same with the roles swapped: the antipodes map stays put
        // while the base map pans, then jumps to -30, -140 on relock.
        click(R.id.ivUnlock2);
        pan(MapsActivity.baseMap, 30, 40, 4);
        assertCamera(MapsActivity.antipodesMap, 0, 0, 4);
        click(R.id.ivLock2);
        assertCamera(MapsActivity.antipodesMap, -30, -140, 4);
    }

    @Test
    public void switchPutsTheBaseMapAtTheAntipodesView() {
        launch();
        // Switching swaps the two cameras.
        click(R.id.ibSwitchMaps);
        assertCamera(MapsActivity.baseMap, 41.286, -5.224, 3);
        assertCamera(MapsActivity.antipodesMap, -41.286, 174.776, 3);
    }

    @Test
    public void tapPutsOnePinPairAndDraggingEitherKeepsTheOtherAtItsAntipode() {
        launch();
        // A second tap replaces the first pin pair rather than adding one, so each map holds one
        // marker.
        MapsActivity.baseMap.click(new LatLng(50, -100));
        MapsActivity.baseMap.click(new LatLng(-30, 150));
        assertEquals(1, MapsActivity.baseMap.markers.size());
        assertEquals(1, MapsActivity.antipodesMap.markers.size());
        Marker basePin = MapsActivity.baseMap.markers.get(0);
        Marker antipodesPin = MapsActivity.antipodesMap.markers.get(0);
        assertAt(-30, 150, basePin.getPosition());
        assertAt(30, -30, antipodesPin.getPosition());
        assertEquals(BitmapDescriptorFactory.HUE_YELLOW, antipodesPin.icon.hue, 0);
        assertTrue(antipodesPin.draggable);

        // Dragging either pin moves the other to its antipode. The base pin at -35, 140 puts the
        // yellow pin at 35, -40, and the yellow pin at 10, 20 puts the base pin at -10, -160.
        MapsActivity.baseMap.dragMarker(basePin, new LatLng(-35, 140));
        assertAt(35, -40, antipodesPin.getPosition());
        MapsActivity.antipodesMap.dragMarker(antipodesPin, new LatLng(10, 20));
        assertAt(-10, -160, basePin.getPosition());
    }

    /** Answers one address, or none while address is null. */
    @Implements(Geocoder.class)
    public static class OneAddressGeocoder {
        static String address;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> addresses = new ArrayList<>();
            if (address != null) {
                addresses.add(new Address(Locale.US));
                addresses.get(0).setAddressLine(0, address);
            }
            return addresses;
        }
    }

    @Test
    @Config(shadows = OneAddressGeocoder.class)
    public void tappedPinShowsItsAddressOrUnknownAddress() throws Exception {
        launch();
        MapsActivity.baseMap.click(new LatLng(-30, 150));
        Marker pin = MapsActivity.antipodesMap.markers.get(0);
        ViewGroup face = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.antipodesmap).getView();

        // Each marker tap starts an address lookup whose answer is posted back to the main looper,
        // hence waitForPost.
        OneAddressGeocoder.address = null;
        MapsActivity.antipodesMap.clickMarker(pin);
        waitForPost();
        assertEquals("Unknown address", pin.getTitle());

        OneAddressGeocoder.address = "1 Calle Mayor, Teruel";
        MapsActivity.antipodesMap.clickMarker(pin);
        long end = System.currentTimeMillis() + 10000;
        while (!"1 Calle Mayor, Teruel".equals(pin.getTitle()) && System.currentTimeMillis() < end) waitForPost();
        // The map's view holds only the latest window, and that window holds only a bold, centred
        // title, with no snippet line.
        assertEquals(1, face.getChildCount());
        LinearLayout window = (LinearLayout) face.getChildAt(0);
        assertEquals(1, window.getChildCount());
        TextView title = (TextView) window.getChildAt(0);
        assertEquals("1 Calle Mayor, Teruel", title.getText().toString());
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
        assertEquals(Gravity.CENTER, title.getGravity());
    }

    /** Waits for the address lookup's thread to post its answer, then runs it. */
    private static void waitForPost() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void buttonsShowTheirHintDonateOpensItsScreenAndBackCloses() {
        launch();
        // A long press on each of these buttons toasts its content description.
        for (int id : new int[]{R.id.ibGo, R.id.ibFindLandMass, R.id.ibSwitchMaps, R.id.ibDonate}) {
            View button = activity.findViewById(id);
            assertTrue(button.performLongClick());
            assertEquals(button.getContentDescription().toString(), ShadowToast.getTextOfLatestToast());
        }

        click(R.id.ibDonate);
        // Donate starts DonationActivity, which is then built from the recorded intent to check
        // that it shows.
        Intent donate = shadowOf(activity).getNextStartedActivity();
        assertEquals(DonationActivity.class.getName(), donate.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(DonationActivity.class, donate).setup().get()
                .getWindow().getDecorView().isShown());

        // Back, sent as a full key press, finishes the main activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keyboardOpensOnACoordinateFieldAndClosesOnMapMoveOrJump() {
        launch();
        ShadowInputMethodManager keyboard = shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
        // A pan with no field tapped leaves the keyboard shut. Tapping a coordinate field opens
        // it, and a later pan or a map switch closes it.
        pan(MapsActivity.baseMap, 5, 5, 3);
        assertFalse(keyboard.isSoftInputVisible());
        click(R.id.etLongitude);
        assertTrue(keyboard.isSoftInputVisible());
        pan(MapsActivity.baseMap, 6, 6, 3);
        assertFalse(keyboard.isSoftInputVisible());

        click(R.id.etLatitude);
        assertTrue(keyboard.isSoftInputVisible());
        click(R.id.ibSwitchMaps);
        assertFalse(keyboard.isSoftInputVisible());
    }

    @Test
    public void myLocationButtonMovesTheBaseMapThereAndTheAntipodesMapFollows() {
        // Grants fine location and sets a GPS last known location of 51.5, -0.12 for the location
        // code to read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5);
        here.setLongitude(-0.12);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // the location client may answer before the maps are delivered: both maps start there
        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class).create();
        // onConnected runs after create but before start and resume, so the location arrives
        // before the maps are ready. Both maps still start there, with the antipode at -51.5,
        // 179.88.
        controller.get().onConnected(null);
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        assertCamera(MapsActivity.baseMap, 51.5, -0.12, 3);
        assertCamera(MapsActivity.antipodesMap, -51.5, 179.88, 3);

        pan(MapsActivity.baseMap, 0, 0, 3);
        // The button moves the base map only if my-location and its button were enabled, which
        // this GoogleMap checks. It keeps zoom 3, and the antipodes map follows.
        MapsActivity.baseMap.clickMyLocationButton();
        assertCamera(MapsActivity.baseMap, 51.5, -0.12, 3);
        assertCamera(MapsActivity.antipodesMap, -51.5, 179.88, 3);
    }
}
