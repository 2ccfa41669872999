/*
 * Shows two linked maps, one centred on a point and the other on that point's antipode, and keeps
 * them moving together. onCreate wires the coordinate fields and buttons, requests both map
 * fragments and builds the location client. onMapReady takes the first map delivered as baseMap
 * and the second as antipodesMap, and either the API connection or a fixed default supplies the
 * starting point. A camera move on either map recomputes the shared static myLocation and
 * antipodalLocation through calculateAntipodes and, unless that side's lock icon is showing, drags
 * the other map along, while the BaseScrolling and AntipodesScrolling flags stop each move from
 * feeding back. Map taps drop a marker pair, and marker taps fetch a street address off the main
 * thread.
 */
package com.wordpress.drasanor.pantipodes;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

/**
 * One activity object listens to both maps: marker and info window taps come from either map,
 * while map clicks and onCameraMove come only from baseMap.
 */
public class MapsActivity extends FragmentActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, GoogleMap.OnMapClickListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnCameraMoveListener {

    // Internal app Settings to change
    public static boolean SETTING_DEBUG_MODE = false;
    /**
     * When true, every base-map move that is not driven by the antipodes map also runs a land
     * search from the new antipodal point, on the main thread.
     */
    public static boolean SETTING_AUTO_FIND_LAND = false;
    public static LatLng SETTING_DEFAULT_LOCATION = new LatLng(-41.286, 174.776);  //Wellington
    /**
     * Zoom used by the Go button and by refreshLocation; camera drags keep whatever zoom the user
     * has.
     */
    public static int SETTING_ZOOM = 3;
    public static String SETTING_STATIC_MAP_URL = "http://maps.googleapis.com/maps/api/staticmap";

    // Permissions requested enums
    public static int PERMISSIONS_ACCESS_FINE_LOCATION = 0;
    public static int PERMISSIONS_WRITE_EXTERNAL_STORAGE = 0;

    // Constants for map colours and calculates
    public static float MAP_PIN_LAND_COLOUR = BitmapDescriptorFactory.HUE_GREEN;
    /**
     * Hue of the pins dropped by onMapClick; one options object builds both markers of a pair, so
     * both get this hue.
     */
    public static float MAP_PIN_MANUAL_COLOUR = BitmapDescriptorFactory.HUE_YELLOW;
    public static int MAP_LAND_COLOUR = 0xFF00FF00;  // Green
    public static int MAP_SEARCH_COLOUR = 0xFF000000;
    public static double MAP_METRES_PER_PIXEL_RATIO = 156543.03392;
    public static int MAP_SEARCH_MIN_ZOOM_LEVEL = 2;
    public static int MAP_SEARCH_MAX_ZOOM_LEVEL = 10;
    public static int MAP_EARTH_RADIUS = 6378137;


    /**
     * Each flag is set while its map's camera moves and cleared by that map's camera idle
     * listener. Each map's move handler checks the other map's flag, so a move it caused on the
     * other map is only displayed there, not sent back.
     */
    public static boolean AntipodesScrolling = false;
    public static boolean BaseScrolling = false;

    // Main Application
    private Activity                    mActivity;
    /**
     * Application context kept in a static so static helpers such as getAddressFromLatLng and the
     * info window adapter can build a Geocoder or views without an activity reference.
     */
    private static Context context;
    private GoogleApiClient mGoogleApiClient = null;
    /**
     * Created with the activity on the main thread, so runnables posted from worker threads run on
     * the UI thread, where views and markers can be changed.
     */
    private Handler mHandler = new Handler();
    /**
     * Set by onMarkerClick just before an address lookup, so the lookup's result reopens the info
     * window once and then clears the flag.
     */
    private boolean bMarkerClicked = false;
    /**
     * Markers placed by onMapClick; at most one pair exists, since each tap removes the previous
     * pair first.
     */
    private Marker mBaseMarker = null;
    private Marker mAntipodesMarker =null;

    // Variables
    public static LatLng myLocation;
    public static LatLng antipodalLocation;
    /**
     * bInitialLocationDetection turns true once a start location exists, from onConnected or the
     * default in onMapReady; base camera moves are ignored until then. bInitialLocationMovement
     * turns true on the first base move after that, and only then may antipodes-map moves drive
     * anything.
     */
    public static boolean bInitialLocationDetection=false;
    public static boolean bInitialLocationMovement=false;
    public static GoogleMap baseMap;
    public static GoogleMap antipodesMap;

    // View
    private EditText etLat;
    private EditText etLong;
    private TextView tvLatDir;
    private TextView tvLngDir;
    private TextView tvBaseMapInfo;
    public static TextView tvAntipodesMapInfo;
    /**
     * While ivLock shows, antipodes-map moves do not move the base map; while ivLock2 shows,
     * base-map moves do not move the antipodes map. The matching unlock icon shows while the link
     * is active.
     */
    public static ImageView ivLock;
    private static ImageView ivLock2;
    private static ImageView ivUnlock;
    private static ImageView ivUnlock2;
    /**
     * Both camera move handlers clear and hide this image whenever they move the antipodes map
     * along.
     */
    public static ImageView ivGoogleStaticMapTile;
    public static ProgressBar pbSearchMap;

    /**
     * Coordinate field that last took a tap or focus, kept so a camera move or zoomToLocation can
     * hide the soft keyboard from its window; null when no field is active.
     */
    private View vLatLngField;


    /**
     * Returns null until the first onCreate has run.
     */
    public static Context getAppContext() {
        return MapsActivity.context;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before anything else so getAppContext works for every later call. The statics below
        // are reset because they outlive the activity, and a recreated activity would otherwise
        // start with old maps and flags.
        MapsActivity.context = getApplicationContext();
        myLocation=null;
        antipodalLocation=null;
        bInitialLocationDetection=false;
        bInitialLocationMovement=false;
        AntipodesScrolling = false;
        BaseScrolling = false;
        baseMap =null;
        antipodesMap =null;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_maps);

        etLat = findViewById(R.id.etLatitude);
        etLong = findViewById(R.id.etLongitude);
        tvBaseMapInfo = findViewById(R.id.tvBaseMapInfo);
        tvAntipodesMapInfo = findViewById(R.id.tvAntipodesMapInfo);
        tvLatDir = findViewById(R.id.tvLatDir);
        tvLatDir.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping the letter flips the sign of the latitude text: from S every '-' is
                // removed, otherwise a '-' is prepended, so "12.5" becomes "-12.5". The text
                // watcher then sets the letter again from the new text.
                if ("S".contentEquals(tvLatDir.getText())){
                    etLat.setText(etLat.getText().toString().replace("-", ""));
                    tvLatDir.setText("N");
                } else {
                    etLat.setText("-" + etLat.getText());
                    tvLatDir.setText("S");
                }
            }
        });
        tvLngDir = findViewById(R.id.tvLngDir);
        tvLngDir.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same toggle for longitude, between W for negative and E.
                if ("W".contentEquals(tvLngDir.getText())){
                    etLong.setText(etLong.getText().toString().replace("-", ""));
                    tvLngDir.setText("E");
                } else {
                    etLong.setText("-" + etLong.getText());
                    tvLngDir.setText("W");
                }
            }
        });

        etLat.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                vLatLngField = v;
                // Both this click listener and the focus listener record the field and show the
                // keyboard; a tap on a field that already has focus reaches only this one.
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(etLat,InputMethodManager.SHOW_IMPLICIT);
            }
        });
        etLat.addTextChangedListener(new TextWatcher() {
            // Keeps the letter in step with any change, typed or set by code: a '-' anywhere in
            // the text means south.
            public void afterTextChanged(Editable s) {
                if (etLat.getText().toString().contains("-")){
                    tvLatDir.setText("S");
                } else{
                    tvLatDir.setText("N");
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void onTextChanged(CharSequence s, int start, int before, int count){}
        });

        etLat.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    vLatLngField = v;
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(etLat,InputMethodManager.SHOW_IMPLICIT);
                } else {
                    // Losing focus forgets the field and hides the keyboard.
                    vLatLngField =null;
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(),0);
                }
            }
        });

        etLong.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                vLatLngField = v;
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(etLong,InputMethodManager.SHOW_IMPLICIT);
            }
        });
        // Same rule for longitude: a '-' anywhere means west.
        etLong.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (etLong.getText().toString().contains("-")){
                    tvLngDir.setText("W");
                } else{
                    tvLngDir.setText("E");
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void onTextChanged(CharSequence s, int start, int before, int count){}
        });

        etLong.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    vLatLngField = v;
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(etLong,InputMethodManager.SHOW_IMPLICIT);
                } else {
                    vLatLngField=null;
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(),0);
                }
            }
        });

        ImageButton ibGo = findViewById(R.id.ibGo);
        ibGo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A field that holds no number, such as an empty one or a lone "-", moves nothing.
                double lat, lng;
                try {
                    lat = Double.parseDouble(etLat.getText().toString());
                    lng = Double.parseDouble (etLong.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                zoomToLocation(new LatLng(lat,lng), SETTING_ZOOM);
            }
        });
        ibGo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long press shows the button's content description as a toast; returning true
                // consumes the press, so no click follows. The other buttons use the same pattern.
                Toast.makeText(v.getContext(), v.getContentDescription(), Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        final ImageButton ibAutoFind = findViewById(R.id.ibFindLandMass);
        ibAutoFind.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Thread threadFindClosestLandMass;
                ibAutoFind.setVisibility(View.INVISIBLE);
                final FindLandMassActivity aFindLand = new FindLandMassActivity();
                threadFindClosestLandMass = new Thread(new Runnable() {
                    public void run() {
                        // The search runs off the main thread and reads the static
                        // antipodalLocation when the thread runs, not when the button was tapped.
                        aFindLand.FindNearestLandMass( MapsActivity.antipodalLocation);
                        // The button comes back when the search ends, so one search runs at a time.
                        mHandler.post(new Runnable() { public void run() { ibAutoFind.setVisibility(View.VISIBLE); } });
                    }
                });
                threadFindClosestLandMass.start();
            }
        });

        ibAutoFind.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(v.getContext(), v.getContentDescription(), Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        ImageButton ibSwitchMaps = findViewById(R.id.ibSwitchMaps);
        ibSwitchMaps.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Moves the base map to the antipodes map's centre and zoom, so zoomToLocation
                // puts the antipodes map on the base map's old point and the two views trade
                // places: base (-41.286, 174.776) and antipodes (41.286, -5.224) swap.
                zoomToLocation(antipodesMap.getCameraPosition().target, antipodesMap.getCameraPosition().zoom);
            }
        });
        ibSwitchMaps.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(v.getContext(), v.getContentDescription(), Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        ImageButton ibDonate = findViewById(R.id.ibDonate);
        ibDonate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the donation screen on top of this one.
                Intent intent = new Intent(getBaseContext(), DonationActivity.class);
                startActivity(intent);
            }
        });
        ibDonate.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(v.getContext(), v.getContentDescription(), Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        ivGoogleStaticMapTile = findViewById(R.id.ivGoogleStaticMapTile);
        ivGoogleStaticMapTile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        ivLock = findViewById(R.id.ivLock);
        // Both links start unlocked: lock icons hidden, unlock icons shown.
        ivLock.setVisibility(View.INVISIBLE);
        ivLock.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ivUnlock.setVisibility(View.VISIBLE);
                v.setVisibility(View.INVISIBLE);
                // Tapping the lock re-links the maps and snaps them together, recentring both on
                // the base point matching the antipodes view (the antipode of antipodalLocation)
                // at the antipodes map's zoom.
                zoomToLocation(calculateAntipodes(antipodalLocation), antipodesMap.getCameraPosition().zoom);
            }
        });

        ivUnlock = findViewById(R.id.ivUnlock);
        ivUnlock.setVisibility(View.VISIBLE);
        // Showing the lock stops later antipodes-map moves from moving the base map.
        ivUnlock.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.setVisibility(View.INVISIBLE);
                ivLock.setVisibility(View.VISIBLE);
            }
        });

        ivLock2 = findViewById(R.id.ivLock2);
        ivLock2.setVisibility(View.INVISIBLE);
        ivLock2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ivUnlock2.setVisibility(View.VISIBLE);
                v.setVisibility(View.INVISIBLE);
                // Re-links base-to-antipodes moves and recentres the antipodes map on the antipode
                // of the base centre, at the base map's zoom.
                zoomToLocation(myLocation, baseMap.getCameraPosition().zoom);
            }
        });

        ivUnlock2 = findViewById(R.id.ivUnlock2);
        ivUnlock2.setVisibility(View.VISIBLE);
        // Showing ivLock2 stops later base-map moves from moving the antipodes map.
        ivUnlock2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.setVisibility(View.INVISIBLE);
                ivLock2.setVisibility(View.VISIBLE);
            }
        });

        pbSearchMap = findViewById(R.id.pbLandSearch);
        pbSearchMap.setVisibility(View.INVISIBLE);

        // Both fragments report to onMapReady, and the order of those two callbacks decides which
        // map becomes baseMap.
        SupportMapFragment baseMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.basemap);
        baseMapFragment.getMapAsync(this);

        SupportMapFragment antipodesMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.antipodesmap);
        antipodesMapFragment.getMapAsync(this);

        //---- Connect to Google Api
        if (mGoogleApiClient == null) {
            // Connected in onStart and disconnected in onStop; onConnected supplies the first
            // location.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

    }


    @Override
    protected void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Disconnects only a connected client, so stopping before the connection completes does
        // nothing here.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Runs once per map. The my-location layer is enabled only when fine location is already
        // granted; otherwise permission is requested and the layer stays off on this map.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        } else {
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_ACCESS_FINE_LOCATION);
        }

        // Storage permission is requested on each map delivery until it is granted.
        if (ContextCompat.checkSelfPermission(MapsActivity.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSIONS_WRITE_EXTERNAL_STORAGE);
        }

        // Settings shared by both maps; marker and info window taps on either map reach this
        // activity.
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnInfoWindowClickListener(this);

        googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        googleMap.getUiSettings().setAllGesturesEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(true);

        // The first map delivered becomes the base map, and only it gets this activity's
        // onCameraMove and onMapClick.
        if (baseMap == null) {

            baseMap = googleMap;
            baseMap.setOnCameraMoveListener(this);
            baseMap.setOnMapClickListener(this);
            baseMap.getUiSettings().setMyLocationButtonEnabled(true);
            // Clears BaseScrolling once the base camera stops, letting antipodes-map moves drive
            // the base map again.
            baseMap.setOnCameraIdleListener( new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    BaseScrolling = false;
                }
            });
            baseMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(Marker marker) {
                }
            	@Override
                public void onMarkerDrag(Marker marker) {
                    // Dragging the base marker keeps the antipodes marker on its antipode at every
                    // step and at the drop.
                    mAntipodesMarker.setPosition(calculateAntipodes(marker.getPosition()));
                }
                @Override
                public void onMarkerDragEnd(Marker marker) {
                    mAntipodesMarker.setPosition(calculateAntipodes(marker.getPosition()));
                }
            });

        } else {

            antipodesMap = googleMap;
            antipodesMap.setOnCameraIdleListener( new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    AntipodesScrolling = false;
                }
            });

            antipodesMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                @Override
                public void onCameraMove() {
                    CameraPosition cameraPosition = antipodesMap.getCameraPosition();
                    // Ignored until the base map has moved once after a start location exists.
                    if (bInitialLocationMovement == true){
                        if (BaseScrolling != true) {                    //prevent circular fire
                            // This map is driving: mark it, take its centre as the new antipodal
                            // point and derive the base point from it.
                            AntipodesScrolling = true;
                            antipodalLocation=cameraPosition.target;
                            myLocation = calculateAntipodes(antipodalLocation);

                            displayMapInfo(cameraPosition, tvAntipodesMapInfo);

                            if (ivGoogleStaticMapTile.getVisibility() == View.VISIBLE){
                                ivGoogleStaticMapTile.setImageBitmap(null);
                                ivGoogleStaticMapTile.setVisibility(View.INVISIBLE);
                            }

                            // Drags the base map only while ivLock is hidden; with the lock shown
                            // the base map stays still, though the shared locations keep following
                            // this map.
                            if (!ivLock.isShown()){
                                baseMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, cameraPosition.zoom));
                            }
                        } else {
                            // The move came from the base map, so only the info text is refreshed.
                            displayMapInfo(cameraPosition, tvAntipodesMapInfo);
                        }
                    }
                }
            });

            antipodesMap.getUiSettings().setMyLocationButtonEnabled(false);
            // Mirror of the base map's drag listener: the base marker follows the antipode of the
            // dragged antipodes marker.
            antipodesMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(Marker marker) {
                }
                @Override
                public void onMarkerDrag(Marker marker) {
                    mBaseMarker.setPosition(calculateAntipodes(marker.getPosition()));
                }
                @Override
                public void onMarkerDragEnd(Marker marker) {
                    mBaseMarker.setPosition(calculateAntipodes(marker.getPosition()));
                }
            });


            antipodesMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    // Returning null here keeps the default window frame and fills its inside from
                    // getInfoContents: a bold centred title and, only when the marker has a
                    // snippet, a grey line beneath it.
                    return null;
                }
                @Override
                public View getInfoContents(Marker marker) {
                    LinearLayout info = new LinearLayout(MapsActivity.getAppContext());
                    info.setOrientation(LinearLayout.VERTICAL);
                    TextView title = new TextView(MapsActivity.getAppContext());
                    title.setTextColor(Color.BLACK);
                    title.setGravity(Gravity.CENTER);
                    title.setTypeface(null, Typeface.BOLD);
                    title.setText(marker.getTitle());

                    TextView snippet = new TextView(MapsActivity.getAppContext());
                    snippet.setTextColor(Color.GRAY);

                    info.addView(title);
                    if (marker.getSnippet()!=null){
                        snippet.setText(marker.getSnippet());
                        info.addView(snippet);
                    }
                    return info;
                    }
            });


            // The default location is used only when onConnected has not already supplied a
            // location. Setting bInitialLocationDetection here also makes onConnected skip its own
            // lookup. Either way both maps now start from that location.
            if (myLocation==null) {
                myLocation = SETTING_DEFAULT_LOCATION;
                antipodalLocation = calculateAntipodes(myLocation);
                bInitialLocationDetection = true;
            }
            // Both maps exist by now, which zoomToLocation inside refreshLocation needs.
            refreshLocation();
        }
    }

    /**
     * With true it hides both base-map lock icons and shows the bar at 0 of barMax; with false it
     * hides the bar and shows only ivUnlock2, so the base link comes back unlocked.
     */
    public static void InitProgressBar(boolean bEnabled, int barMax){
        if (bEnabled){
            ivLock2.setVisibility(View.INVISIBLE);
            ivUnlock2.setVisibility(View.INVISIBLE);
            pbSearchMap.setVisibility(View.VISIBLE);
            pbSearchMap.setMax(barMax);
            pbSearchMap.setProgress(0);
        }else {
            pbSearchMap.setVisibility(View.INVISIBLE);
            ivUnlock2.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {

        // The lookup runs once: a location already set here or by onMapReady's default skips it.
        if (bInitialLocationDetection==false) {

            // Without fine or coarse permission it returns with the flag still false, so a later
            // connection tries again.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            Location myLoc = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            // getLastLocation gives null when there is no recent fix, and the default location is
            // used then.
            if (myLoc==null) {
                myLocation = SETTING_DEFAULT_LOCATION;
            } else {
                myLocation = new LatLng(myLoc.getLatitude(),
                        myLoc.getLongitude());
            }

            antipodalLocation = calculateAntipodes(myLocation);

            if (myLocation != null) {
                bInitialLocationDetection = true;
            }

            // Maps that are not delivered yet start from this location in onMapReady.
            if (antipodesMap != null) refreshLocation();
        }
    }


    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onLocationChanged(Location location) {
        refreshLocation();
    }

    @Override
    public void onCameraMove() {
        // Base map camera listener, the mirror of the antipodes listener set in onMapReady.
        CameraPosition cameraPosition = baseMap.getCameraPosition();
        if (bInitialLocationDetection==true){
            // The first base move after a start location exists enables the antipodes listener.
            bInitialLocationMovement  = true;

            if (vLatLngField!=null){
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(vLatLngField.getWindowToken(),0);
                vLatLngField=null;
            }

            // The base map is driving: mark it and derive the antipode from its centre.
            if (AntipodesScrolling != true) {
                BaseScrolling=true;
                myLocation = cameraPosition.target;
                antipodalLocation = calculateAntipodes(myLocation);

                displayLocation(myLocation, false);
                displayMapInfo(cameraPosition, tvBaseMapInfo);

                // With ivLock2 hidden, the antipodes map follows at the same zoom, and any static
                // tile image is cleared first.
                if (!ivLock2.isShown()){
                    if (ivGoogleStaticMapTile.getVisibility() == View.VISIBLE){
                        ivGoogleStaticMapTile.setImageBitmap(null);
                        ivGoogleStaticMapTile.setVisibility(View.INVISIBLE);
                    }
                    antipodesMap.moveCamera(CameraUpdateFactory.newLatLngZoom(antipodalLocation,cameraPosition.zoom));
                }

                // The search runs on the main thread for every such move.
                if (MapsActivity.SETTING_AUTO_FIND_LAND){
                    FindLandMassActivity aFindLand = new FindLandMassActivity();
                    aFindLand.FindNearestLandMass(antipodalLocation);
                }

            } else {
                // The move was caused by the antipodes map, whose listener already updated
                // myLocation; only the fields and info text change.
                displayLocation(myLocation, false);
                displayMapInfo(cameraPosition, tvBaseMapInfo);
            }
        }
    }

    @Override
    public void onBackPressed(){
        finish();
    }//onBackPressed

    /**
     * Needs both maps, through zoomToLocation.
     */
    public void refreshLocation() {
        zoomToLocation(myLocation, SETTING_ZOOM);
        displayLocation(myLocation, true);
    }

    public void displayLocation(LatLng location, boolean bToast ) {
        String latDir ;
        String lngDir;

        // Zero counts as N and E. For (-41.286, 174.776) the fields get "-41.29" and "174.78", the
        // letters S and E, and with bToast the toast reads "Location : -41.29 S  174.78 E".
        if (location.latitude < 0) {
            latDir ="S";
        } else {
            latDir = "N";
        }
        if (location.longitude < 0) {
            lngDir = "W";
        } else {
            lngDir = "E";
        }
        tvLatDir.setText(latDir);
        tvLngDir.setText(lngDir);

        String lat,lng;
        // Locale.US keeps the '.' that Go's Double.parseDouble reads back.
        lat = String.format(Locale.US, "%.2f",location.latitude);
        lng = String.format(Locale.US, "%.2f",location.longitude);
        // Setting the text fires the field watchers, which set the letters again from the '-' sign
        // and agree with the values above.
        etLat.setText(lat);
        etLong.setText(lng);

        if (bToast){
            Toast.makeText(this, "Location : " + lat +" " + latDir + "  "+ lng + " "+ lngDir
                    , Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the default locale, so the decimal mark may differ from the coordinate fields; this
     * text is only displayed. Target (41.286, -5.224) at zoom 3 gives "41.29, -5.22  Zoom:3.0".
     */
    private void displayMapInfo(CameraPosition mapPosition, TextView textbox){
        String lat = String.format("%.2f", mapPosition.target.latitude);
        String lng = String.format("%.2f", mapPosition.target.longitude);
        String zoom = String.format("%.1f", mapPosition.zoom);

        textbox.setText(lat.concat(", ").concat(lng).concat("  Zoom:").concat(zoom));
    }


    /**
     * Negates the latitude and shifts the longitude by 180 degrees: a negative longitude gains
     * 180, any other becomes minus its distance from 180, so inputs within -180..180 stay in that
     * range. (-41.286, 174.776) gives (41.286, -5.224); longitude -70 gives 110, and 0 gives -180.
     */
    public static LatLng calculateAntipodes(LatLng original) {
        //calculate Antipodes
        Double oLat, oLng, cLat, cLng;

        oLat = original.latitude;
        oLng = original.longitude;

        cLat = oLat * -1;
        cLng = (oLng < 0) ? oLng + 180 : (180 - oLng) * -1;
        return new LatLng(cLat, cLng);
    }

    /**
     * Both maps must exist. Hides the keyboard, makes lLocation the shared base point, then moves
     * the base map there and the antipodes map to its antipode, both at fZoom.
     */
    private void zoomToLocation(LatLng lLocation, float fZoom) {
        
        if (vLatLngField!=null){
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(vLatLngField.getWindowToken(),0);
            vLatLngField=null;
        }

        myLocation = lLocation;
        baseMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation,fZoom));
        antipodalLocation = calculateAntipodes(myLocation);
        antipodesMap.moveCamera(CameraUpdateFactory.newLatLngZoom(antipodalLocation,fZoom));
    }


    @Override
    public void onMapClick(LatLng latLng) {

        // One options object builds both markers: after the base marker is added, its position is
        // switched to the antipode for the second.
        final MarkerOptions options = new MarkerOptions().position(latLng);
        options.icon(BitmapDescriptorFactory.defaultMarker(MAP_PIN_MANUAL_COLOUR));
        options.draggable(true);
        options.alpha(1);

        // The old pair is removed first, so only one pair exists.
        if (mBaseMarker != null){
            mBaseMarker.remove();
            mBaseMarker = null;
        }

        mBaseMarker = baseMap.addMarker(options);

        options.position(calculateAntipodes(latLng));

        if (mAntipodesMarker != null){
            mAntipodesMarker.remove();
            mAntipodesMarker = null;
        }

        mAntipodesMarker = antipodesMap.addMarker(options);

        // Recentres both maps on the tapped point at the current base zoom.
        zoomToLocation(latLng, baseMap.getCameraPosition().zoom);
    }


    public static String getAddressFromLatLng(LatLng latLng){
        String address = "";
        // Geocoder lookups block, which is why UpdateMarkerInfoThread runs this off the main
        // thread.
        final Geocoder geocoder = new Geocoder(MapsActivity.getAppContext());

        // Any failure, including no result, where get(0) on an empty list throws, leaves the
        // address empty, so "Unknown address" is returned.
        try {
            address = geocoder.getFromLocation(latLng.latitude, latLng.longitude,1).get(0).getAddressLine(0);
        }catch (Exception e){

        };

        if (address=="") address = "Unknown address";
        return address;
    }


    @Override
    public boolean onMarkerClick(Marker marker) {
        // A missing title, or one still starting with "Unknown", starts a lookup; a marker with an
        // address just shows it. Returning false lets the map's default handling, centring on the
        // marker and opening its info window, run as well.
        if (marker.getTitle()==null || marker.getTitle().startsWith("Unknown")) {
            bMarkerClicked = true;
            marker.setTitle("Unknown address");
            UpdateMarkerInfoThread(marker);
        }
        marker.showInfoWindow();

        return false;
    }



    /**
     * Geocodes the marker's position on a new thread and posts the title back through mHandler,
     * since markers may only be changed on the main thread. The position is read before the thread
     * starts.
     */
    private void UpdateMarkerInfoThread(final Marker marker){
        final LatLng latLng = marker.getPosition();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String sAddress = getAddressFromLatLng(latLng);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        marker.setTitle(sAddress);
                        // Reopens the info window so the new title shows, but only for a lookup
                        // that followed a click.
                        if (bMarkerClicked){
                            marker.showInfoWindow();
                            bMarkerClicked = false;
                        }
                    }
                });
            }
        }).start();
    }


    @Override
    public void onInfoWindowClick(Marker marker) {
    }


}
