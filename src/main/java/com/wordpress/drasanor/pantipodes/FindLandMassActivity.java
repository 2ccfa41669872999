package com.wordpress.drasanor.pantipodes;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

public class FindLandMassActivity {

    //MAP DATA ================================================================
    private int MAP_MAX_WIDTH_TILES = 1; //maximum size of search area in Google Maps tiles (1x1)
    /**
     * Radius in tiles around the centre. Width 1 gives 0, width 3 gives 1. The width must be odd
     * so that a centre tile exists.
     */
    private int MAP_MAX_RADIUS_TILES = (MAP_MAX_WIDTH_TILES - 1)/2;
    /**
     * 1-based index of the centre tile. Arrays are indexed with this value minus 1 throughout.
     */
    private int MAP_CENTRE_TILE = MAP_MAX_RADIUS_TILES + 1; //offset to centre tile
    private int MAP_TILE_WIDTH_PX = 639; //edge length of Google Maps static tile (in pixels)
    /**
     * For the 639-pixel tile this is 319 pixels on each side, plus the centre pixel 320, which
     * gives 639. An odd width keeps the source on a single pixel.
     */
    private int MAP_TILE_RADIUS_PX = (MAP_TILE_WIDTH_PX - 1)/2; //pixels either side of the tile centre
    private int MAP_TILE_CENTRE_PX = (MAP_TILE_WIDTH_PX + 1)/2; //centre pixel of the tile (1-based)
    private Bitmap[][] bmMapArray = new Bitmap[MAP_MAX_WIDTH_TILES][MAP_MAX_WIDTH_TILES]; //array to be populated with tiles for search

    //ANDROID UI ==============================================================
    private Handler mHandler = new Handler(); //needed to manipulate Google map UI
    public static Marker mNonLandLocation,mLandLocation;
    public static Circle cSearchCircle;
    public static Polyline plLandLine;

    // ================================================================
    // ================================================================
    // THE BIT WITH THE BRAINS ========================================
    // ================================================================
    // ================================================================

    //find closest land from a given map location by searching spiralling outwards away from the source
    public LatLng FindNearestLandMass(final LatLng llSourceLoc){

        //clear map
        if( MapsActivity.SETTING_DEBUG_MODE ) {
            // All map and view changes are posted through mHandler, since this search performs
            // blocking network calls off the UI thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    MapsActivity.ivGoogleStaticMapTile.setImageBitmap(null);
                    MapsActivity.ivGoogleStaticMapTile.setVisibility(View.VISIBLE);
                }
            });
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                //setup progress bar and clear search map
                MapsActivity.InitProgressBar(true,MAP_TILE_CENTRE_PX);
                if (mNonLandLocation != null) mNonLandLocation.remove();
                if (mLandLocation != null) mLandLocation.remove();
                if (cSearchCircle != null) cSearchCircle.remove();
                if (plLandLine != null) plLandLine.remove();
            }
        });

        //search tiles for land by spiralling outwards from source location
        LatLng llLandLoc = null;
        int iZoomLevel = MapsActivity.MAP_SEARCH_MAX_ZOOM_LEVEL;
        // Zoom steps down from the maximum, so the first level searched is one below
        // MAP_SEARCH_MAX_ZOOM_LEVEL. Each lower zoom covers a wider area, and the search stops at
        // the first level that finds land.
        while (iZoomLevel > MapsActivity.MAP_SEARCH_MIN_ZOOM_LEVEL && llLandLoc == null) {
            iZoomLevel--;
            // Starts at -1 so that the first pass of the loop searches radius 0, the single centre
            // tile. With MAP_MAX_WIDTH_TILES = 1, MAP_MAX_RADIUS_TILES is 0, so only that one pass
            // runs.
            int iRadiusTiles = -1;
            while (iRadiusTiles < MAP_MAX_RADIUS_TILES && llLandLoc == null) {
                iRadiusTiles++;

                final int iZoom = iZoomLevel;

                //show search map to user
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MapsActivity.pbSearchMap.setProgress(0);
                        // The camera is moved only when it falls outside 3 to 4 levels below the
                        // search zoom, so small float differences do not trigger a move on every
                        // pass.
                        if ( iZoom - MapsActivity.antipodesMap.getCameraPosition().zoom > 4 || iZoom - MapsActivity.antipodesMap.getCameraPosition().zoom < 3) //prevents zoom rounding errors causing map zoom to flicker too fast
                            MapsActivity.antipodesMap.moveCamera(CameraUpdateFactory.newLatLngZoom(llSourceLoc, iZoom - 4));
                    }
                });

                //retrieve real Google map tile image off the internet - stops search if problem occurs (e.g. no internet available)
                if (!MapTileLooper(llSourceLoc, iRadiusTiles, iZoom)) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MapsActivity.getAppContext(), "Problem occurred while loading Google Static map database.", Toast.LENGTH_SHORT).show();
                        }
                    });
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            MapsActivity.InitProgressBar(false,0);
                        }
                    });
                    // Returns null both here and when no land is found. Callers cannot tell a load
                    // failure from an empty search by the return value alone.
                    return null;
                }

                //execute search at each zoom level
                llLandLoc = SearchMapTilesForLand(llSourceLoc, iRadiusTiles, iZoom);
            }
        }

        //searching finished
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                MapsActivity.InitProgressBar(false,0);
            }
        });

        if (llLandLoc == null) mHandler.post(new Runnable() { @Override public void run() { Toast.makeText(MapsActivity.getAppContext(), "No land found close to that location.",  Toast.LENGTH_LONG).show(); } });
        else if (llLandLoc == llSourceLoc) mHandler.post(new Runnable() { @Override public void run() { Toast.makeText(MapsActivity.getAppContext(), "Antipodes is land.",  Toast.LENGTH_LONG).show(); } });
        else mHandler.post(new Runnable() { @Override public void run() { Toast.makeText(MapsActivity.getAppContext(), "Land found.",  Toast.LENGTH_LONG).show();  } });

        return(llLandLoc);
    }

    //loop through the map tiles within specified radius of the source point
    private boolean MapTileLooper(final LatLng llSourceLoc, int iRadiusTiles, int iZoom) {

        // For a radius above 0, only the ring of tiles at exactly that radius is fetched. Inner
        // tiles are assumed to be loaded from the earlier passes at smaller radii.
        if (iRadiusTiles != 0) {

            //loop through a square spiral to find the set of map tiles at a radius from centre of search area
            for (int iTileX = MAP_CENTRE_TILE - iRadiusTiles; iTileX <= MAP_CENTRE_TILE + iRadiusTiles; iTileX++) {

                //determine map coords of tile at top of outer spiral
                int iTileY = MAP_CENTRE_TILE - iRadiusTiles;
                int ioffsetX = iTileX - MAP_CENTRE_TILE;
                int ioffsetY = iTileY - MAP_CENTRE_TILE;
                LatLng llTileLoc = ConvertPixelLocationToCoords(ioffsetX * MAP_TILE_WIDTH_PX, ioffsetY * MAP_TILE_WIDTH_PX, llSourceLoc, iZoom);

                //retrieve tile image from internet
                if (!this.RetrieveMapTile(llTileLoc, iTileX, iTileY, iZoom)) return (false);

                //determine map coords of tile at bottom of outer spiral
                iTileY = MAP_CENTRE_TILE + iRadiusTiles;
                ioffsetY = iTileY - MAP_CENTRE_TILE;
                llTileLoc = ConvertPixelLocationToCoords(ioffsetX * MAP_TILE_WIDTH_PX, ioffsetY * MAP_TILE_WIDTH_PX, llSourceLoc, iZoom);

                //retrieve tile image from internet
                if (!this.RetrieveMapTile(llTileLoc, iTileX, iTileY, iZoom))
                    return (false);
            }

            // Starts and ends one row inside the ring, so the corner tiles fetched in the loop
            // above are not fetched twice.
            for (int iTileY = MAP_CENTRE_TILE - iRadiusTiles + 1; iTileY <= MAP_CENTRE_TILE + iRadiusTiles - 1; iTileY++) {

                //determine map coords of tile at left of outer spiral
                int iTileX = MAP_CENTRE_TILE - iRadiusTiles;
                int ioffsetX = iTileX - MAP_CENTRE_TILE;
                int ioffsetY = iTileY - MAP_CENTRE_TILE;
                LatLng llTileLoc = ConvertPixelLocationToCoords(ioffsetX * MAP_TILE_WIDTH_PX, ioffsetY * MAP_TILE_WIDTH_PX, llSourceLoc, iZoom);

                //retrieve tile image from internet
                if (!this.RetrieveMapTile(llTileLoc, iTileX, iTileY, iZoom))
                    return (false);

                //determine map coords of tile at right of outer spiral
                iTileX = MAP_CENTRE_TILE + iRadiusTiles;
                ioffsetX = iTileX - MAP_CENTRE_TILE;
                //tileY still from before
                llTileLoc = ConvertPixelLocationToCoords(ioffsetX * MAP_TILE_WIDTH_PX, ioffsetY * MAP_TILE_WIDTH_PX, llSourceLoc, iZoom);

                //retrieve tile image from internet
                if (!this.RetrieveMapTile(llTileLoc, iTileX, iTileY, iZoom))
                    return (false);
            }
        }
        else {

            //for a single tile search area, only retrieve centre tile (at the given source)
            if (!this.RetrieveMapTile(llSourceLoc, MAP_CENTRE_TILE, MAP_CENTRE_TILE, iZoom))
                return(false);
        }

        return(true);
    }

    //retrieve a map tile from Google Static Maps API online
    private boolean RetrieveMapTile(final LatLng llSourceLoc,final int iX, final int iY, final int iZoom) {

        //populate the Google Maps API URL to pull a static PNG map image
        final String strRequest;
        // Locale.US keeps a '.' decimal separator in the coordinates regardless of the device
        // locale. The tile size is taken from MAP_TILE_WIDTH_PX so that the pixel maths below
        // matches the returned image.
        strRequest = String.format(Locale.US, MapsActivity.SETTING_STATIC_MAP_URL + "?scale=%d&center=%f,%f&zoom=%d&size=%dx%d",1,llSourceLoc.latitude,llSourceLoc.longitude,iZoom,MAP_TILE_WIDTH_PX,MAP_TILE_WIDTH_PX)
        + "&style=element:labels|visibility:off&style=feature:all|color:0x00ff00"   //all land is solid green
        + "&style=feature:water|color:blue"                                         //solid blue oceans
        + "&style=feature:administrative|visibility:off"                       //no city borders
        + "&style=feature:poi|visibility:off"                                  //no buildings
        + "&style=feature:road|visibility:off"                                 //no roads
        + "&style=feature:transit|visibility:off"                              //no bus stops
        + "&key=" + MapsActivity.getAppContext().getResources().getString(R.string.google_maps_key);

        //request the URL from the Google Static Maps webservice
        try {

            //load the returned image as a bitmap
            Bitmap bmTileImage = Ion.with(MapsActivity.getAppContext())
                    .load(strRequest)
                    .withBitmap()
                    .asBitmap()
                    .get();

            //check bitmap success
            if (bmTileImage == null) {
                // Arrays are 1-based by tile index, so subtract 1.
                bmMapArray[iX - 1][iY - 1] = null;
                return (false);
            }

            //store a mutable copy in the tile array
            bmMapArray[iX - 1][iY - 1] = bmTileImage.copy(Bitmap.Config.ARGB_8888, true);

            //optional save to debug
            if (MapsActivity.SETTING_DEBUG_MODE) {
                String strSaveTitle = iX + "-" + iY + "_" + iZoom + ".png";
                SaveBitmapToFile(bmTileImage, strSaveTitle);
            }

            return (true);
        } catch (Exception e) {
            // After a load failure only this tile is discarded, so a later search can fill it again.
            bmMapArray[iX - 1][iY - 1] = null;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MapsActivity.getAppContext(), "Google Static Map service can't be reached right now.", Toast.LENGTH_SHORT).show();
                }
            });
        }

        return (false);
    }

    //manage the search of the vector of tiles within specified radius for pixels
    private LatLng SearchMapTilesForLand(final LatLng llSourceLoc, int iRadiusTiles, int iZoom) {

        LatLng llClosestLand = null; //return land coordinate (if tile populated)

        //search tiles for a land pixel nearest to source location
        if (bmMapArray != null) {

            //show map to the user
            if( MapsActivity.SETTING_DEBUG_MODE ) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The search's own camera move hides the tile view, so it is shown again here.
                        MapsActivity.ivGoogleStaticMapTile.setVisibility(View.VISIBLE);
                        MapsActivity.ivGoogleStaticMapTile.setImageBitmap(bmMapArray[MAP_CENTRE_TILE - 1][MAP_CENTRE_TILE - 1]);
                    }
                });
            }

            //find pixel of nearest land colour
            llClosestLand = FindLandPixel(llSourceLoc, iRadiusTiles, iZoom);

            //create markers for the source and landfall points and line between
            if (llClosestLand != null) {

                //source
                final MarkerOptions moSource = new MarkerOptions().position(llSourceLoc);
                // Reference comparison. The same object is returned only when the source pixel
                // itself is land.
                if(llSourceLoc != llClosestLand) moSource.snippet(String.format("%.2f", DistanceBetweenLocations(llClosestLand,llSourceLoc)) + " km away from\nclosest land at " + String.format("%.2f", llClosestLand.latitude) + "," + String.format("%.2f", llClosestLand.longitude));
                else moSource.snippet(null); //set no text where source is on land
                moSource.icon(BitmapDescriptorFactory.fromResource(R.drawable.blue_dot)); //user-defined icon
                moSource.anchor(0.5f, 0.5f); //centre icon on the location
                moSource.draggable(false);
                moSource.alpha(0.9f);

                //landfall
                final MarkerOptions moLand = new MarkerOptions().position(llClosestLand);
                if(llSourceLoc != llClosestLand) moLand.snippet(String.format("%.2f", DistanceBetweenLocations(llSourceLoc,llClosestLand))  + " km away from\nantipodes location " + String.format("%.2f", llSourceLoc.latitude) + "," + String.format("%.2f", llSourceLoc.longitude));
                else moLand.snippet(null); //set no text where source is on land
                moLand.icon(BitmapDescriptorFactory.defaultMarker(MapsActivity.MAP_PIN_LAND_COLOUR)); //user-defined colour
                moLand.draggable(false);
                moLand.alpha(0.9f);

                //line between landfall and source
                final PolylineOptions plLandLineOptions = new PolylineOptions().color(Color.GRAY).width(5).add(llSourceLoc).add(llClosestLand);

                //save source marker to app layout
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mNonLandLocation != null) mNonLandLocation.remove();
                        mNonLandLocation = MapsActivity.antipodesMap.addMarker(moSource);
                    }
                });

                //save landfall marker to app layout
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mLandLocation != null) mLandLocation.remove();
                        mLandLocation = MapsActivity.antipodesMap.addMarker(moLand);
                    }
                });

                //draw line between source and landfall
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (plLandLine != null) plLandLine.remove();
                        plLandLine = MapsActivity.antipodesMap.addPolyline(plLandLineOptions);
                    }
                });

                return (llClosestLand);
            }
        }

        return(llClosestLand);
    }

    //find a land-coloured pixel within the tile vector bitmap
    private LatLng FindLandPixel(final LatLng llSourceLoc, final int iRadiusTiles, int iZoom) {

        //bitmap may not have pulled correctly from internet connection
        if (bmMapArray[MAP_CENTRE_TILE - 1][MAP_CENTRE_TILE - 1] == null)
            return (null);

        //no processing needed if search location is already land
        if( iRadiusTiles == 0 ) {

            //return if source pixel is already same colour as land
            if (Math.abs(bmMapArray[MAP_CENTRE_TILE - 1][MAP_CENTRE_TILE - 1].getPixel(MAP_TILE_CENTRE_PX - 1, MAP_TILE_CENTRE_PX - 1) - MapsActivity.MAP_LAND_COLOUR) <= 1024)
                return (llSourceLoc);
        }

        double dMinRadiusPx; //distance of closest land pixel found (pixel units)
        int iLandPixX, iLandPixY; //pixel offset of closest land pixel from the source

        //search within centre tile for the source
        if (iRadiusTiles == 0) {

            // Starts above any reachable distance so the first land hit always wins. The value is
            // also at least MAP_TILE_CENTRE_PX, which the check at the end treats as "no land
            // found".
            dMinRadiusPx = MAP_TILE_CENTRE_PX + 1; //init large initial value to be overwritten when a land pixel found
            int iRadiusPx = 0; //current search radius
            iLandPixX = 0; //pixel coords of closest land pixel within square extent
            iLandPixY = 0;

            //keep looping outwards in a square spiral until a land pixel is found
            while (dMinRadiusPx > iRadiusPx && iRadiusPx < MAP_TILE_RADIUS_PX) {

                iRadiusPx++;

                //map circle if indicated
                final CircleOptions cSearchCircleOptions = new CircleOptions().strokeColor(Color.GRAY).strokeWidth(2).center(llSourceLoc).radius(1000 * DistanceBetweenPixels(llSourceLoc, iRadiusPx, iZoom));
                mHandler.post(new Runnable() { @Override public void run() { MapsActivity.pbSearchMap.incrementProgressBy(1); if (cSearchCircle != null) cSearchCircle.remove(); cSearchCircle = MapsActivity.antipodesMap.addCircle(cSearchCircleOptions); } });

                //walk along each edge of the square spiral
                for (int iEdgePx = -iRadiusPx; iEdgePx < iRadiusPx; iEdgePx++) {

                    //scan along top of square spiral
                    int iCandidateLandPixX = iEdgePx;
                    int iCandidateLandPixY = -iRadiusPx;
                    boolean bIsLandPix = Math.abs(bmMapArray[MAP_CENTRE_TILE - 1][MAP_CENTRE_TILE - 1].getPixel(MAP_TILE_CENTRE_PX + iCandidateLandPixX - 1, MAP_TILE_CENTRE_PX + iCandidateLandPixY - 1) - MapsActivity.MAP_LAND_COLOUR) <= 1024; //check pixel against land green colour

                    //scan along right of square spiral
                    if (!bIsLandPix) {
                        iCandidateLandPixX = iRadiusPx;
                        iCandidateLandPixY = iEdgePx;
                        bIsLandPix = Math.abs(bmMapArray[MAP_CENTRE_TILE - 1][MAP_CENTRE_TILE - 1].getPixel(MAP_TILE_CENTRE_PX + iCandidateLandPixX - 1, MAP_TILE_CENTRE_PX + iCandidateLandPixY - 1) - MapsActivity.MAP_LAND_COLOUR) <= 1024; //check pixel against land green colour
                    }

                    //scan along bottom of square spiral
                    if (!bIsLandPix) {
                        iCandidateLandPixX = -iEdgePx;
                        iCandidateLandPixY = iRadiusPx;
                        bIsLandPix = Math.abs(bmMapArray[MAP_CENTRE_TILE - 1][MAP_CENTRE_TILE - 1].getPixel(MAP_TILE_CENTRE_PX + iCandidateLandPixX - 1, MAP_TILE_CENTRE_PX + iCandidateLandPixY - 1) - MapsActivity.MAP_LAND_COLOUR) <= 1024; //check pixel against land green colour
                    }

                    //scan along left of square spiral
                    if (!bIsLandPix) {
                        iCandidateLandPixX = -iRadiusPx;
                        iCandidateLandPixY = -iEdgePx;
                        bIsLandPix = Math.abs(bmMapArray[MAP_CENTRE_TILE - 1][MAP_CENTRE_TILE - 1].getPixel(MAP_TILE_CENTRE_PX + iCandidateLandPixX - 1, MAP_TILE_CENTRE_PX + iCandidateLandPixY - 1) - MapsActivity.MAP_LAND_COLOUR) <= 1024; //check pixel against land green colour
                    }

                    //draw pixels scanned
                    if( MapsActivity.SETTING_DEBUG_MODE && Math.abs(iEdgePx) % 2 == 1) {
                        bmMapArray[MAP_CENTRE_TILE - 1][MAP_CENTRE_TILE - 1].setPixel(MAP_TILE_CENTRE_PX + iEdgePx - 1, MAP_TILE_CENTRE_PX - iRadiusPx - 1, MapsActivity.MAP_SEARCH_COLOUR);
                        bmMapArray[MAP_CENTRE_TILE - 1][MAP_CENTRE_TILE - 1].setPixel(MAP_TILE_CENTRE_PX + iRadiusPx - 1, MAP_TILE_CENTRE_PX + iEdgePx - 1, MapsActivity.MAP_SEARCH_COLOUR);
                        bmMapArray[MAP_CENTRE_TILE - 1][MAP_CENTRE_TILE - 1].setPixel(MAP_TILE_CENTRE_PX - iEdgePx - 1, MAP_TILE_CENTRE_PX + iRadiusPx - 1, MapsActivity.MAP_SEARCH_COLOUR);
                        bmMapArray[MAP_CENTRE_TILE - 1][MAP_CENTRE_TILE - 1].setPixel(MAP_TILE_CENTRE_PX - iRadiusPx - 1, MAP_TILE_CENTRE_PX - iEdgePx - 1, MapsActivity.MAP_SEARCH_COLOUR);
                    }

                    //check if min distance to source pixel
                    if (bIsLandPix) { //pixel matched the land colour
                        // The int squares stay small: at most 2 * 957² for a 1-radius grid, so
                        // they do not overflow.
                        double dCurrentPixDist = Math.sqrt(iCandidateLandPixX * iCandidateLandPixX + iCandidateLandPixY * iCandidateLandPixY); //Pythagoras theorem
                        if (dCurrentPixDist < dMinRadiusPx) {
                            dMinRadiusPx = dCurrentPixDist; //an intermediate distance such as 13.6 (pixel units)
                            iLandPixX = iCandidateLandPixX;
                            iLandPixY = iCandidateLandPixY;
                        }
                    }
                }
            }

            //reset progressbar
            mHandler.post(new Runnable() { @Override public void run() { MapsActivity.pbSearchMap.setProgress(MAP_TILE_RADIUS_PX); } });
        }
        else {

            //search across square tile grid for land pixel while saving pixel offset of closest solution
            int iRadiusPx = iRadiusTiles * MAP_TILE_WIDTH_PX - (MAP_TILE_CENTRE_PX - 1) - 1; //pixel offset boundary (source pixel is at point 0,0)
            // Outermost offset still inside the (2r+1)-tile grid. With radius 1 this is 2 * 639 -
            // 320 - 1 = 957.
            int iMaxRadiusPx = (iRadiusTiles + 1) * MAP_TILE_WIDTH_PX - MAP_TILE_CENTRE_PX - 1;
            dMinRadiusPx = iMaxRadiusPx + 1; //init large initial value to be overwritten when a land pixel found
            iLandPixX = 0; //pixel coords of closest land pixel within square extent
            iLandPixY = 0;

            //keep looping outwards in a square tile grid until a land pixel is found
            while (dMinRadiusPx > iRadiusPx && iRadiusPx < iMaxRadiusPx) {

                iRadiusPx++; //increment the search radius

                //draw search area
                final CircleOptions cSearchCircleOptions = new CircleOptions().strokeColor(Color.GRAY).strokeWidth(2).center(llSourceLoc).radius(1000 * DistanceBetweenPixels(llSourceLoc,iRadiusPx,iZoom));
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MapsActivity.pbSearchMap.incrementProgressBy(1);
                        if (cSearchCircle != null)
                            cSearchCircle.remove();
                        cSearchCircle = MapsActivity.antipodesMap.addCircle(cSearchCircleOptions);
                    }
                });

                //walk along each edge of the square, mapping each pixel offset to its tile and pixel within that tile
                for (int iEdgePx = -iRadiusPx; iEdgePx < iRadiusPx; iEdgePx++) {

                    //scan left to right along top of tile grid
                    int iCandidateLandPixX = iEdgePx;
                    int iCandidateLandPixY = -iRadiusPx;
                    // Tile index from a signed pixel offset. Adding signum * MAP_TILE_RADIUS_PX
                    // before the truncating division makes offsets within ±319 of the source map
                    // to the centre tile. Offset 320 gives (319 + 320) / 639 = 1, the next tile to
                    // the right.
                    int iTileX = MAP_CENTRE_TILE + ((int) Math.signum(iCandidateLandPixX) * MAP_TILE_RADIUS_PX + iCandidateLandPixX) / MAP_TILE_WIDTH_PX;
                    int iTileY = MAP_CENTRE_TILE + ((int) Math.signum(iCandidateLandPixY) * MAP_TILE_RADIUS_PX + iCandidateLandPixY) / MAP_TILE_WIDTH_PX;
                    // Tile-local pixel (1-based). The (iRadiusTiles + 1) * MAP_TILE_WIDTH_PX term
                    // keeps the left operand positive, so Java's % never yields a negative
                    // remainder. Example with radius 0 and offset -319: (639 + 0) % 639 + 1 = 1,
                    // the left edge.
                    int iPixX = ((iRadiusTiles + 1) * MAP_TILE_WIDTH_PX + (iCandidateLandPixX + MAP_TILE_RADIUS_PX)) % MAP_TILE_WIDTH_PX + 1;
                    int iPixY = ((iRadiusTiles + 1) * MAP_TILE_WIDTH_PX + (iCandidateLandPixY + MAP_TILE_RADIUS_PX)) % MAP_TILE_WIDTH_PX + 1;
                    boolean bIsLandPix = Math.abs(bmMapArray[iTileX - 1][iTileY - 1].getPixel(iPixX - 1, iPixY - 1) - MapsActivity.MAP_LAND_COLOUR) <= 1024; //check pixel against land green colour

                    //show pixels searched
                    if (MapsActivity.SETTING_DEBUG_MODE && Math.abs(iEdgePx) % 2 == 1) {
                        bmMapArray[iTileX - 1][iTileY - 1].setPixel(iPixX - 1, iPixY - 1, MapsActivity.MAP_SEARCH_COLOUR);
                    }

                    //scan top to bottom along right
                    if (!bIsLandPix) {
                        iCandidateLandPixX = iRadiusPx;
                        iCandidateLandPixY = iEdgePx;
                        iTileX = MAP_CENTRE_TILE + ((int) Math.signum(iCandidateLandPixX) * MAP_TILE_RADIUS_PX + iCandidateLandPixX) / MAP_TILE_WIDTH_PX;
                        iTileY = MAP_CENTRE_TILE + ((int) Math.signum(iCandidateLandPixY) * MAP_TILE_RADIUS_PX + iCandidateLandPixY) / MAP_TILE_WIDTH_PX;
                        iPixX = ((iRadiusTiles + 1) * MAP_TILE_WIDTH_PX + (iCandidateLandPixX + MAP_TILE_RADIUS_PX)) % MAP_TILE_WIDTH_PX + 1;
                        iPixY = ((iRadiusTiles + 1) * MAP_TILE_WIDTH_PX + (iCandidateLandPixY + MAP_TILE_RADIUS_PX)) % MAP_TILE_WIDTH_PX + 1;
                        if (Math.abs(bmMapArray[iTileX - 1][iTileY - 1].getPixel(iPixX - 1, iPixY - 1) - MapsActivity.MAP_LAND_COLOUR) <= 1024) //check pixel against land green colour
                            bIsLandPix = true;

                        //show pixels searched
                        if (MapsActivity.SETTING_DEBUG_MODE && Math.abs(iEdgePx) % 2 == 1) {
                            bmMapArray[iTileX - 1][iTileY - 1].setPixel(iPixX - 1, iPixY - 1, MapsActivity.MAP_SEARCH_COLOUR);
                        }
                    }

                    //scan right to left along bottom
                    if (!bIsLandPix) {
                        iCandidateLandPixX = -iEdgePx;
                        iCandidateLandPixY = iRadiusPx;
                        iTileX = MAP_CENTRE_TILE + ((int) Math.signum(iCandidateLandPixX) * MAP_TILE_RADIUS_PX + iCandidateLandPixX) / MAP_TILE_WIDTH_PX;
                        iTileY = MAP_CENTRE_TILE + ((int) Math.signum(iCandidateLandPixY) * MAP_TILE_RADIUS_PX + iCandidateLandPixY) / MAP_TILE_WIDTH_PX;
                        iPixX = ((iRadiusTiles + 1) * MAP_TILE_WIDTH_PX + (iCandidateLandPixX + MAP_TILE_RADIUS_PX)) % MAP_TILE_WIDTH_PX + 1;
                        iPixY = ((iRadiusTiles + 1) * MAP_TILE_WIDTH_PX + (iCandidateLandPixY + MAP_TILE_RADIUS_PX)) % MAP_TILE_WIDTH_PX + 1;
                        if (Math.abs(bmMapArray[iTileX - 1][iTileY - 1].getPixel(iPixX - 1, iPixY - 1) - MapsActivity.MAP_LAND_COLOUR) <= 1024) //check pixel against land green colour
                            bIsLandPix = true;

                        //show pixels searched
                        if (MapsActivity.SETTING_DEBUG_MODE && Math.abs(iEdgePx) % 2 == 1) {
                            bmMapArray[iTileX - 1][iTileY - 1].setPixel(iPixX - 1, iPixY - 1, MapsActivity.MAP_SEARCH_COLOUR);
                        }
                    }

                    //scan bottom to top along left
                    if (!bIsLandPix) {
                        iCandidateLandPixX = -iRadiusPx;
                        iCandidateLandPixY = -iEdgePx;
                        iTileX = MAP_CENTRE_TILE + ((int) Math.signum(iCandidateLandPixX) * MAP_TILE_RADIUS_PX + iCandidateLandPixX) / MAP_TILE_WIDTH_PX;
                        iTileY = MAP_CENTRE_TILE + ((int) Math.signum(iCandidateLandPixY) * MAP_TILE_RADIUS_PX + iCandidateLandPixY) / MAP_TILE_WIDTH_PX;
                        iPixX = ((iRadiusTiles + 1) * MAP_TILE_WIDTH_PX + (iCandidateLandPixX + MAP_TILE_RADIUS_PX)) % MAP_TILE_WIDTH_PX + 1;
                        iPixY = ((iRadiusTiles + 1) * MAP_TILE_WIDTH_PX + (iCandidateLandPixY + MAP_TILE_RADIUS_PX)) % MAP_TILE_WIDTH_PX + 1;
                        if (Math.abs(bmMapArray[iTileX - 1][iTileY - 1].getPixel(iPixX - 1, iPixY - 1) - MapsActivity.MAP_LAND_COLOUR) <= 1024) //check pixel against land green colour
                            bIsLandPix = true;

                        //show pixels searched
                        if (MapsActivity.SETTING_DEBUG_MODE && Math.abs(iEdgePx) % 2 == 1) {
                            bmMapArray[iTileX - 1][iTileY - 1].setPixel(iPixX - 1, iPixY - 1, MapsActivity.MAP_SEARCH_COLOUR);
                        }
                    }

                    //check if min distance to source pixel
                    if (bIsLandPix) { //pixel matched the land colour
                        double dCurrentPixDist = Math.sqrt(iCandidateLandPixX * iCandidateLandPixX + iCandidateLandPixY * iCandidateLandPixY); //Pythagoras theorem
                        if (dCurrentPixDist < dMinRadiusPx) {
                            dMinRadiusPx = dCurrentPixDist; //an intermediate distance such as 13.6 (pixel units)
                            iLandPixX = iCandidateLandPixX;
                            iLandPixY = iCandidateLandPixY;
                        }
                    }
                }
            }
        }

        //show shaded tiles search area for debug
        if( MapsActivity.SETTING_DEBUG_MODE ) {
            mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MapsActivity.ivGoogleStaticMapTile.setImageBitmap(bmMapArray[MAP_CENTRE_TILE - 1][MAP_CENTRE_TILE - 1]);
                    }
                });

            //save searched tile vector to /sdcard/Pantipodes/
            for (int iTileX = 1; iTileX <= iRadiusTiles * 2 + 1; iTileX++) {
                for (int iTileY = 1; iTileY <= iRadiusTiles * 2 + 1; iTileY++) {
                    String strSaveTitle = iTileX + "-" + iTileY + "_" + iZoom + "_searched.png";
                    SaveBitmapToFile(bmMapArray[iTileX - 1][iTileY - 1], strSaveTitle);
                }
            }
        }

        //land fall found
        if (dMinRadiusPx < MAP_TILE_CENTRE_PX) {
            final String strMessage = "Distance to closest land-mass : " + String.format("%.2f",DistanceBetweenPixels(llSourceLoc, dMinRadiusPx, iZoom)) + " km";
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MapsActivity.getAppContext(), strMessage, Toast.LENGTH_SHORT).show();
                }
            });

            return (ConvertPixelLocationToCoords(iLandPixX, iLandPixY, llSourceLoc, iZoom));
        }

        return (null);
    }

    //convert pixel location to latlng coordinates
    private LatLng ConvertPixelLocationToCoords(double dPixDistX, double dPixDistY, LatLng llSourceLoc, int iZoom)
    {
        // Ground metres per pixel halve with each zoom step. The same scale is used for both axes.
        double dGndMetresPerPixelX = MapsActivity.MAP_METRES_PER_PIXEL_RATIO * Math.cos(llSourceLoc.latitude * Math.PI / 180.0) / Math.pow(2, iZoom);
        // Latitude decreases as pixel Y grows, because image rows run north to south. The
        // metres-per-pixel scale includes cos(latitude), matching Web Mercator ground resolution
        // at this zoom.
        double dNewLat = llSourceLoc.latitude - Math.toDegrees(dGndMetresPerPixelX * dPixDistY / MapsActivity.MAP_EARTH_RADIUS);
        // Longitude degrees shrink by cos(latitude), so the east-west offset is divided by it.
        // Near the poles this divisor approaches zero.
        double dNewLng = llSourceLoc.longitude + Math.toDegrees(dGndMetresPerPixelX * dPixDistX / (MapsActivity.MAP_EARTH_RADIUS * Math.cos(llSourceLoc.latitude * Math.PI / 180.0)));

        return(new LatLng(dNewLat, dNewLng));
    }

    //convert pixel distance to km
    private double DistanceBetweenPixels( LatLng llSourceLoc, double dDistPixels, int iZoom)
    {
        // The result is a ground distance scaled at the source latitude only.
        double dGndMetresPerPixelX = MapsActivity.MAP_METRES_PER_PIXEL_RATIO * Math.cos(llSourceLoc.latitude * Math.PI / 180.0) / Math.pow(2, iZoom);
        return(dDistPixels * dGndMetresPerPixelX / 1000.0);
    }


    //calculate distance in km between two lat,lng coords
    public static double DistanceBetweenLocations( LatLng llLocationA, LatLng llLocationB)
    {
        float[] distance = new float[1];
        Location.distanceBetween(llLocationA.latitude, llLocationA.longitude, llLocationB.latitude, llLocationB.longitude, distance);
        // Location.distanceBetween writes metres into distance[0]. Dividing by 1000 converts to
        // km.
        return(distance[0] / 1000.0f);
    }

    //for debugging purposes
    private boolean SaveBitmapToFile(Bitmap bmSnapshot, String strTitle) {
        boolean result = false;
        try {
            String strFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pantipodes/";
            File folder = new File(strFolderPath);
            if (!folder.exists()) {
                // The result of mkdirs is ignored. A failure surfaces as an exception from
                // FileOutputStream below, and this method then returns false.
                folder.mkdirs();
            }
            File f = new File(folder, strTitle);
            FileOutputStream out = new FileOutputStream(f);
            try {
                bmSnapshot.compress(Bitmap.CompressFormat.PNG, 85, out);
                out.flush();
            } finally {
                out.close();
            }
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
