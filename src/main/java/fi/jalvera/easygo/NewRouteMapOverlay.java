/*
 * Records a user-drawn route as a list of map coordinates, measures it, saves it as a feature file
 * and draws it onto a canvas. Points enter through addPoint, which also drops the cached pixel
 * positions. draw rebuilds that cache only when it is empty or when the top-left map bounds or map
 * pixel size differ from the values stored with it, and it skips drawing when the route's pixel
 * bounding box lies outside the view. saveRoute and getLength both walk the same coords vector in
 * insertion order. After destroy the vector is null, and addPoint then does nothing.
 */
package fi.jalvera.easygo;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ListIterator;
import java.util.Random;
import java.util.Vector;

public class NewRouteMapOverlay {
	/**
	 * Bounds and sizes that draw records together with the pixel cache; draw compares against them
	 * to decide whether pixx and pixy are still valid.
	 */
	int mapCoordX1, mapCoordX2, mapCoordY1, mapCoordY2;
	int mapWidthPix, mapHeightPix;
	int viewWidthPix, viewHeightPix;
	
	String name;
	String GUID;
	Vector<NewRouteMapOverlay.Coords> coords = null;
	private boolean drawNodes;
	
	public static final File EASYGO_PATH_BASE = new File(Environment.getExternalStorageDirectory(), "easygo"); 
	public static final File FEATURE_PATH_BASE = new File(EASYGO_PATH_BASE, "features"); 
	public static final int IO_BUFFER_SIZE = 8 * 1024;
	
    /**
     * Pixel position of each point, index-aligned with coords; null means the cache must be
     * rebuilt on the next draw.
     */
    int[] pixx = null;
    int[] pixy = null;
    /**
     * Pixel bounding box of the route, computed alongside pixx and pixy and used to skip drawing
     * when nothing is visible.
     */
    int boundPixX1, boundPixX2;
    int boundPixY1, boundPixY2;

	private class Coords {
		public int coordx;
		public int coordy;
	}

	NewRouteMapOverlay(String name, boolean drawNodes) {
		this.name = name;
		this.drawNodes = drawNodes;

		coords = new Vector<Coords>();

		// Local identifiers are "LOCAL" followed by 16 random digits, e.g. LOCAL4018273655102837;
		// the GUID also names the saved file.
		GUID = "LOCAL";
		Random r = new Random();
		for (int i=0; i<16; i++) {
			int tmpR = r.nextInt(9);
            GUID += Integer.toString(tmpR);
		}
	}

    public boolean saveRoute() {
    	boolean saved = false;
    	
    	FEATURE_PATH_BASE.mkdirs();
    	
    	// Colons separate fields in the saved route line, so any colon in the name becomes a
    	// semicolon, e.g. "Trip:1" is written as "Trip;1".
    	String tmpName = name.replace(":", ";");
    	String tmpString;
    	
    	// An empty route writes nothing and returns false.
    	if (coords.size() > 0) {
    		File file = new File(FEATURE_PATH_BASE, GUID+".dat");
    		Log.v("easygo", "saveRoute:" + file.getAbsolutePath());    		

			BufferedOutputStream out = null;
			
			try {
				out = new BufferedOutputStream(new FileOutputStream(file.getPath()),
						IO_BUFFER_SIZE);
				// Header: two lines holding 1, then the route name, a fixed category label and a
				// single dot terminator line.
				out.write("1\n".getBytes());
				out.write("1\n".getBytes());
				out.write((tmpName + "\n").getBytes());
				out.write("Omat reitit\n".getBytes());
				out.write(".\n".getBytes());
	    		
	    		// Route line: style and colours, point count, each x:y pair, then 0, the name and
	    		// a dot; two points (10,20) and (30,40) named Walk give
	    		// "1:#FF0000#FF00FF#FFFF00#FFFFFF:2:10:20:30:40:0:Walk:.".
	    		tmpString = "1:#FF0000#FF00FF#FFFF00#FFFFFF:"+coords.size()+":";
	    		ListIterator<Coords> iter = coords.listIterator();
	    		while (iter.hasNext()) {
	    			Coords tmpCoords = iter.next();
	    			
	    			tmpString += tmpCoords.coordx+":"+tmpCoords.coordy+":";
	    		}
	    		
	    		out.write((tmpString+"0:" + tmpName + ":.\n").getBytes());
	    		out.flush();
	    		// saved is set only after the flush succeeds; any IOException leaves it false, and
	    		// the stream is closed in either case.
	    		saved = true;

			} catch (IOException e) {
    			Log.v("easygo", "saveRoute exception: "+e);

			} finally {
				closeStream(out);
			}
    	}
    	
    	return saved;
	}    

    /**
     * Closes a stream if it is not null and swallows any IOException from close, so it can be
     * called from finally blocks.
     */
    public static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// Ignore
			}
		}
    }
    

	public String getGUID() {
		return GUID;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Returns 0 when the route has no points.
	 */
	public int getFirstCoordX() {
		int tmp = 0;

		if (coords.size() > 0) {
			Coords tmpCoords = coords.firstElement();
			tmp = tmpCoords.coordx;
		}
		return tmp;
	}
	
	/**
	 * Returns 0 when the route has no points.
	 */
	public int getFirstCoordY() {
		int tmp = 0;

		if (coords.size() > 0) {
			Coords tmpCoords = coords.firstElement();
			tmp = tmpCoords.coordy;
		}
		return tmp;
	}
	
	/**
	 * Sums the straight-line distances between consecutive points in coordinate units and rounds
	 * the total; fewer than two points give 0.
	 */
	public int getLength() {
		int tmp = 0;
			
		if (coords.size() > 1) {						// At least two points needed for measurements
		
			double tmpFloat = 0;
			double tmpA, tmpB;

			int prevCoordX = 0;
	    	int prevCoordY = 0;
	    	
			ListIterator<Coords> iter = coords.listIterator();
			while (iter.hasNext()) {
				Coords tmpCoords = iter.next();
	    	
	    		// prevCoordX starts at 0, so the first point only sets the previous position; e.g.
	    		// (100,100) then (103,104) adds sqrt(9+16) = 5.
	    		if (prevCoordX != 0) {		
	    			tmpA = Math.abs(tmpCoords.coordx-prevCoordX);
	    			tmpB = Math.abs(tmpCoords.coordy-prevCoordY);
	    				    			
	    			tmpFloat += Math.sqrt(tmpA*tmpA + tmpB*tmpB);
	    		}
	    		prevCoordX = tmpCoords.coordx;
	    		prevCoordY = tmpCoords.coordy;
			}
			
			Log.v("easygo", "MEASURE:"+tmpFloat);
			tmp = (int) Math.round(tmpFloat);
		}
		return tmp;
	}

	
	/**
	 * Empties and drops the point list and the pixel cache; afterwards addPoint ignores new
	 * points.
	 */
	public void destroy() {
    	coords.clear();
    	coords = null;
		pixx = null;
		pixy = null;
    }

    
    public void addPoint(int coordx, int coordy) {
    	// Any new point makes the cached pixel arrays stale, so they are dropped before the point
    	// is added.
    	pixx = null;
		pixy = null;
		
    	if (coords != null) {
    		Coords tmpCoords = new Coords();
    		
    		tmpCoords.coordx = coordx;
    		tmpCoords.coordy = coordy;
    		coords.add(tmpCoords);
    	}
    }

    
	public void draw(Canvas canvas, int x, int y, int viewWidthPix, int viewHeightPix,
			 int mapCoordX1, int mapCoordY1, int mapCoordX2, int mapCoordY2,
			 int mapWidthPix, int mapHeightPix) {
		Paint dPaint;
    	Path path;
       	
		// The top-left bounds and the pixel size are compared with the cached values. A change to
		// the far bounds alone keeps the old pixel positions.
		if (pixx == null || pixy == null || this.mapCoordX1 != mapCoordX1 || this.mapCoordY1 != mapCoordY1
				|| this.mapWidthPix != mapWidthPix || this.mapHeightPix != mapHeightPix) {
			// Either coordinates or map projection has changed: need to re-calculate the pixel positions.
			// When the map is only moved, the calculation does not need to be done.
			
			int i = 0;

			// Arrays are sized from the current point count, which keeps them index-aligned with
			// coords.
			pixx = new int[coords.size()];
			pixy = new int[coords.size()];
			// These start values let the first point set the box; with no points they stay 99999
			// and 0, so the visibility check below returns whenever x is zero or more.
			boundPixX1 = 99999;
			boundPixX2 = 0;
			boundPixY1 = 99999;
			boundPixY2 = 0;
			
    		ListIterator<Coords> iter = coords.listIterator();
    		while (iter.hasNext()) {
    			Coords tmpCoords = iter.next();
    	 		
	    		// Each axis is converted separately with the same map bounds and pixel size.
	    		pixx[i] = CoordCalc.CoordToPix(tmpCoords.coordx, mapCoordX1, mapCoordY1, mapCoordX2, mapCoordY2, mapWidthPix, mapHeightPix);
	    		pixy[i] = CoordCalc.CoordToPix(tmpCoords.coordy, mapCoordX1, mapCoordY1, mapCoordX2, mapCoordY2, mapWidthPix, mapHeightPix); 
	    			    		
	    		if (pixx[i] < boundPixX1)	// Bounding rectangle for the area covered by the route, used for real drawing
	    			boundPixX1 = pixx[i];
	    		if (pixx[i] > boundPixX2)
	    			boundPixX2 = pixx[i];
	    		if (pixy[i] < boundPixY1)
	    			boundPixY1 = pixy[i];
	    		if (pixy[i] > boundPixY2)
	    			boundPixY2 = pixy[i];
	    		
	    		i++;
    		}
    		
    		// All parameters are stored, though only the top-left bounds and pixel size are
    		// compared when deciding to rebuild.
    		this.viewWidthPix = viewWidthPix;	// ...and just save what view-related parameters were valid for the given coordinates
    		this.viewHeightPix = viewHeightPix;
    		this.mapCoordX1 = mapCoordX1;
    		this.mapCoordY1 = mapCoordY1;
    		this.mapCoordX2 = mapCoordX2;
    		this.mapCoordY2 = mapCoordY2;
    		this.mapWidthPix = mapWidthPix;
    		this.mapHeightPix = mapHeightPix;
    	}
    		
    	// x and y are the view's top-left pixel on the map; the comparisons are inclusive, so a
    	// box that only touches a view edge is also skipped.
    	if (boundPixX2 <= x || boundPixX1 >= x+viewWidthPix || boundPixY2 <= y || boundPixY1 >= y+viewHeightPix)
    		return;		// Route's bounding rectangle is outside the view area - no draw needed
		
		dPaint = new Paint();
		dPaint.setStyle(Paint.Style.STROKE);
		dPaint.setStrokeWidth(4);
		dPaint.setColor(0xFF0000FF);
    		
		path = new Path();

  		// Points are shifted by the view origin into canvas coordinates; reading pixx[0] here
  		// requires at least one point.
  		path.moveTo(pixx[0]- x, pixy[0]- y);
    	if (drawNodes) {
    		canvas.drawCircle(pixx[0] - x, pixy[0] - y, 5, dPaint);
    	}
    		
    	// Each further point extends the polyline; with drawNodes, a circle of radius 5 marks
    	// every point, the first one included.
    	for (int i=1; i<pixx.length; i++) {
    		path.lineTo(pixx[i] - x, pixy[i] - y);
    		
    		if (drawNodes) {
    			canvas.drawCircle(pixx[i] - x, pixy[i] - y, 5, dPaint);
    		}
    	}
    	    				
    	// The whole path is stroked once at the end with a 4-pixel blue line.
    	canvas.drawPath(path, dPaint);
	}
}
