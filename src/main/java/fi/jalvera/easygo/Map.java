/*
 * Keeps the state of a scrollable, tiled map view and paints it when the owning EasyGOView asks.
 * The view centre is held twice, as map pixels (positionPixX/Y) and as map coordinates
 * (positionCoordX/Y), and the setters keep the two in step through CoordCalc using the current
 * map's corner coordinates and pixel size, so setMap must supply those first. Each drawMap call
 * works out which tile grid cells surround the view, adds MapTile entries for any that are missing
 * and asks MapTileProvider to load them, then paints tiles, overlays, GPS marker, pointer, compass
 * and status bar in that order. Map overlays, locator overlays and the creation tools share one
 * selection state, and the parent's title and info button are updated to follow it.
 */
package fi.jalvera.easygo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;

import fi.jalvera.easygo.licensing.LicensingManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Vector;

/**
 * Owns the tile list, the overlay lists, the paints and all view position fields; the parent view
 * receives title changes, info-button requests and redraw requests from it.
 */
public class Map
{

	/* PARENT */
	private final EasyGOView parent;

	/* IMAGES */
	Bitmap pointerImage;

	/**
	 * Marker bitmaps are decoded once in the constructor and reused on every frame; the
	 * selected-overlay image also marks the pointer while a target is being created or the measure
	 * tool is on.
	 */
	Bitmap mapOverlaySelectedImage;
	Bitmap mapOverlayNotSelectedImage;
	Bitmap dogLocationImage;
	Bitmap mapObjImage;
	/**
	 * Drawn at the top right of the view only while the tile provider has reported loading through
	 * showProgressBar.
	 */
	private Bitmap progressBarBitmap;
	Bitmap gpsLocationImage;
	Bitmap gpsStatusYellow;
	Bitmap gpsStatusRed;


	/* CLASSES */
	private Paint mapPaint;
	/**
	 * Used only for the info bar text; setMetrics sets its size from screen density.
	 */
	private Paint textPaint;


	/* STATUS VARIABLES */
	
	/* (current map scale)*/
	private int zoomLevel; 
	
	/* left coord on current map */
	private int mapCoordX1; 
	
	/* upper coord on current map */
	private int mapCoordY1; 
	
	/* right coord on current map */
	private int mapCoordX2; 
	
	/* lower coord on current map */
	private int mapCoordY2; 
	
	/* width of current map */
	private int mapWidthPix;
	
	/* height of current map */
	private int mapHeightPix;
	
	/* (0) center position of view, pixels from left */
	private int positionPixX = 0; 
	
	/* (0) center position of view, pixels from top */
	private int positionPixY = 0; 
	
	/* (3500000) center x coordinate of view (tm35fin)*/
	private int positionCoordX = 3500000; 
	
	/* (6800000) center y coordinate of view (tm35fin)*/
	private int positionCoordY = 6800000; 
	
	/* viewHeight pixels */
	private int viewHeightPix; 
	
	/* viewWidth pixels */
	private int viewWidthPix; 
	
	/* last gps latitude */
	private Double lat;
	
	/* last gps longitude */
	private Double lon;

	/* how many tiles wide is the map */
	private int palojaX; 
	
	/* how many tiles is the map HIGH */
	private int palojaY; 
	
	/* progress bar variables */
	private boolean progressBarVisible = false;
	
	/* whether gps auto centers view */
	private boolean gpsAutoCenter = true; 
	
	/* how many pixels width is one tile */
	private int tileSizePx = 240; 

	/* Brightness of map (default 100)*/
	private int mapBrightness = 100;
	
	/* LOCATION variables */
	private int gpsLocationX = 0;
	/**
	 * Last fix converted by CoordCalc.WGS84toTM35FIN; a value of 0 means no fix yet, which
	 * moveToGPS and drawMap test before using it.
	 */
	private int gpsLocationY = 0;
	/**
	 * The red direction arrow at the GPS marker is drawn only when both bearing and speed are
	 * nonzero; speed is multiplied by 3.6 for the km/h shown in the info bar.
	 */
	private double gpsBearing = 0;
	private double gpsSpeed = 0;
	/**
	 * Set by compassChanged; drawCompass subtracts the screen orientation from it before rotating
	 * the needle.
	 */
	private double compassBearing = 0;
	/**
	 * 0 draws the red GPS icon and 1 the yellow one; 2 means a fix has arrived, which hides the
	 * icon and lets the GPS marker be drawn. gpsLocationChanged forces it to 2.
	 */
	private int gpsStatus = 1;
	
	/* MAPOBJ locations */
	private int mapObjLocationX = 0;
	/**
	 * The marker for this location is drawn only while mapObjLocationX is nonzero.
	 */
	private int mapObjLocationY = 0;
	
	
	/* POINTER (moving map view) variables */
	/* pixel location relative to top left */
	private int pointerLocationX = -1; 

	/* pixel location relative to top left */
	private int pointerLocationY = -1; 
	
	/* whether pointer is being moved (sets location to center of view)*/
	private boolean pointerState = false; 
	
	/* placeholder for target creation, not yet saved */
	boolean creatingTarget = false;
	
	/* placeholder for target creation, not yet saved */
	String tmpTargetName = null;

	/* compas enabled/disabled */
	public boolean compassEnabled = true;

	/* measure tool enabled */
	boolean measureToolEnabled = false;

	
	/* LISTS FOR OVERLAYS */
	private Vector<MapTile> mapTileArray;
	
	/**
	 * Stays null until the first addMapOverlay call, so every reader checks for null first.
	 */
	Vector<MapOverlay> mapOverlays = null;
	/**
	 * Non-null only between startCreateRoute and saveCreateRoute; each GPS fix appends a point
	 * while it exists.
	 */
	NewRouteMapOverlay newRouteMapOverlay = null;
	/**
	 * Non-null only between startCreateArea and saveCreateArea; addAreaPoint appends the pointer's
	 * coordinate.
	 */
	NewAreaMapOverlay newAreaMapOverlay = null;
	/**
	 * One entry per locator GUID; addLocatorLocation creates, updates or removes entries.
	 */
	Vector<LocatorMapOverlay> locatorMapOverlays = null;
	/**
	 * Reuses the route overlay type, created with a second argument of true, and exists only while
	 * the measure tool is enabled.
	 */
	NewRouteMapOverlay measureToolOverlay = null;

	/* METRICS (SCREEN) */
	DisplayMetrics metrics = null;

	

	/* MAP CONSTRUCTOR */
	public Map(EasyGOView iParent, Context context)
	{
		super();
		parent = iParent;

		// Paint for map
		mapPaint = new Paint();
		// The fifth column of each ColorMatrix row is a translation in 0–255 colour units; this
		// matrix adds the brightness value to the alpha channel only.
		ColorMatrix cm = new ColorMatrix();
		float a = mapBrightness;
		cm.set(new float[] { 
				1, 0, 0, 0, 0, 
				0, 1, 0, 0, 0,
				0, 0, 1, 0, 0,
				0, 0, 0, 1, a
		});
		// mapPaint is used only for tile bitmaps in drawTile; filtering and dithering smooth tiles
		// drawn at scaled sizes.
		mapPaint.setColorFilter(new ColorMatrixColorFilter(cm));
		mapPaint.setAntiAlias(true);
		mapPaint.setFilterBitmap(true);
		mapPaint.setDither(true);

		// Paint for texts
		textPaint = new Paint();
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setAntiAlias(true);

		// create images
		Resources res = context.getResources();
		// All marker images are decoded here once; the same blueball resource serves both selected
		// overlays and the map object marker.
		mapOverlaySelectedImage = BitmapFactory.decodeResource(res, R.drawable.blueball);
		mapOverlayNotSelectedImage = BitmapFactory.decodeResource(res, R.drawable.greyball);
		dogLocationImage = BitmapFactory.decodeResource(res, R.drawable.redball);
		mapObjImage = BitmapFactory.decodeResource(res, R.drawable.blueball);
		progressBarBitmap = BitmapFactory.decodeResource(res, R.drawable.gmerkki);
		gpsLocationImage = BitmapFactory.decodeResource(res, R.drawable.mylocation);
		gpsStatusYellow = BitmapFactory.decodeResource(res, R.drawable.gps_yellow);
		gpsStatusRed = BitmapFactory.decodeResource(res, R.drawable.gps_red);

		// initialise maptileprovider
		MapTileProvider.initialize(context);
		MapTileProvider.setListener(new MapTileProviderListener(){

			@Override
			// calls parents postInvalidate, which causes view to be repainted
			public void setTile()
			{
				// postInvalidate, which a View allows from any thread, schedules a repaint so
				// drawMap can draw the newly loaded tile.
				Log.v("easygo", "foobar maptilearray size: " + mapTileArray.size());
				parent.postInvalidate();
			}

			@Override
			// shows the progress indicator and repaints
			public void showProgressBar()
			{
				// The flag is read at the end of drawMap, so the indicator appears only after the
				// repaint requested here.
				progressBarVisible = true;
				parent.postInvalidate();

			}

			@Override
			// hides the progress indicator and repaints
			public void hideProgressBar()
			{
				progressBarVisible = false;
				parent.postInvalidate();
			}
			
			@Override
            public void showToastOnce(){
                // MapTileProvider.toastShown is cleared in setMap, so the parent's toast can be
                // shown again for each newly set map.
                parent.showToastOnce();
            }

		});

	}

	public void onDestroy()
	{

	}

	/**
	 * A null argument keeps the previous text size; with density 2.0 the info bar text becomes 32
	 * pixels.
	 */
	public void setMetrics(DisplayMetrics iMetrics){
		metrics = iMetrics;
		if (metrics != null){
			textPaint.setTextSize(16 * metrics.density);
		}
	}
	
	/**
	 * Must run before positions are converted, because every CoordCalc call reads the corner
	 * coordinates and map pixel size stored here. Tile counts come from the unscaled size, while
	 * the stored pixel size and tile size are multiplied by LicensingManager.displayScale. Any
	 * tiles held from the previous map are recycled and dropped, and the pointer returns to the
	 * centre of the view.
	 */
	public void setMap(int zoom, int x1, int y1, int x2, int y2, int widthPix, int heightPix, int xPix, int yPix, boolean OfflineMode)
	{
		
		// number of tiles horizontally and vertically
		palojaX = (int) Math.ceil((((double) (widthPix)) * LicensingManager.displayScale) / (240.0 * LicensingManager.displayScale));
		palojaY = (int) Math.ceil((((double) (heightPix)) * LicensingManager.displayScale) / (240.0 * LicensingManager.displayScale));
		
		// change width/height depending on display scale
		int tempWidthPix = (int) (((double) (widthPix)) * LicensingManager.displayScale);
		int tempHeightPix = (int) (((double) (heightPix)) * LicensingManager.displayScale);
		
		// set new values
		zoomLevel = zoom;
		mapCoordX1 = x1; // left
		mapCoordY1 = y1; // top
		mapCoordX2 = x2; // right
		mapCoordY2 = y2; // bottom
		mapWidthPix = tempWidthPix;
		mapHeightPix = tempHeightPix;
		// Truncated to an int here, whereas drawTile and drawMap compute the same size as a
		// double, so the two can differ by a fraction of a pixel.
		tileSizePx = (int) (240.0 * LicensingManager.displayScale);

		// set center coordinates for view
		if (positionCoordX != 0 && positionCoordY != 0) {  
			setPositionCoord(positionCoordX, positionCoordY);
		}
		else
		{
			positionPixX = xPix;
			positionPixY = yPix;
		}

		// clean old tiles data
		if (mapTileArray != null){
			for (int i = mapTileArray.size() - 1; i >= 0; i--){
				if (mapTileArray.elementAt(i) != null && mapTileArray.elementAt(i).isLoaded()) {mapTileArray.elementAt(i).recycle();}
			}
			mapTileArray.clear();
		}

		// offlinemode
		if (OfflineMode) {MapTileProvider.loadFromWeb = false;} 
		else {MapTileProvider.loadFromWeb = true;}
		MapTileProvider.toastShown = false; // allow toast to be shown
		// Uses the view size stored by setViewSize; before that runs the view size is 0 and the
		// pointer lands at the top-left corner.
		pointerLocationX = viewWidthPix/2;
		pointerLocationY = viewHeightPix/2;
		
		Log.v("easygo","SETMAP:" + palojaX + ":" + palojaY + ":" + LicensingManager.displayScale + ":" + tileSizePx + ":" + tempWidthPix + ":" + tempHeightPix);
		parent.postInvalidate();
	}
	
	/**
	 * Builds a new matrix that adds the brightness value to red, green and blue, so 30 raises a
	 * red value of 100 to 130, with results clamped at 255. The fresh Paint replaces mapPaint and
	 * takes effect on the next repaint, which this method does not request.
	 */
	public void setMapBrightness(int brightness){
		mapBrightness = brightness;
		mapPaint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		float a = mapBrightness;
		cm.set(new float[] { 
				1, 0, 0, 0, a, 
				0, 1, 0, 0, a,
				0, 0, 1, 0, a,
				0, 0, 0, 1, 0
		});
		mapPaint.setColorFilter(new ColorMatrixColorFilter(cm));
		mapPaint.setAntiAlias(true);
		mapPaint.setFilterBitmap(true);
		mapPaint.setDither(true);
	}

	/**
	 * Only flips the provider's static web-loading flag and repaints; tiles already in the list
	 * are kept.
	 */
	public void setOffLineMode(boolean offLineMode)
	{
		if (offLineMode) {MapTileProvider.loadFromWeb = false;}
		else {MapTileProvider.loadFromWeb = true;}
		parent.postInvalidate();
	}

	public void setUsername(String username) {
		MapTileProvider.setUsername(username);
	}

	/**
	 * Re-centres the pointer for the new size. When a stored coordinate is 0, the coordinates are
	 * rebuilt from the current pixel centre so the two representations agree again.
	 */
	public void setViewSize(int widthPix, int heightPix)
	{
		viewWidthPix = widthPix;
		viewHeightPix = heightPix;
		pointerLocationX = viewWidthPix/2;
		pointerLocationY = viewHeightPix/2;
		if (positionCoordX == 0 || positionCoordY == 0) {  
			setPositionPix(positionPixX, positionPixY);
		}
	}
	
	/* sets current view orientation */
	public void setOrientation(int orientation){
		// Values 0 to 3 map to quarter turns; any other value leaves the previous angle in place.
		if (orientation == 0){orientationDegrees = 0;}
		if (orientation == 1){orientationDegrees = 90;}
		if (orientation == 2){orientationDegrees = 180;}
		if (orientation == 3){orientationDegrees = 270;}
	}
	/**
	 * Starts at 0 degrees until setOrientation is called; read only by drawCompass.
	 */
	private int orientationDegrees;
	
	/* returns current center pixel position of view */
	public int[] getPositionPix(){
		// Returns a new array each call, so callers may keep or change it without affecting the
		// map.
		int[] result = new int[2];
		result[0] = positionPixX;
		result[1] = positionPixY;
		return result;
	}
	
	/* returns current center coord position of view */
	public int[] getPositionCoord(){
		int[] result = new int[2];
		result[0] = positionCoordX;
		result[1] = positionCoordY;
		return result;
	}
	
	/* returns current zoomlevel */
	public int getZoomLevel(){
		return zoomLevel;
	}
	
	/*
	 * sets whether view position is set automatically from LocationManager
	 */
	public void setGPSAutoCenter(boolean autoCenter)
	{
		gpsAutoCenter = autoCenter;
	}
	
	/* returns whether extras mode is on (pointer used for measurements etc.) */
	public boolean getPointerState()
	{
		return pointerState;
	}
	
	/* sets extras mode on / off (pointer used for measurements etc.) */
	public void setPointerState(boolean state){
		// Any change of mode puts the pointer back at the centre of the view, using the size from
		// setViewSize.
		pointerState = state;
		pointerLocationX = viewWidthPix/2;
		pointerLocationY = viewHeightPix/2;
	}
	
	/* returns status of access to the gps system */
	public int getGPSStatus()
	{
		return gpsStatus;
	}
	
	
	
	/* NEW AREA CREATION FUNCTIONS */
	public void startCreateArea(String areaName){
		// Turns on pointer mode so addAreaPoint places points where the pointer is rather than at
		// the view centre.
		setPointerState(true);
		// create new mapoverlay
		newAreaMapOverlay = new NewAreaMapOverlay(areaName);
	}
	
	/**
	 * Must follow startCreateArea, since the overlay is used without a null check. Returns null
	 * when saveArea reports failure, otherwise name, GUID and first point as strings; either way
	 * the overlay is destroyed and cleared. Pointer mode is not turned off here.
	 */
	public String[] saveCreateArea(){
		String[] result = null;
		if (newAreaMapOverlay.saveArea()){
			result = new String[4];
			result[0] = newAreaMapOverlay.getName();
			result[1] = newAreaMapOverlay.getGUID();
			result[2] = Integer.toString(newAreaMapOverlay.getFirstCoordX());
			result[3] = Integer.toString(newAreaMapOverlay.getFirstCoordY());
		}
		newAreaMapOverlay.destroy();
		newAreaMapOverlay = null;
		return result;
	}
	
	
	/* NEW ROUTE CREATION FUNCTIONS */
	public void startCreateRoute(String routeName){
		// create new mapoverlay
		newRouteMapOverlay = new NewRouteMapOverlay(routeName, false);
	}
	
	// saves the route being recorded and returns its details
	public String[] saveCreateRoute(){
		String[] result = null;
		// Must follow startCreateRoute, since the overlay is dereferenced directly. The result
		// array is null when saving fails and otherwise holds name, GUID and first coordinates;
		// the overlay is destroyed in both cases.
		if (newRouteMapOverlay.saveRoute()){
			result = new String[4];
			result[0] = newRouteMapOverlay.getName();
			result[1] = newRouteMapOverlay.getGUID();
			result[2] = Integer.toString(newRouteMapOverlay.getFirstCoordX());
			result[3] = Integer.toString(newRouteMapOverlay.getFirstCoordY());
		}
		newRouteMapOverlay.destroy();
		newRouteMapOverlay = null;
		return result;
	}
	
	
	/* NEW TARGET CREATION CONTROLS */
	public void startCreateTarget(String targetName){
		// The name is only held until saveCreateTarget; creatingTarget makes drawMap show a ball
		// instead of the pointer arrow.
		tmpTargetName = targetName;
		setPointerState(true);
		creatingTarget = true;
	}
	
	/**
	 * The saved location is the last positionCoordX/Y, which movePointer sets to the coordinate
	 * under the pointer. Turning pointer mode off afterwards moves the pointer back to the centre
	 * but leaves those coordinates unchanged.
	 */
	public String[] saveCreateTarget(){
		setPointerState(false);
		creatingTarget = false;
		String[] result = new String[3];
		result[0] = tmpTargetName;
		result[1] = Integer.toString(positionCoordX);
		result[2] = Integer.toString(positionCoordY);
		return result;
	}
	
	/**
	 * Only leaves pointer mode; the held name stays in place until the next startCreateTarget.
	 */
	public void cancelCreateTarget(){
		setPointerState(false);
		creatingTarget = false;
	}

	/* MEASURE TOOL CONTROLS */
	public void setMeasureTool(boolean enabled){
		// Enabling creates a fresh overlay each time, so earlier measurements are discarded; the
		// title shows a placeholder until the first point is added.
		measureToolEnabled = enabled;
		if (measureToolEnabled){
			setPointerState(true);
			measureToolOverlay = new NewRouteMapOverlay("measureTool", true);
			parent.setTitle("Etäisyydenmittaus: --- m");
		} else{
			setPointerState(false);
			// Disabling requires a previous enable, because the overlay is destroyed without a
			// null check.
			measureToolOverlay.destroy();
			measureToolOverlay = null;
			parent.setTitle("EasyGO Android");
		}
	}
	
	/**
	 * Adds the map coordinate under the pointer and shows the running total in the title through
	 * formatRouteLength. Nothing happens unless the measure tool is on.
	 */
	public void addMeasureToolPoint(){
		if (measureToolOverlay != null){
			// Converts the pointer's screen position to map pixels relative to the view centre:
			// with positionPixX 1000, view width 480 and pointer at 300, the point is map pixel
			// 1000 + (300 - 240) = 1060.
			int coordX = CoordCalc.PixToCoord(positionPixX + (pointerLocationX-viewWidthPix/2), true, mapCoordX1, mapCoordY1, mapCoordX2, mapCoordY2, mapWidthPix, mapHeightPix);
			int coordY = CoordCalc.PixToCoord(positionPixY + (pointerLocationY-viewHeightPix/2), false, mapCoordX1, mapCoordY1, mapCoordX2, mapCoordY2, mapWidthPix, mapHeightPix);
			measureToolOverlay.addPoint(coordX, coordY);
			int tmpLength = measureToolOverlay.getLength();
			String tmpTitle = "Etäisyydenmittaus: ";
			tmpTitle += formatRouteLength(tmpLength);
			parent.setTitle(tmpTitle);
			parent.postInvalidate();
		}
	}
	
	/* NEW AREA CREATION CONTROLS */
	public void addAreaPoint(){
		// Uses the same pointer-to-map conversion as addMeasureToolPoint and does nothing unless
		// an area is being created.
		if (newAreaMapOverlay != null){
			int coordX = CoordCalc.PixToCoord(positionPixX + (pointerLocationX-viewWidthPix/2), true, mapCoordX1, mapCoordY1, mapCoordX2, mapCoordY2, mapWidthPix, mapHeightPix);
			int coordY = CoordCalc.PixToCoord(positionPixY + (pointerLocationY-viewHeightPix/2), false, mapCoordX1, mapCoordY1, mapCoordX2, mapCoordY2, mapWidthPix, mapHeightPix);
			newAreaMapOverlay.addPoint(coordX, coordY);
			parent.setTitle("Alueen luonti");
			parent.postInvalidate();
		}
	}
	
	/**
	 * Zero or negative lengths give an empty string. Under 1000 the plain number is used (523
	 * gives "523m"), under 10000 the number is grouped with spaces (4567 gives "4 567m"), and from
	 * 10000 on kilometres are shown.
	 */
	public String formatRouteLength(int tmpLength){
		String result = "";
		if (tmpLength > 0){
			DecimalFormatSymbols symb = new DecimalFormatSymbols();
			symb.setGroupingSeparator(' ');
			// The pattern "#,000" groups digits in threes with no fraction digits, and its decimal
			// symbols come from the default locale except for the grouping separator forced to a
			// space.
			DecimalFormat df = new DecimalFormat("#,000", symb);
			// distances less than 10 km
			if (tmpLength < 10000){
				if (tmpLength < 1000){result += tmpLength + "m";} 
				else{result += df.format(tmpLength) + "m";}	
			} else{ // 10 km or more
				// tmpLength/100 is integer division, so decimals are truncated before rounding:
				// 12399 gives 123 and then "12.3km". From 1,000,000 m on, the grouped pattern
				// drops the decimal, so 2,345,678 gives 2345.6 and then "2 346km".
				if (tmpLength < 1000000){result += (Math.round(tmpLength/100)/10.0d) + "km";} 
				else{result += df.format(Math.round(tmpLength/100)/10.0d) + "km";}
			}
		}
		return result;
	}
	
	/**
	 * Follows the same steps as formatRouteLength, switching from square metres to hectares at
	 * 10000 m², which is one hectare.
	 */
	public String formatArea(int tmpArea){
		String result = "";
		if (tmpArea > 0){
			DecimalFormatSymbols symb = new DecimalFormatSymbols();
			symb.setGroupingSeparator(' ');
			DecimalFormat df = new DecimalFormat("#,000", symb);
			if (tmpArea < 10000){
				if (tmpArea < 1000){result += tmpArea + "m²";} 
				else{result += df.format(tmpArea) + "m²";}	
			} else{ // 1 ha or more
				// Integer division truncates to tenths of a hectare, so 25,999 m² shows "2.5ha".
				// Areas above 10,000,000 m² lose the decimal: 123,456,789 gives 12345.6 and then
				// "12 346ha".
				if (tmpArea > 10000000){result += df.format(Math.round(tmpArea/1000)/10.0d) + "ha";} 
				else{result += (Math.round(tmpArea/1000)/10.0d) + "ha";}
			}
		}
		return result;
	}


	
	
// ----------------------------
// ----- MAP VIEW CONTROL -----
// ----------------------------	

	
	/* SCROLL VIEW USING KEYPAD */
	public void movePointer(int x, int y)
	{
		// Keeps the pointer inside a margin of 10 pixels at the left and top, 30 at the right and
		// 100 at the bottom; any overshoot scrolls the view instead. Afterwards the stored
		// coordinates are those of the point under the pointer, not of the view centre.
		pointerLocationX += x;
		pointerLocationY += y;
		
		// check bounds
		if (pointerLocationX < 10){
			positionPixX -= (10-pointerLocationX);
			pointerLocationX = 10;
		} else if (pointerLocationX > viewWidthPix-30){
			positionPixX += (pointerLocationX - (viewWidthPix-30));
			pointerLocationX = viewWidthPix-30;
		}
		if (pointerLocationY < 10){
			positionPixY -= (10-pointerLocationY);
			pointerLocationY = 10;
		} else if (pointerLocationY > viewHeightPix-100){
			positionPixY += (pointerLocationY - (viewHeightPix-100));
			pointerLocationY = viewHeightPix-100;
		}
		
		// With the pointer at the centre of the view the offsets are 0 and these become the
		// coordinates of the view centre.
		positionCoordX = CoordCalc.PixToCoord(positionPixX + (pointerLocationX-viewWidthPix/2), true, mapCoordX1, mapCoordY1, mapCoordX2, mapCoordY2, mapWidthPix, mapHeightPix);
		positionCoordY = CoordCalc.PixToCoord(positionPixY + (pointerLocationY-viewHeightPix/2), false, mapCoordX1, mapCoordY1, mapCoordX2, mapCoordY2, mapWidthPix, mapHeightPix);

	}

	/* SET VIEW CENTER TO PIXEL LOCATION */
	public void setPositionPix(int x, int y)
	{
		// The view centre moves here without a redraw request; the caller decides when to repaint.
		positionPixX = x;
		positionPixY = y;
		positionCoordX = CoordCalc.PixToCoord(x, true, mapCoordX1, mapCoordY1, mapCoordX2, mapCoordY2, mapWidthPix, mapHeightPix);
		positionCoordY = CoordCalc.PixToCoord(y, false, mapCoordX1, mapCoordY1, mapCoordX2, mapCoordY2, mapWidthPix, mapHeightPix);

		Log.v("easygo", "setPositionPix: " + x + ":" + y);
	}
		
	/* SCROLL VIEW TO COORD LOCATION */
	public void setPositionCoord(int x, int y)
	{
		// The arguments are first passed through CoordCalc.YKJtoTM35FIN and only the converted
		// values are stored and projected to pixels.
		int[] tmpCoord = CoordCalc.YKJtoTM35FIN(x, y);
		x = tmpCoord[0];
		y = tmpCoord[1];
		positionCoordX = x;
		positionCoordY = y;
		// Each pixel value is derived from its own coordinate through CoordToPix using the map
		// corners and size stored by setMap.
		positionPixX = CoordCalc.CoordToPix(x, mapCoordX1, mapCoordY1, mapCoordX2, mapCoordY2, mapWidthPix, mapHeightPix);
		positionPixY = CoordCalc.CoordToPix(y, mapCoordX1, mapCoordY1, mapCoordX2, mapCoordY2, mapWidthPix, mapHeightPix);
		Log.v("easygo", "setPositionCoord: " + x + ":" + y);
	}

	/* MOVE VIEW TO GPS LOCATION */
	public boolean moveToGPS(){
		// A zero coordinate means no fix has arrived yet, in which case the view stays put and
		// false is returned.
		if (gpsLocationX != 0 && gpsLocationY != 0) {
			setPositionCoord(gpsLocationX, gpsLocationY); // update map viewpoint 
			return true;
		}
		return false;
	}
	
	/* MOVE VIEW TO SELECTED LOCATOR OVERLAY COORD */
	public boolean moveToLocator(){
		// is locator openened?
		if (locatorMapOverlays != null && locatorMapOverlays.size() > 0){
			// Scans from the end, so the selected locator with the highest index and known
			// coordinates decides where the view is centred.
			for (int i = locatorMapOverlays.size()-1;i >= 0; i--){
				if (locatorMapOverlays.elementAt(i).selected == true){
					int[] coords = locatorMapOverlays.elementAt(i).getLastCoords();
					if (coords != null){
						setPositionCoord(coords[0], coords[1]);
						return true;
					}
				}
			}
		}
		return false;
	}
	
	
	
	/* LOAD TILES */
	public void tileLoad()
	{
		// Requests every entry that has a valid tile number and no bitmap yet. The pixel size is
		// rounded here, while tileSizePx is truncated.
		for (int i = 0; i < mapTileArray.size(); i++)
		{
			MapTile tmptile = mapTileArray.elementAt(i);
			if (tmptile != null && tmptile.getTileNumber() > -1 && !tmptile.isLoaded()){
				// The MapTile entry itself is handed to the provider along with its number, zoom,
				// grid position and pixel size.
				MapTileProvider.start(mapTileArray.elementAt(i), tmptile.getTileNumber(), tmptile.getZoomLevel(), tmptile.getTileX(), tmptile.getTileY(), (int)(Math.round(240.0 * LicensingManager.displayScale)));
			}
		}
	}
	

	/* CLEAN TILES AFTER DRAW */
	public void tileCleanup(int piirtoX, int piirtoY)
	{
		// tile cleanup
		if (mapTileArray != null && mapTileArray.size() > 50){
			// Runs only when more than 50 tiles are held. It walks backwards so removals do not
			// shift entries still to be visited, and stops as soon as fewer than 45 remain,
			// leaving any other distant tiles for a later pass.
			for (int i = mapTileArray.size()-1; i >= 0; i--){
				int pixX = (mapTileArray.elementAt(i).getTileX() * tileSizePx) - piirtoX;
				int pixY = (mapTileArray.elementAt(i).getTileY() * tileSizePx) - piirtoY;
				if (mapTileArray.elementAt(i) != null && mapTileArray.elementAt(i).isLoaded()){
					// Keeps a band of two tiles to the left and top and one tile to the right and
					// bottom of the view; with 240-pixel tiles and a 480-pixel view, a tile stays
					// while its left edge lies between -480 and 720.
					if (pixX < -2*tileSizePx || pixX > viewWidthPix + tileSizePx || pixY < -2*tileSizePx || pixY > viewHeightPix + tileSizePx){
						mapTileArray.elementAt(i).recycle();
						mapTileArray.removeElementAt(i);
						if (mapTileArray.size() < 45) {return;}
					}
				}
			}
		}
	}



	/* TILE CHECK */
	public boolean tileCheck(int tileX, int tileY, int piirtoX, int piirtoY){
		// Tile numbers run row by row: with 5 tiles across, grid cell (2,3) is number 2 + 5 × 3 =
		// 17. Returns false if an entry with that number already exists, loaded or not.
		int palaNumero = tileX + (palojaX * tileY);
		if (mapTileArray != null){
			for (int i = 0; i < mapTileArray.size(); i++){
				if (mapTileArray.elementAt(i) != null){
					MapTile tmptile = mapTileArray.elementAt(i);
					// Load matching tile
					if (tmptile.getTileNumber() == palaNumero){
						return false;
					}
				}
			}
		}
		// The new entry has no bitmap yet; true tells drawMap that tileLoad must run.
		MapTile tile = new MapTile();
		tile.setTileNumber(palaNumero, tileX, tileY);
		tile.setZoomLevel(zoomLevel);
		mapTileArray.add(tile);
		return true;
	}

	
	/* DRAW TILE */
	public void drawTile(Canvas canvas, int tileX, int tileY, int piirtoX, int piirtoY){
		// The tile's screen position is its map pixel offset minus the view's top-left: with scale
		// 1.5, tile column 3 and piirtoX 800 it lands at 3 × 360 − 800 = 280.
		int pixX = (int) Math.round((tileX * (240.0 * LicensingManager.displayScale)) - piirtoX);
		int pixY = (int) Math.round((tileY * (240.0 * LicensingManager.displayScale)) - piirtoY);
		// Skips tiles that lie fully outside the view, since anything at or beyond a whole tile
		// size off-screen cannot show.
		if (!(pixX <= -tileSizePx || pixX >= viewWidthPix || pixY <= -tileSizePx || pixY >= viewHeightPix)){
			int palaNumero = tileX + (palojaX * tileY);
			// Every loaded entry with a matching number is drawn, so if duplicates were present
			// all of them would be painted.
			for (int i = 0; i < mapTileArray.size(); i++){
				if (mapTileArray.elementAt(i) != null){
					MapTile tmptile = mapTileArray.elementAt(i);
					// Load matching tile
					if (tmptile.getTileNumber() == palaNumero && tmptile.isLoaded()){
						canvas.drawBitmap(tmptile.getBitmap(), pixX, pixY, mapPaint);
					}
				}
			}
		}
	}

	

	/* LOCATOR FUNCTIONS */
	
	public void addLocatorLocation(int type, String name, String IMEI, int coordx, int coordy, double heading){
		// Deselects every map overlay first, so a locator update always moves the selection away
		// from map overlays.
		if (locatorMapOverlays == null){locatorMapOverlays = new Vector<LocatorMapOverlay>();}
		
		// reset selection
		if (mapOverlays != null && mapOverlays.size() > 0){
			for (int i = mapOverlays.size()-1; i >= 0; i--){
				mapOverlays.elementAt(i).selected = false;
			}
		}
		
		// update locator points
		boolean found = false;
		for (int i = locatorMapOverlays.size()-1; i >= 0; i--){
			// Locator GUIDs are "LOCATOR" + IMEI. Type 1 appends a point and selects that locator.
			// Any other type removes it and adds none. Every other locator is deselected.
			if (locatorMapOverlays.elementAt(i).getGUID().equals("LOCATOR" + IMEI)){
				if (type == 1){
					found = true;
					locatorMapOverlays.elementAt(i).addPoint(coordx, coordy, heading);
					locatorMapOverlays.elementAt(i).selected = true; // select the new location
				} else{locatorMapOverlays.remove(i);} // if removal has been sent, do it here
			} else{locatorMapOverlays.elementAt(i).selected = false;}
		}
		
		// A location update for an unknown GUID creates a new locator; any other type for an
		// unknown GUID is ignored.
		if (!found && type == 1){
			LocatorMapOverlay tmpOverlay = new LocatorMapOverlay(IMEI, name);
			tmpOverlay.addPoint(coordx, coordy, heading);
			locatorMapOverlays.add(tmpOverlay);
		}
	}
	
	/**
	 * The reserved value "kaikki" clears every locator. Any other argument is compared with the
	 * full GUID of each overlay and removes all matches.
	 */
	public void closeLocatorMapOverlay(String IMEI){
		if (locatorMapOverlays!=null){
			if (IMEI.equals("kaikki")){locatorMapOverlays.clear();
			} else{
				for (int i = locatorMapOverlays.size()-1; i >= 0; i--){
					if (locatorMapOverlays.elementAt(i).getGUID().equals(IMEI)){
						locatorMapOverlays.remove(i);
					}
				}
			}
		}

	}
	
	
	
	
	/* MAPOVERLAY FUNCTIONS */

	// new overlay from type, coordinates, id and name
	public void addMapOverlay(int type, String x, String y, String GUID, String name){
		// Integer.parseInt throws NumberFormatException when x or y is not a whole number, before
		// any selection is changed.
		MapOverlay tmpOverlay = new MapOverlay(type, Integer.parseInt(x), Integer.parseInt(y), GUID, name, null);
		
		if (mapOverlays == null) {mapOverlays = new Vector<MapOverlay>();}
		// reset selection
		for (int i = mapOverlays.size()-1; i >= 0; i--){mapOverlays.elementAt(i).selected = false;}
		// All selections are cleared before the new overlay is added, so the new overlay is the
		// only candidate for selected.
		if (locatorMapOverlays != null) {
			for (int i = locatorMapOverlays.size()-1; i >= 0; i--){locatorMapOverlays.elementAt(i).selected = false;}
		}
		
		String tmpTitle = name;
		// update title
		parent.setTitle(tmpTitle);
		mapOverlays.add(tmpOverlay);
	}
	
	// new overlay parsed from data
	public void addMapOverlay(String data, String GUID, String name, String infotext){
		
		// The overlay is built from the serialized data; everything else follows the other
		// addMapOverlay, with routes and areas also showing their size in the title.
		MapOverlay tmpOverlay = new MapOverlay(data, GUID, name, infotext);
		
		if (mapOverlays == null) {mapOverlays = new Vector<MapOverlay>();}
		// reset selection
		for (int i = mapOverlays.size()-1; i >= 0; i--){mapOverlays.elementAt(i).selected = false;}
		if (locatorMapOverlays != null) {
			for (int i = locatorMapOverlays.size()-1; i >= 0; i--){locatorMapOverlays.elementAt(i).selected = false;}
		}
		
		String tmpTitle = name;

		// if reitti, add distance to name
		if (tmpOverlay.type == 1){
			// Type 1 is treated as a route and type 3 as an area; a zero length or area leaves the
			// bare name as the title.
			int tmpLength = tmpOverlay.getLength();
			if (tmpLength != 0){
				tmpTitle += ", " + formatRouteLength(tmpLength);
			}
		} else if (tmpOverlay.type == 3){
			int tmpArea = tmpOverlay.getArea();
			if (tmpArea != 0){
				tmpTitle += ", " + formatArea(tmpArea);
			}
		}
		
		
		
		
		// update title
		parent.setTitle(tmpTitle);
		
		// show infobutton if mapoverlay selected and has url
		if (tmpOverlay.selected){
			// show info (if it has urls)
			String[] tmp = tmpOverlay.getInfo();
			// A null, empty, "." or newline-only info text counts as no info; the same test is
			// used wherever the info button is shown.
			if (!(tmp[3] == null || tmp[3].equals("") || tmp[3].equals(".") || tmp[3].equals("\n"))){
				parent.showInfoTextButton(tmp);}
			else{parent.hideInfoTextButton();}
		}
		// selected is read straight after construction, so only an overlay that MapOverlay marks
		// selected itself updates the info button above.
		mapOverlays.add(tmpOverlay);
	}

	
	/**
	 * Only empties the list; the title and info button are left as they are.
	 */
	public void clearMapOverlays(){
		if (mapOverlays!=null){mapOverlays.clear();}
	}
	
	
	public boolean checkMapOverlaysOpen(){
		if (mapOverlays!=null && mapOverlays.size() > 0){return true;}
		else {return false;}
	}
	
	public boolean checkLocatorMapOverlaysOpen(){
		if (locatorMapOverlays!=null && locatorMapOverlays.size() > 0){return true;}
		else {return false;}
	}
	
	/* MOVE TO */
	public void moveToMapOverlay(String GUID, String name){
		// updates center to overlay
		
		String tmpName = null;
		
		// getMapOverlayInfos builds keys as "GUID:variant" when an overlay's info variant differs
		// from its name, so the suffix after the first colon is matched against info element 2. A
		// key without a colon matches on GUID alone.
		int tmpPos = GUID.indexOf(":");
		if (tmpPos != -1){
			tmpName = GUID.substring(tmpPos+1);
			GUID = GUID.substring(0, tmpPos);
		}
		
		// reset selection
		if (locatorMapOverlays != null) {
			for (int i = locatorMapOverlays.size()-1; i >= 0; i--){locatorMapOverlays.elementAt(i).selected = false;}
		}
		//reset selection and select current
		if (mapOverlays != null){
			// Scans from the end and stops at the first match, so only overlays after it in the
			// list have been deselected by then.
			for (int i = mapOverlays.size()-1; i >= 0; i--){
				String[] tmp = mapOverlays.elementAt(i).getInfo();
				mapOverlays.elementAt(i).selected = false;
				if (tmp[0].equals(GUID) && (tmpName == null || tmp[2].equals(tmpName))){
					int[] tmp2 = mapOverlays.elementAt(i).getCoords();
					// The parent is told to pause GPS-driven moves before recentring, so the view
					// can stay on the overlay instead of following the GPS position.
					parent.pauseGPSMove();
					setPositionCoord(tmp2[0], tmp2[1]);
					mapOverlays.elementAt(i).selected = true;
					
					String tmpTitle = name;
					if (mapOverlays.elementAt(i).type == 1){
						int tmpLength = mapOverlays.elementAt(i).getLength();
						if (tmpLength != 0){
							tmpTitle += ", " + formatRouteLength(tmpLength);
						}
					} else if (mapOverlays.elementAt(i).type == 3){
						int tmpArea = mapOverlays.elementAt(i).getArea();
						if (tmpArea != 0){
							tmpTitle += ", " + formatArea(tmpArea);
						}
					}
					// update title
					parent.setTitle(tmpTitle);
					
					// show info (if it has urls)
					if (!(tmp[3] == null || tmp[3].equals("") || tmp[3].equals(".") || tmp[3].equals("\n"))){
						parent.showInfoTextButton(tmp);}
					else{parent.hideInfoTextButton();}
					
					parent.setTitle(tmpTitle);
					break;
				}
			}
		}
	}
	
	/**
	 * Clears map overlay selection and then selects each locator whose GUID matches, centring on
	 * its last location.
	 */
	public void moveToLocatorMapOverlay(String GUID){
		// updates center to overlay
		
		// reset selection
		if (mapOverlays != null){
			for (int i = mapOverlays.size()-1; i >= 0; i--){mapOverlays.elementAt(i).selected = false;}
		}
		//reset selection and select current
		if (locatorMapOverlays != null){
			for (int i = locatorMapOverlays.size()-1; i >= 0; i--){
				String[] tmp = locatorMapOverlays.elementAt(i).getInfo();
				locatorMapOverlays.elementAt(i).selected = false;
				// There is no break, so if several locators match, the last one visited, the one
				// with the lowest index, decides the centre.
				if (tmp[0].equals(GUID)){
					int[] tmp2 = locatorMapOverlays.elementAt(i).getLastCoords();
					setPositionCoord(tmp2[0], tmp2[1]);
					locatorMapOverlays.elementAt(i).selected = true;
				}
			}
		}
	}
	
	/* CLOSE OVERLAY */
	public void closeMapOverlay(String GUID){
		// Accepts the same "GUID:variant" keys as moveToMapOverlay; "kaikki" removes every
		// overlay.
		String tmpName = null;
		int tmpPos = GUID.indexOf(":");
		if (tmpPos != -1){
			tmpName = GUID.substring(tmpPos+1);
			GUID = GUID.substring(0, tmpPos);
		}
		if (mapOverlays!=null){
			// Reset of the title and info button happens only on this path and when a selected
			// overlay is removed below.
			if (GUID.equals("kaikki")){
				mapOverlays.clear();
				parent.hideInfoTextButton();
				parent.setTitle("EasyGO Android");
			} else{
				// Iterates backwards so remove(i) does not skip elements; every match is removed,
				// not just the first.
				for (int i = mapOverlays.size()-1; i >= 0; i--){
					String[] tmp = mapOverlays.elementAt(i).getInfo();
					if (tmp[0].equals(GUID) && (tmpName == null || tmp[2].equals(tmpName))){
						// hide infotext button if this selected
						if (mapOverlays.elementAt(i).selected){
							parent.hideInfoTextButton();
							parent.setTitle("EasyGO Android");
						}

						mapOverlays.remove(i);
					}
				}
			}
		}
	}

	/* GET ALL OVERLAYS OF SELECTED TYPE */
	/* type 0->mapOverlays,  1->locatorOverlays */
	public HashMap<String, String> getMapOverlayInfos(int type){
		// Type 0 lists map overlays and any other value lists locators, as a key-to-label map. The
		// result is empty when the chosen list is null, and a HashMap does not keep list order.
		HashMap<String, String> hm = new HashMap<String, String>();
		if (type == 0){
			if (mapOverlays != null){
				for (int i = 0; i < mapOverlays.size(); i++){
					String[] tmp = mapOverlays.elementAt(i).getInfo();

					// if there is more than one file with same name
					String tmpName = tmp[1];
					// Overlays whose info variant differs from the name get a qualified key and
					// label: GUID "abc", name "Trail", variant "Trail2" gives key "abc:Trail2" and
					// label "Trail (Trail2)". Equal keys overwrite earlier entries.
					if (!tmp[2].equals(tmp[1])){
						tmpName += " (" + tmp[2] + ")";
						tmp[0] += ":" + tmp[2];
					}

					hm.put(tmp[0], tmpName);
				}
				return(hm);
			}
		} else {
			if (locatorMapOverlays != null){
				for (int i = 0; i < locatorMapOverlays.size(); i++){
					String[] tmp = locatorMapOverlays.elementAt(i).getInfo();
					hm.put(tmp[0], tmp[1]);
				}
			}
		}
		return(hm);
	}

	/* CHECK TO SEE IF A LOCATION ON MAP HAS OVERLAY CLOSE ENOUGH TO SELECT IT */
	public boolean selectMapOverlay(int x, int y){
		// DISTANCE scales with display size: with displayScale 2 the hit radius is 50 pixels.
		final int DISTANCE = (int)(25*LicensingManager.displayScale);
		// piirtoX/Y is the map pixel at the view's top-left; with centre (1000,800) and a 480×800
		// view it is (760,400), so a touch at (100,200) maps to (860,600).
		int piirtoX = positionPixX - viewWidthPix/2;
		int piirtoY = positionPixY - viewHeightPix/2;
		
		// in pointer mode use the pointer location instead of the touch point
		int touchX;
		int touchY;
		
		// In pointer mode the touch location is ignored and the pointer position is tested
		// instead.
		if (pointerState){
			touchX = pointerLocationX + piirtoX;
			touchY = pointerLocationY + piirtoY;
		} else{
			touchX = x + piirtoX;
			touchY = y + piirtoY;
		}
				
		// reset selection
		if (locatorMapOverlays != null){
			for (int i = 0; i < locatorMapOverlays.size(); i++){
				locatorMapOverlays.elementAt(i).selected = false;}}
		// Title reset, repaint and hiding of the info button happen only when map overlays exist;
		// otherwise only locator flags are cleared before the locator test below.
		if (mapOverlays != null){
			for (int i = 0; i < mapOverlays.size(); i++){
				mapOverlays.elementAt(i).selected = false;}
			//redraw
			parent.setTitle("EasyGO Android");
			parent.postInvalidate();
			parent.hideInfoTextButton();
			
			// check within radius
			
			for (int i = 0; i < mapOverlays.size(); i++){
				// The first overlay in list order that reports a hit within DISTANCE is selected
				// and the search stops there, so list order decides overlaps.
				if (mapOverlays.elementAt(i).containsPix(touchX, touchY, DISTANCE)){
					mapOverlays.elementAt(i).selected = true;
					
					String[] tmp = mapOverlays.elementAt(i).getInfo();
					
					String tmpTitle = tmp[1];
					int tmpType = mapOverlays.elementAt(i).getType();
					// The variant is appended in brackets only when it is present and differs from
					// the name, as in getMapOverlayInfos.
					if (!(tmp[2] == null || tmp[2].equals("")) && !tmp[2].equals(tmp[1])){tmpTitle += " (" + tmp[2] + ")";}

					if (tmpType != 0){
						if (tmpType == 1){ // reitti
							int tmpLength = mapOverlays.elementAt(i).getLength();
							if (tmpLength != 0){
								tmpTitle += ", " + formatRouteLength(tmpLength);
							}
						} else if (tmpType == 3){ // alue
							int tmpArea = mapOverlays.elementAt(i).getArea();
							if (tmpArea != 0){tmpTitle += ", " + formatArea(tmpArea);}
						}
					}
					
					// show info button if there is info
					if (!(tmp[3] == null || tmp[3].equals("") || tmp[3].equals(".") || tmp[3].equals("\n"))){
						// Unlike the other selection paths there is no else branch here, because
						// the info button was already hidden above.
						parent.showInfoTextButton(tmp);}
						
					parent.setTitle(tmpTitle);
					parent.postInvalidate();
					return true;
				}
			}
		}

		// check whether a locator's last location is within range
		if (locatorMapOverlays != null){
			// Locators are tried only when no map overlay was hit; the test is a square of
			// ±DISTANCE around each locator's last pixel position, exclusive at the edges.
			for (int i = 0; i < locatorMapOverlays.size(); i++){
				int[] tmpCoords = locatorMapOverlays.elementAt(i).getLastPixCoords();
				if (touchX > tmpCoords[0]-DISTANCE && touchX < tmpCoords[0]+DISTANCE && touchY > tmpCoords[1]-DISTANCE && touchY < tmpCoords[1]+DISTANCE){
					// reset normal select
					if (mapOverlays != null){
						for (int i2 = 0; i2 < mapOverlays.size(); i2++){
							mapOverlays.elementAt(i2).selected = false;}}
					// reset locator select
					for (int i2 = 0; i2 < locatorMapOverlays.size(); i2++){
						locatorMapOverlays.elementAt(i2).selected = false;}
					
					locatorMapOverlays.elementAt(i).selected = true;
					
					String[] tmp = locatorMapOverlays.elementAt(i).getInfo();
					parent.setTitle(tmp[1]);
					parent.postInvalidate();
					return true;
				}
			}
		}
		
		return false;
	}
	
	/* DRAW MAP */
	public void drawMap(Canvas canvas, boolean SormiAlhaalla)
	{
		// piirtoX/Y is the map pixel shown at the top-left of the view; every drawn item subtracts
		// it to reach screen position.
		int piirtoX = positionPixX - viewWidthPix/2;
		int piirtoY = positionPixY - viewHeightPix/2;
		
		// where do we start drawing tiles from (-1)
		double tmpXdouble = piirtoX / (240.0 * LicensingManager.displayScale);
		double tmpYdouble = piirtoY / (240.0 * LicensingManager.displayScale);
		int tmpX1 = (int) tmpXdouble;
		int tmpY1 = (int) tmpYdouble;
		
		// The extra column and row at the start let tiles partly visible at the edge be loaded
		// before they scroll in.
		tmpX1 -= 1;
		tmpY1 -= 1;
		
		// where to stop drawing
		int tmpX2 = (int) Math.ceil((double) viewWidthPix / (240.0 * LicensingManager.displayScale)) + tmpX1+2;
		int tmpY2 = (int) Math.ceil((double) viewHeightPix / (240.0 * LicensingManager.displayScale)) + tmpY1+2;
		
		// double check that outcome is ok
		if (tmpX1 < 0) {tmpX1 = 0;}
		if (tmpX2 > palojaX) {tmpX2 = palojaX;}
		if (tmpY1 < 0) {tmpY1 = 0;}
		if (tmpY2 > palojaY) {tmpY2 = palojaY;}

		/*
		 * Setup mapTileArray
		 */

		if (mapTileArray == null){mapTileArray = new Vector<MapTile>();}
		
		// While SormiAlhaalla is true, no tiles are cleaned, created or requested and only tiles
		// already held are drawn.
		if (!SormiAlhaalla){
			/* CHECK AND LOAD TILES */
			tileCleanup(piirtoX, piirtoY);
			Log.v("easygo", "drawmap " + piirtoX + ":" + piirtoY + ":" + tmpX1 + ":" + tmpY1 + ":" + tmpX2 + ":" + tmpY2);	
			boolean loadNeeded = false;
			for (int tempy = tmpY1; tempy < tmpY2; tempy++){
				for (int tempx = tmpX1; tempx < tmpX2; tempx++){
					// tileCheck adds missing entries as it goes; one new entry is enough to
					// trigger a load pass over the whole list.
					if (tileCheck(tempx, tempy, piirtoX, piirtoY)) {loadNeeded = true;}
				}
			}
			if (loadNeeded) {
				tileLoad();
			}
		}

		/* DRAW TILES */
		for (int tempy = tmpY1; tempy < tmpY2; tempy++){
			// Tiles are painted before everything else, so all overlays and markers below are
			// drawn over them.
			for (int tempx = tmpX1; tempx < tmpX2; tempx++){
				drawTile(canvas, tempx, tempy, piirtoX, piirtoY);
			}
		}

		// draw mapoverlays
		if (mapOverlays != null){
			// Density scales map overlay markers; it stays 1 until setMetrics has supplied
			// metrics.
			float scale = 1;
			if (metrics != null){
				scale = metrics.density;
			}
			
			
			for (int i = 0; i < mapOverlays.size(); i++){	
				mapOverlays.elementAt(i).draw(canvas, piirtoX, piirtoY, viewWidthPix, viewHeightPix, mapCoordX1, mapCoordY1, mapCoordX2, mapCoordY2, mapWidthPix, mapHeightPix, mapOverlaySelectedImage, mapOverlayNotSelectedImage, scale);
			}
		}

		// draw new route mapoverlay if it exists
		if (newRouteMapOverlay != null){
			newRouteMapOverlay.draw(canvas, piirtoX, piirtoY, viewWidthPix, viewHeightPix, mapCoordX1, mapCoordY1, mapCoordX2, mapCoordY2, mapWidthPix, mapHeightPix);
		}
		
		// draw new area mapoverlay if it exists
		if (newAreaMapOverlay != null){
			newAreaMapOverlay.draw(canvas, piirtoX, piirtoY, viewWidthPix, viewHeightPix, mapCoordX1, mapCoordY1, mapCoordX2, mapCoordY2, mapWidthPix, mapHeightPix);
		}
		
		// draw measure tool overlay if it exists
		if (measureToolOverlay != null){
			measureToolOverlay.draw(canvas, piirtoX, piirtoY, viewWidthPix, viewHeightPix, mapCoordX1, mapCoordY1, mapCoordX2, mapCoordY2, mapWidthPix, mapHeightPix);
		}
		

		/* DRAW LOCATOR MAP OVERLAYS */
		if (locatorMapOverlays != null){
			for (int i = 0; i < locatorMapOverlays.size(); i++){	
				locatorMapOverlays.elementAt(i).draw(canvas, piirtoX, piirtoY, viewWidthPix, viewHeightPix, mapCoordX1, mapCoordY1, mapCoordX2, mapCoordY2, mapWidthPix, mapHeightPix, dogLocationImage, mapOverlayNotSelectedImage);
				double tmpHeading = locatorMapOverlays.elementAt(i).getHeading();
				// A heading of exactly 0 counts as unknown and draws no arrow. The 10 subtracted
				// here and the radius 10 passed to drawArrow put the arrow's centre back on the
				// locator's point when density is 1.
				if (tmpHeading != 0.00d){
					int[] tmppix = locatorMapOverlays.elementAt(i).getLastPixCoords();
					drawArrow(true, tmpHeading, (tmppix[0] - piirtoX) - 10, (tmppix[1] - piirtoY) - 10, canvas, false, 10);
				}
			}
		}

		/*
		 * DRAW MAPOBJ LOCATION
		 */
		if (mapObjLocationX != 0)
		{
			// Both axes go through the same CoordToPix call with the map corners and size; the
			// 10-pixel shift and the 36-pixel margin below decide whether the marker can show.
			int mapObjLocationPixX = CoordCalc.CoordToPix(mapObjLocationX, mapCoordX1, mapCoordY1, mapCoordX2, mapCoordY2, mapWidthPix, mapHeightPix);
			int mapObjLocationPixY = CoordCalc.CoordToPix(mapObjLocationY, mapCoordX1, mapCoordY1, mapCoordX2, mapCoordY2, mapWidthPix, mapHeightPix);
			mapObjLocationPixX = mapObjLocationPixX - piirtoX - 10;
			mapObjLocationPixY = mapObjLocationPixY - piirtoY - 10;
			if (!(mapObjLocationPixX <= -36 || mapObjLocationPixX >= viewWidthPix+36 || mapObjLocationPixY <= -36 || mapObjLocationPixY >= viewHeightPix+36)){
				canvas.drawBitmap(mapObjImage, mapObjLocationPixX, mapObjLocationPixY, null);
			}
		}

		/*
		 * DRAW LOCATION
		 */
		if (gpsLocationX != 0 && gpsStatus == 2)
		{
			// The GPS marker is drawn only after a fix has set gpsStatus to 2 and gpsLocationX is
			// nonzero.
			int gpsLocationPixX = CoordCalc.CoordToPix(gpsLocationX, mapCoordX1, mapCoordY1, mapCoordX2, mapCoordY2, mapWidthPix, mapHeightPix);
			int gpsLocationPixY = CoordCalc.CoordToPix(gpsLocationY, mapCoordX1, mapCoordY1, mapCoordX2, mapCoordY2, mapWidthPix, mapHeightPix);
			// gpsLocationPixX/Y become the top-left corner for the marker bitmap, 18 ×
			// displayScale pixels up and left of the fix point.
			gpsLocationPixX = gpsLocationPixX - piirtoX - (int)(18.0 * LicensingManager.displayScale);
			gpsLocationPixY = gpsLocationPixY - piirtoY - (int)(18.0 * LicensingManager.displayScale);
			// A 36-pixel margin lets a marker partly off-screen still be drawn.
			if (!(gpsLocationPixX <= -(36) || gpsLocationPixX >= viewWidthPix+36 || gpsLocationPixY <= -(36) || gpsLocationPixY >= viewHeightPix+36)){
				// draw arrow towards mapOverlay if there's one selected
				boolean found = false;
				if (locatorMapOverlays != null && locatorMapOverlays.size() > 0){
					for (int i = 0; i < locatorMapOverlays.size(); i++){
						if (locatorMapOverlays.elementAt(i).selected){
							int[] tmp = locatorMapOverlays.elementAt(i).getLastPixCoords();
							if (tmp != null){
								// atan2 of the vector from target to GPS point, minus 90 degrees,
								// turns the upward arrow toward the target; a target straight to
								// the right gives 180 − 90 = 90 degrees, a quarter turn clockwise
								// to point right.
								Double tmpAngle = Math.atan2((gpsLocationPixY + piirtoY + 18) - tmp[1], (gpsLocationPixX + piirtoX + 18) - tmp[0]);
								drawArrow(false, Math.toDegrees(tmpAngle) - 90, (gpsLocationPixX), (gpsLocationPixY), canvas, false, 18);
								found = true;
								break;
							}
						}
					}
				}
				// Map overlays are used only when no selected locator has coordinates, and only
				// point overlays of type 0 count.
				if (!found && mapOverlays != null && mapOverlays.size() > 0){
					for (int i = 0; i < mapOverlays.size(); i++){
						if (mapOverlays.elementAt(i).getType() == 0 && mapOverlays.elementAt(i).selected){
							int[] tmp = mapOverlays.get(i).getPixCoords();
							Double tmpAngle = Math.atan2((gpsLocationPixY + piirtoY + 18) - tmp[1], (gpsLocationPixX + piirtoX + 18) - tmp[0]);
							drawArrow(false, Math.toDegrees(tmpAngle) - 90, (gpsLocationPixX), (gpsLocationPixY), canvas, false, 18);
							break;
						}
					}
				}
				// draw GPS direction (red) if gpsBearing defined
				if (gpsBearing != 0 && gpsSpeed != 0){
					// Drawn after the target arrow and before the marker bitmap, so the marker
					// lies on top of both arrows.
					drawArrow(true, gpsBearing, (gpsLocationPixX), (gpsLocationPixY), canvas, false, 18);
				}

				canvas.drawBitmap(gpsLocationImage, gpsLocationPixX, gpsLocationPixY, null);
			}
		}

		if (pointerState){
			if (!creatingTarget && !measureToolEnabled){
				// The default of 315 degrees turns the upward arrow an eighth of a turn
				// anticlockwise, so with no target it points up and left with its tip on the
				// pointer.
				double tmpAngle = 315d;
				
				// draw arrow towards map overlay
				boolean found = false;
				if (locatorMapOverlays != null && locatorMapOverlays.size() > 0){
					for (int i = 0; i < locatorMapOverlays.size(); i++){
						if (locatorMapOverlays.elementAt(i).selected){
							int[] tmp = locatorMapOverlays.elementAt(i).getLastPixCoords();
							if (tmp != null){
								// Same target-to-point angle as for the GPS marker, measured from
								// the pointer's map pixel position.
								tmpAngle = Math.toDegrees(Math.atan2((pointerLocationY + piirtoY) - tmp[1], (pointerLocationX + piirtoX) - tmp[0])) - 90;
								found = true;
								break;
							}
						}
					}
				}
				if (!found && mapOverlays != null && mapOverlays.size() > 0){
					for (int i = 0; i < mapOverlays.size(); i++){
						if (mapOverlays.elementAt(i).getType() == 0 && mapOverlays.elementAt(i).selected){
							int[] tmp = mapOverlays.elementAt(i).getPixCoords();
							tmpAngle = Math.toDegrees(Math.atan2((pointerLocationY + piirtoY) - tmp[1], (pointerLocationX + piirtoX) - tmp[0])) - 90;
							break;
						}
					}	
				}		
				
				// offsetTip is true, so the arrow's tip, not its centre, is placed at the pointer.
				drawArrow(false, tmpAngle, pointerLocationX, pointerLocationY, canvas, true, 0);
			} else{
				// While placing a target or measuring, a ball centred on the pointer shows exactly
				// where the point will go.
				canvas.drawBitmap(mapOverlaySelectedImage, pointerLocationX-(mapOverlaySelectedImage.getWidth()/2), pointerLocationY-(mapOverlaySelectedImage.getHeight()/2), null);
			}
		}
		
		// draw compass
		if (compassEnabled){
			// The compass sits 24 × displayScale pixels from the right edge and 60 × displayScale
			// pixels down, below the info bar.
			drawCompass(compassBearing, viewWidthPix - ((int)(24 * LicensingManager.displayScale)) , (int)(60 * LicensingManager.displayScale), canvas);
		}

		/*
		 * DRAW INFOTEXT BAR
		 */
		drawInfoBar(canvas);
		// The GPS icon is drawn after the info bar so it stays visible over it, and the progress
		// bitmap comes last at the same corner.
		drawGPSIcon(canvas);
		/*
		 * DRAW PROGRESSBAR
		 */
		if (progressBarVisible)
		{
			canvas.drawBitmap(progressBarBitmap, viewWidthPix - progressBarBitmap.getWidth(), 0, null);
		}
	}

	/**
	 * Draws a two-triangle needle centred on (x, y): the red half points up at rotation 0 and the
	 * white half down; both get a black outline.
	 */
	public void drawCompass(double angle, int x, int y, Canvas canvas){

		// Subtracting the screen orientation keeps north correct when the display is rotated: a
		// bearing of 30 with orientation 1 gives −60 degrees.
		double rotation = angle - orientationDegrees;

		int pixWidth = (int) (7 * LicensingManager.displayScale);
		int pixHeight = (int) (20 * LicensingManager.displayScale);
		
		// red (north)
		Path compass_top = new Path();
		compass_top.moveTo(-pixWidth, 0);
		compass_top.lineTo(0, -pixHeight);
		compass_top.lineTo(pixWidth, 0);
		compass_top.close();

		// white
		Path compass_bottom = new Path();
		compass_bottom.moveTo(-pixWidth, 0);
		compass_bottom.lineTo(pixWidth, 0);
		compass_bottom.lineTo(0, pixHeight);
		compass_bottom.close();

		// The paths are rotated about their own origin before being moved, so the needle turns
		// around its centre rather than around the screen corner.
		Matrix m = new Matrix();
		m.setRotate((float) rotation);
		compass_top.transform(m);
		compass_bottom.transform(m);
		compass_top.offset(x, y);
		compass_bottom.offset(x, y);

		// Paint (fill)
		Paint dPaint = new Paint();
		dPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		dPaint.setStrokeWidth(2);
		dPaint.setColor(Color.RED);
		canvas.drawPath(compass_top, dPaint);

		// Paint (fill)
		dPaint.setColor(Color.WHITE);
		canvas.drawPath(compass_bottom, dPaint);

		// Paint (outline)
		dPaint.setStyle(Paint.Style.STROKE);
		dPaint.setStrokeWidth(2);
		dPaint.setColor(Color.BLACK);
		canvas.drawPath(compass_top, dPaint);
		canvas.drawPath(compass_bottom, dPaint);
	}
	
	
	/**
	 * Draws an upward-pointing arrow 16 to 36 units above its origin, scaled by density, rotated
	 * clockwise by angle degrees and filled red when type is true or black otherwise, with a white
	 * outline.
	 */
	public void drawArrow(boolean type, double angle, int x, int y, Canvas canvas, boolean offsetTip, int radius){
		
		// check scale
		double scale = 1;
		if (metrics != null){
			scale = metrics.density;
		}
		// scale radius to match scale


		radius = (int)(radius * scale);
		
		// The shape stays within x −10 to 10 and y −16 to −36, leaving a gap around the origin so
		// the arrow circles a marker instead of covering it.
		Path arrow = new Path();
		arrow.moveTo(-3, -16);
		arrow.lineTo(-3, -26);
		arrow.lineTo(-10, -26);
		arrow.lineTo(0, -36);
		arrow.lineTo(10, -26);
		arrow.lineTo(3, -26);
		arrow.lineTo(3, -16);
		arrow.close();

		// offset if tip coordinate is given
		if (offsetTip){arrow.offset(0, 36);}	
		
		// Scale and rotation are applied together about the origin; with offsetTip the tip was
		// first moved onto the origin, so rotation turns the arrow about its tip.
		Matrix m = new Matrix();
		m.setScale((float)scale, (float)scale); // scale arrow to screen density
		m.preRotate((float) angle);
		// Without offsetTip the origin moves to (x + radius, y + radius), the centre of a marker
		// whose top-left is (x, y); radius has already been multiplied by density.
		arrow.transform(m);
		
		// offset if other coordinate is given
		if (!offsetTip){arrow.offset(x + (radius), y + (radius));
		} else{arrow.offset(x, y);}
		

		// paint
		Paint dPaint = new Paint();
		dPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		dPaint.setStrokeWidth(1);
		// red
		if (type){dPaint.setColor(Color.RED);}
		// black
		else{dPaint.setColor(Color.BLACK);}
		canvas.drawPath(arrow, dPaint);
		
		// white, outline
		Paint magnPaint = new Paint();
		magnPaint.setStyle(Paint.Style.STROKE);
		magnPaint.setStrokeWidth(1);
		magnPaint.setColor(Color.WHITE);
		canvas.drawPath(arrow, magnPaint);
		
		
	}
	
	/* DRAWS GPS ICON AT TOP RIGHT DEPENDING ON CURRENT STATUS */
	public void drawGPSIcon(Canvas canvas){		
		// load bars depending on status
		if (gpsStatus == 0){
			// Status 2, a valid fix, matches neither branch, so no icon is drawn once fixes
			// arrive.
			canvas.drawBitmap(gpsStatusRed, viewWidthPix - gpsStatusRed.getWidth(), 0, null);
		}else if (gpsStatus == 1){
			canvas.drawBitmap(gpsStatusYellow, viewWidthPix - gpsStatusYellow.getWidth(), 0, null);
		}
	}
	
	/*
	 * DRAWS INFOBAR ON TOP OF MAP
	 */
	
	
	public void drawInfoBar(Canvas canvas){
		// Shows speed and, when something is selected, the distance to it; the bar is drawn first
		// and the text over it.
		Paint dPaint = new Paint();
		dPaint.setColor(0xCCFFFFFF); // semi-transparent white

		// set height in pixels
		int height = 30;
		
		// compensate for different screen densities
		if (metrics != null){
			// 30 px bar scaled by density. The text baseline stays 10 unscaled pixels above its
			// bottom.
			height = (int)(height*metrics.density);
		}
		
		RectF bar = new RectF(0, 0, viewWidthPix, height);
		canvas.drawRect(bar, dPaint);

		// create text
		String drawTextStr;
		// no speed known
		if (gpsSpeed == 0)
		{
			drawTextStr = "Nop: 0.0km/h" + "";
		}
		else
		{
			// Converts metres per second to km/h rounded to one decimal: 1.234 m/s gives 4.4424,
			// then 44 tenths, so "4.4km/h".
			double tmpSpeed = gpsSpeed * 3.6f;
			tmpSpeed = tmpSpeed * 10;
			int tmpSpeed2 = (int)Math.round(tmpSpeed);
			double tmpSpeed3 = (tmpSpeed2/10.0);
			drawTextStr ="Nop: " + tmpSpeed3 + "km/h"; // km/h
		}
		
		// read distance from selected map overlay
		boolean found = false;
		// Only point overlays of type 0 give a distance, and the search ends at the first selected
		// one even if its distance is out of range.
		if (mapOverlays!=null && mapOverlays.size() > 0){
			// first check mapoverlays
			for (int i = 0; i < mapOverlays.size(); i++){
				if (mapOverlays.elementAt(i).selected){
					if (mapOverlays.elementAt(i).type == 0){
						double dist;
						
						// if NO pointerstate and (no gps enabled or failed or gps doesn't have lastfix) use real position
						if (pointerState || gpsStatus == 1 || gpsStatus == 0 || (gpsStatus == 2 && gpsLocationX == 0)){
							// The view or pointer position is used in pointer mode or whenever
							// there is no usable fix; otherwise the GPS position is used.
							dist = mapOverlays.elementAt(i).calculateDistance(positionCoordX, positionCoordY);
						} else{dist = mapOverlays.elementAt(i).calculateDistance(gpsLocationX, gpsLocationY);}
						// Distances of 0 or of 2,000 km or more are not shown.
						if (dist > 0 && dist < 2000000){
							String distStr = "";
							// distances higher than 1km
							if (dist > 1000){
								// Rounds to tenths of a kilometre: 1234 m gives 12 and then
								// "1.2km". Exactly 1000 m stays on the metre branch as "1000m".
								dist = Math.round(dist / 100);
								distStr = "" + Double.toString(dist/10) + "km";
							} else{
								distStr = "" + Math.round(dist) + "m";
							}
							drawTextStr +="  Et.: " + distStr;	
							found = true;
							break;
						}
					break;
					}
				}
			}
		}
		// check locatoritems
		if (!found && locatorMapOverlays!=null && locatorMapOverlays.size() > 0){
			// Locators are checked only when no map overlay distance was added, with the same
			// position choice and formatting.
			for (int i = 0; i < locatorMapOverlays.size(); i++){
				if (locatorMapOverlays.elementAt(i).selected){	
					double dist;
					if (pointerState || gpsStatus == 1 || gpsStatus == 0 || (gpsStatus ==2 && gpsLocationX == 0)){
						dist = locatorMapOverlays.elementAt(i).calculateDistance(positionCoordX, positionCoordY);
					} else{dist = locatorMapOverlays.elementAt(i).calculateDistance(gpsLocationX, gpsLocationY);}				
					if (dist > 0 && dist < 2000000){
						String distStr = "";
						// distances higher than 1km
						if (dist > 1000){
							dist = Math.round(dist / 100);
							distStr = "" + Double.toString(dist/10) + "km";
						} else{
							distStr = "" + Math.round(dist) + "m";
						}
						drawTextStr +="  Et.: " + distStr;														
					}
					break;}
			}
		}
		// bar height - 10
		float textY = height-10;
		// The text starts 6 pixels from the left edge on the baseline computed above.
		canvas.drawText(drawTextStr, 6, textY, textPaint);
	}

	/**
	 * Converts each fix once and stores it for drawing. It marks the GPS as working and recentres
	 * only when both movemap and gpsAutoCenter are true. While a route is being recorded, the fix
	 * is appended and the distance travelled goes into the title.
	 */
	public void gpsLocationChanged(double lat, double lon, double speed, double bearing, boolean movemap)
	{
		// calculate lat/lon to x/y
		
		this.lat = lat;
		this.lon = lon;
		// The stored lat/lon fields keep the raw fix, while later drawing and distance work uses
		// only the converted coordinates.
		int[] coords = CoordCalc.WGS84toTM35FIN(lat, lon);
		Log.v("easygocoord","locationupdate:" + lat + ":" + lon + ":" + coords[0] + ":" + coords[1]);
		
		gpsLocationX = coords[0];
		gpsLocationY = coords[1];
		gpsSpeed = speed;
		// Any received fix sets status 2, whatever an earlier gpsStatusChanged call set.
		gpsStatus = 2;
		gpsBearing = bearing;

		// if gps is started and automove enabled, auto center
		if (movemap){
			if (gpsAutoCenter) {setPositionCoord(coords[0], coords[1]);}
		}
		
		if (newRouteMapOverlay != null){
			newRouteMapOverlay.addPoint(coords[0], coords[1]);
			
			// Kilometres come from integer division before rounding: 2345 m gives 23 and then
			// "2.3km".
			int tmpLength = newRouteMapOverlay.getLength();
			String tmpTitle = "Kuljettu matka: ";
			if (tmpLength < 1000){tmpTitle += tmpLength + "m";}
			else{tmpTitle += (Math.round(tmpLength/100)/10.0d) + "km";}
			parent.setTitle(tmpTitle);
		}
	}

	/**
	 * No repaint is requested; the new icon appears on the next drawMap.
	 */
	public void gpsStatusChanged(int status)
	{
		gpsStatus = status;
	}
	
	/**
	 * Stores the bearing only; the needle moves on the next repaint.
	 */
	public void compassChanged(double bearing)
	{
		compassBearing = bearing;
	}
	
	/**
	 * Repaints at once so the compass appears or disappears immediately.
	 */
	public void setCompassEnabled(boolean enabled){
		compassEnabled = enabled;
		parent.postInvalidate();
	}
}
