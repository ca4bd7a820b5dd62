/*
 * Collects a user-drawn outline as map coordinates, measures its length and enclosed area, writes
 * it as a feature file under easygo/features on external storage, and draws it onto a canvas. draw
 * converts the points to pixels once and reuses them until the map position or size changes, while
 * addPoint drops the pixel arrays so the next draw rebuilds them. destroy drops the point list and
 * pixel arrays, after which addPoint ignores new points.
 */
package fi.jalvera.easygo;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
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

public class NewAreaMapOverlay {

	
	/**
	 * Points in the order added; the outline is drawn and measured in this order.
	 */
	Vector<Coords> coords = null;
	String GUID;
	String name;
	/**
	 * Pixel positions matching coords index for index, null until draw computes them.
	 */
	int[] pixx = null;
    int[] pixy = null;
    int viewWidthPix;
    int viewHeightPix;
    int mapCoordX1;
    int mapCoordY1;
    int mapCoordX2;
    int mapCoordY2;
    int mapWidthPix;
    int mapHeightPix;
    /**
     * Pixel bounding box of the outline, used by draw to skip outlines outside the view.
     */
    int boundPixX1; 
    int boundPixY1; 
    int boundPixX2; 
    int boundPixY2;
	
	
	public static final File EASYGO_PATH_BASE = new File(Environment.getExternalStorageDirectory(), "easygo");
    public static final File FEATURE_PATH_BASE = new File(EASYGO_PATH_BASE, "features");
    public static final int IO_BUFFER_SIZE = 8192;
	
	NewAreaMapOverlay(String name) {
		this.name = name;
		coords = new Vector<Coords>();

		// "LOCAL" followed by 16 random digits, each 0 to 8 since nextInt(9) excludes 9; it also
		// names the saved file.
		GUID = "LOCAL";
		Random r = new Random();
		for (int i = 0 ; i < 16 ; i++) {
			GUID = GUID + Integer.toString(r.nextInt(9));
		}	
		
	}
	
	
	public boolean saveArea() {
		boolean done=false;
		// The result of mkdirs is not checked; a missing directory shows up as an IOException when
		// the file is opened.
		FEATURE_PATH_BASE.mkdirs();
		
	    		
	    // Colons separate the fields of the coordinate line, so they are swapped for semicolons in
	    // the name.
	    String tmpName = name.replace(":", ";");
	        
	    if (coords.size() > 0) {
	    	
	    	// Saving again with the same GUID replaces the earlier file.
	    	File areafile = new File(FEATURE_PATH_BASE, GUID+".dat");
	    	Log.v("easygo","saveArea:" + areafile.getAbsolutePath());
	    
	    	BufferedOutputStream w = null;
	    	try{
                w = new BufferedOutputStream(new FileOutputStream(areafile.getPath()), IO_BUFFER_SIZE);

                w.write("1\n".getBytes());
                w.write("1\n".getBytes());
                w.write((tmpName+"\n").getBytes());
                w.write("Omat alueet\n".getBytes());
                w.write(".\n".getBytes());
                
                // For points (10,20) and (30,40) the finished line reads
                // 3:#FF0000#FF00FF#FFFF00#FFFFFF:2:10:20:30:40:0:name:. with the point count
                // before the coordinate pairs.
                String tmpString="3:#FF0000#FF00FF#FFFF00#FFFFFF:" + coords.size() + ":";

                ListIterator<Coords> iter = coords.listIterator();
                while(iter.hasNext()){
                	Coords tmpCoords = iter.next();
                	tmpString = tmpString + tmpCoords.coordx + ":" + tmpCoords.coordy + ":";
        		}
                w.write((tmpString + "0:" + tmpName + ":.\n").getBytes());
                
                
                w.flush();
                done=true;
                	
	    	}
	    	catch(IOException e) {
	    		Log.v("easygo","saveArea exception: " + e);
	    		done = false;
	    	}
	    	finally {
                    // Runs on success and failure alike; closeStream accepts the null left when
                    // the file could not be opened.
                    closeStream(w);
            }	

	        return done;
	    } else
	    	return false;
	}
	
	
	 /**
	  * Closes quietly: null is skipped and close errors are dropped, so it can sit in a finally
	  * block.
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

	public int getFirstCoordX() {
		int returndata=0;
		// Returns 0 when no point has been added.
		if (coords.size() > 0) {
			Coords tmpCoords = coords.firstElement();
			returndata = tmpCoords.coordx;
		}
		return returndata;
	}


	public int getFirstCoordY() {
		int returndata=0;
		if (coords.size() > 0) {
			Coords tmpCoords = coords.firstElement();
			returndata = tmpCoords.coordy;
		}
		return returndata;
	}

	/**
	 * Sums straight distances between consecutive points without closing the outline; for (10,10),
	 * (13,14), (13,20) it returns 5 + 6 = 11, rounded to an int.
	 */
	public int getLength() {
		double length=0;
		int lastCoordx=0, lastCoordy=0;
		if (coords.size() > 1) {
	        ListIterator<Coords> iter = coords.listIterator();
	        while(iter.hasNext()) {
	        	Coords tmpCoords = iter.next();
	        	// lastCoordx starts at 0, which skips the first point; a segment is counted only
	        	// when the previous point's x is nonzero.
	        	if (lastCoordx != 0) {
	        		double tmppart1 = Math.abs(tmpCoords.coordx - lastCoordx);
	        		double tmppart2 = Math.abs(tmpCoords.coordy - lastCoordy);
	        		length = length + Math.sqrt(tmppart1*tmppart1 + tmppart2*tmppart2);
	        	}
	        	
	        	lastCoordx = tmpCoords.coordx;
	        	lastCoordy = tmpCoords.coordy;
	        }
	        Log.v("easygo","MEASURE:" + length);
	        return (int) Math.round(length);
		}
		return 0;
	}
	
	/* shoelace formula over the outline, closed from the last point back to the first */
	public int getArea() {
		// For the square (0,0), (10,0), (10,10), (0,10) the sum comes to -200, so the result is
		// 200 / 2 = 100; fewer than three points give 0.
		double area=0;
		if (coords.size() > 2) {
			Coords lastCoords = coords.lastElement();
	        ListIterator<Coords> iter = coords.listIterator();
	        while(iter.hasNext()) {
	        	Coords tmpCoords = iter.next();
	        	// The double cast keeps the product from overflowing int for large coordinates.
	        	area = area + (double)(lastCoords.coordx + tmpCoords.coordx) * (lastCoords.coordy - tmpCoords.coordy);
	        	lastCoords = tmpCoords;
	        }
		}
		return (int) Math.round(Math.abs(area) / 2);
	}

	
	public void destroy() {
		coords.clear();
		coords=null;
		pixx = null;
		pixy = null;
	}
	
	private class Coords {
		public int coordx;
		public int coordy;
	}

	
	/**
	 * Discards the cached pixels so the next draw includes the new point.
	 */
	public void addPoint(int coordx, int coordy) {
		pixx=null;
		pixy=null;
		if (coords != null) {
			Coords tmpCoordsAddPoint = new Coords();
			tmpCoordsAddPoint.coordx = coordx;
			tmpCoordsAddPoint.coordy = coordy;
			coords.add(tmpCoordsAddPoint);
		}
	}



	public void draw(Canvas canvas, int posx, int posy, int viewWidthPix, int viewHeightPix, int mapCoordX1, int mapCoordY1,
			int mapCoordX2, int mapCoordY2, int mapWidthPix, int mapHeightPix) {
		
		
		// Compares only the top-left map coordinate and the map pixel size against the cached
		// values; the other parameters are just stored with them.
		if ((pixx == null) || (pixy == null) || (this.mapCoordX1 != mapCoordX1) || (this.mapCoordY1 != mapCoordY1)
				|| (this.mapWidthPix != mapWidthPix) || (this.mapHeightPix != mapHeightPix)) {
			//Map has changed, recalculate pixel positions and bounds.
		
			pixx = new int[coords.size()];
			pixy = new int[coords.size()];
			// Start values that the first point replaces, so the box fits the points that follow.
			this.boundPixX1 = 99999;
			this.boundPixX2 = 0;
			this.boundPixY1 = 99999;
			this.boundPixY2 = 0;
			
			
			int i=0;
	        ListIterator<Coords> iter = coords.listIterator();
	        while(iter.hasNext()){
	        	Coords tmpCoords = iter.next();
	        	pixx[i] =  CoordCalc.CoordToPix(tmpCoords.coordx, mapCoordX1, mapCoordY1, mapCoordX2, mapCoordY2, mapWidthPix, mapHeightPix);
	        	pixy[i] =  CoordCalc.CoordToPix(tmpCoords.coordy, mapCoordX1, mapCoordY1, mapCoordX2, mapCoordY2, mapWidthPix, mapHeightPix);
	        	
	        	if (pixx[i]<this.boundPixX1)
	        		this.boundPixX1 = pixx[i];
	        	if (pixx[i]>this.boundPixX2)
	        		this.boundPixX2 = pixx[i];
	        	
	        	if (pixy[i]<this.boundPixY1)
	        		this.boundPixY1 = pixy[i];
	        	if (pixy[i]>this.boundPixY2)
	        		this.boundPixY2 = pixy[i];
	        	i++;
	        }
	        this.viewWidthPix = viewWidthPix;
	        this.viewHeightPix = viewHeightPix;
	        this.mapCoordX1 = mapCoordX1;
	        this.mapCoordY1 = mapCoordY1;
	        this.mapCoordX2 = mapCoordX2;
	        this.mapCoordY2 = mapCoordY2;
	        this.mapWidthPix = mapWidthPix;
	        this.mapHeightPix = mapHeightPix;
		}
		
		// Draws only when the bounding box overlaps the view from (posx, posy) to
		// (posx+viewWidthPix, posy+viewHeightPix); a box that merely touches an edge counts as
		// outside.
		if (
				(this.boundPixX2 > posx) && 
				(this.boundPixX1 < (posx+viewWidthPix)) &&
				(this.boundPixY2 > posy) && 
				(this.boundPixY1 < (posy+viewHeightPix))
			)
		{   
			Paint pointPaint = new Paint();
            pointPaint.setColor(Color.BLUE);
        	Paint outlinePaint = new Paint();
            outlinePaint.setStyle(Style.STROKE);
            outlinePaint.setStrokeWidth(4);
            outlinePaint.setColor(Color.BLUE);  
            
            Path tmpPath = new Path();

        	// Pixels are shifted by posx and posy into view space; each point gets a radius 6 dot,
        	// and the path joins them in order without closing back to the first.
        	tmpPath.moveTo(pixx[0] - posx, pixy[0] - posy);
            canvas.drawCircle(pixx[0] - posx, pixy[0] - posy, 6, pointPaint);
			for (int i=1; i < pixx.length; i++) {
				
				tmpPath.lineTo(pixx[i] - posx, pixy[i] - posy);
				canvas.drawCircle(pixx[i] - posx, pixy[i] - posy, 6, pointPaint);
			}
			
			canvas.drawPath(tmpPath, outlinePaint);
			
		}
        
	}
	
}
