/*
 * Holds one map overlay (points, an open line or a closed polygon) as vertex arrays in converted
 * map coordinates, and draws and hit-tests it. Either constructor fills coordx/coordy and the
 * coordinate bounding box. draw maps the vertices to pixels with CoordCalc.CoordToPix and caches
 * the pixel arrays and their bounds until the map origin or map pixel size changes. containsPix
 * and getPixCoords read that cache, so they need draw to have run first. getLength and getArea
 * work on coordinates, for types 1 and 3 only.
 */
package fi.jalvera.easygo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.util.Log;

public class MapOverlay {
		/**
		 * draw paints a bitmap per vertex for 0, an open path for 1 and a closed path for 3, and
		 * nothing for other values; contains and containsPix treat every value other than 0 and 1
		 * as a polygon.
		 */
		int type = 0;
		String GUID = null;
		String filename = null;
		String name = null;
		String infotext = null;
		String color = null;
		/**
		 * Switches point bitmaps, and switches dots and lines between red and blue; polygons get a
		 * translucent fill only when set.
		 */
		public boolean selected = false;
		
		/* coord arrays */
		int coordx[] = null;
		int coordy[] = null;
		/* pix arrays */
		int pixx[] = null;
		int pixy[] = null;
		/**
		 * Set by draw for non-point overlays whose pixel box is under 6 px in both directions;
		 * such overlays are drawn as a single dot.
		 */
		boolean tooSmall = false;
		/**
		 * The viewport the cached pixx/pixy belong to; draw compares only the origin and the map
		 * pixel size against its arguments before recomputing.
		 */
		int mapCoordX1, mapCoordY1; /* current bounds used for pix */
		int mapCoordX2, mapCoordY2;
		int mapWidthPix, mapHeightPix;
		int viewWidthPix, viewHeightPix;
		/**
		 * Pixel bounding box of the cache, used to cull in draw and for the quick reject in
		 * containsPix.
		 */
		private int boundPixX1,boundPixX2,boundPixY1,boundPixY2;
		/**
		 * Coordinate bounding box, used for the quick reject in contains with a 15-unit margin.
		 */
		private int coordBoundX1,coordBoundX2,coordBoundY1,coordBoundY2;

		/**
		 * Builds a one-point overlay: ";" in filename and infoname becomes ":", a null or empty
		 * infoname becomes ".", and the overlay starts selected and blue.
		 */
		MapOverlay(int type, int startx, int starty, String GUID, String filename, String infoname) {
			filename = filename.replace(";", ":");
			if (infoname == null || infoname.equals(""))
				infoname = ".";
			infoname = infoname.replace(";", ":");
			coordx = new int[1];
			coordy = new int[1];
			/* convert from ykj -> tm35fin */
			int coord[] = CoordCalc.YKJtoTM35FIN(startx, starty);
			// On a null conversion the point stays at 0,0 and only a log entry records it.
			if (coord != null) {
				coordx[0] = coord[0];
				coordy[0] = coord[1];
			} else {
				Log.v("easygo","OUCH");
			}
			this.type = type;
			this.GUID = GUID;
			this.filename = filename;
			this.name = filename;
			this.infotext = infoname;
			color = "#0000FF";
			selected = true;
			
			// The box collapses to the point, so contains' quick check becomes a 15-unit square
			// around it.
			coordBoundX1 = coordx[0];
			coordBoundX2 = coordx[0];
			coordBoundY1 = coordy[0];
			coordBoundY2 = coordy[0];
		}

		/*
		 * datastr format:
		 * 
		 * type:#RRGGBB:pointcount:x:y:x:y:...:name:infotext
		 */
		MapOverlay(String datastr, String GUID, String filename, String name) {
			// Example: "1:#FF0000:2:10:20:30:40:road:info" gives the pairs at indexes 3,4 and 5,6,
			// (10,20) and (30,40) before conversion, then name "road" and infotext "info" from the
			// last two fields.
			this.GUID = GUID;
			String tmp[] = datastr.split(":");
			type = Integer.parseInt(tmp[0]);
			color = tmp[1];
			int polycount = Integer.parseInt(tmp[2]);
			
			coordx = new int[polycount];
			coordy = new int[polycount];
			// Minimums start high and maximums at 0, so the first vertex sets all four bounds when
			// its values lie in that range.
			coordBoundX1 = 9999999;
			coordBoundX2 = 0;
			coordBoundY1 = 9999999;
			coordBoundY2 = 0;
			/* polygon points */
			for (int i = 0; i < coordx.length; i++) {				
				int coord[] = CoordCalc.YKJtoTM35FIN(Integer.parseInt(tmp[(i*2)+3]), Integer.parseInt(tmp[(i*2)+4]));
				coordx[i] = coord[0];
				coordy[i] = coord[1];
				if (coordx[i] < coordBoundX1)
					coordBoundX1 = coordx[i];
				if (coordx[i] > coordBoundX2)
					coordBoundX2 = coordx[i];
				if (coordy[i] < coordBoundY1)
					coordBoundY1 = coordy[i];
				if (coordy[i] > coordBoundY2)
					coordBoundY2 = coordy[i];
			}
			
			this.filename = filename.replace(";", ":");
			this.name = tmp[tmp.length-2].replace(";", ":");
			
			this.infotext = tmp[tmp.length-1].replace(";", ":");
			// Only point overlays start selected.
			if (type == 0)
				selected = true;
			Log.w("MAPOVERLAY", "polycount:" + polycount + ":"+coordx[0]);
		}

		public String[] getInfo() {
			// Order is fixed: GUID, filename, name, infotext.
			String tulos[] = new String[]{ GUID, filename, name, infotext };
			return tulos;
		}
		
		public int getType() {
			return type;
		}
		
		public int[] getPixCoords() {
			int result[] = new int[]{pixx[0],pixy[0]};
			return result;
		}
		
		public int[] getCoords() {
			int result[] = new int[]{coordx[0],coordy[0]};
			return result;
		}
		
		/**
		 * Sums straight-line distances between consecutive vertices; for (100,100),(400,500) the
		 * single step is sqrt(300²+400²) = 500.
		 */
		public int getLength() {
			if (type != 1 || coordx == null || coordx.length <= 1)
				return 0;
			
			double length = 0;
			int prevx=0,prevy=0;
			for (int i=0;i<coordx.length;i++) {
				// A previous x of 0 means "no previous vertex", so the first vertex adds nothing.
				if (prevx != 0) {
					double x = Math.abs(coordx[i]-prevx);
					double y = Math.abs(coordy[i]-prevy);
					x = x*x;
					y = y*y;
					length += Math.sqrt(x+y);
				}				
				prevx = coordx[i];
				prevy = coordy[i];
			}
			Log.v("easygo", "MEASURE:"+length);
			return (int)Math.round(length);
		}
		
		/**
		 * Shoelace formula: j trails i and starts at the last vertex, so the closing edge is
		 * included. For the square (0,0),(10,0),(10,10),(0,10) the terms sum to -200, giving 100
		 * after taking the absolute value and halving.
		 */
		public int getArea() {
			if (type != 3 || coordx == null || coordx.length <= 1)
				return 0;
			
			double area = 0;
			int j = coordx.length-1;
			for (int i=0;i<coordx.length;i++) {
				// The cast makes the product double, so large coordinates cannot overflow int.
				area += ((double)(coordx[j] + coordx[i]) * (coordy[j] - coordy[i]));
				j = i;
			}
			area = Math.abs(area);
			
			return (int)Math.round(0.5*area);
		}

		/**
		 * x, y, width and height are the visible window in map pixels; every vertex is drawn
		 * offset by -x, -y.
		 */
		public void draw(Canvas canvas, int x, int y, int width, int height,
				int coordx1, int coordy1, int coordx2, int coordy2,
				int mapWidthPix, int mapHeightPix, 
				Bitmap pointBitmapSelected, Bitmap pointBitmapNotSelected,
				float zoomlevel) {
			
			/* recalculate only if necessary */
			if (pixx == null || pixy == null || 
					mapCoordX1 != coordx1 || mapCoordY1 != coordy1 ||
					this.mapWidthPix != mapWidthPix || this.mapHeightPix != mapHeightPix) {
				pixx = new int[coordx.length];
				pixy = new int[coordy.length];
				
				boundPixX1 = 99999;
				boundPixX2 = 0;
				boundPixY1 = 99999;
				boundPixY2 = 0;

				for (int i = 0; i < coordx.length; i++) {
					pixx[i] = CoordCalc.CoordToPix(coordx[i], coordx1,
							coordy1, coordx2, coordy2, mapWidthPix,
							mapHeightPix);
					pixy[i] = CoordCalc.CoordToPix(coordy[i], coordx1,
							coordy1, coordx2, coordy2, mapWidthPix,
							mapHeightPix);
					if (pixx[i] < boundPixX1)
						boundPixX1 = pixx[i];
					if (pixx[i] > boundPixX2)
						boundPixX2 = pixx[i];
					if (pixy[i] < boundPixY1)
						boundPixY1 = pixy[i];
					if (pixy[i] > boundPixY2)
						boundPixY2 = pixy[i];
				}
				
				
				viewWidthPix = width;
				viewHeightPix = height;
				mapCoordX1 = coordx1;
				mapCoordY1 = coordy1;
				mapCoordX2 = coordx2;
				mapCoordY2 = coordy2;
				this.mapWidthPix = mapWidthPix;
				this.mapHeightPix = mapHeightPix;

				// A 5×4 px box becomes a dot; a 5×10 px box does not, since both sides must be
				// under 6.
				if (type != 0) {
					/* if too small, draw only a dot */
					if (Math.abs(boundPixX2 - boundPixX1) < 6
							&& Math.abs(boundPixY2 - boundPixY1) < 6)
						tooSmall = true;
					else
						tooSmall = false;
				} else
					tooSmall = false;
			}
			
			// Skips overlays whose pixel box lies wholly outside the window; a box that only
			// touches an edge also counts as outside.
			if (boundPixX2 <= x || boundPixX1 >= (x+width) || boundPixY2 <= y || boundPixY1 >= (y+height))
				return;
			
			if (tooSmall) {
				Paint dPaint = new Paint();
				dPaint.setStyle(Style.FILL);
				if (selected)
					dPaint.setColor(Color.RED);
				else
					dPaint.setColor(Color.BLUE);
				canvas.drawCircle((pixx[0] - x), (pixy[0] - y), 6, dPaint);
			} else if (type == 0) {
				// Each bitmap is centred on its vertex by subtracting half its width and height.
				for (int i = 0; i < coordx.length; i++) {
				if (selected)			
					canvas.drawBitmap(pointBitmapSelected, pixx[i] - x
							- (pointBitmapSelected.getWidth() / 2), pixy[i]
							- y - (pointBitmapSelected.getHeight() / 2), null);
				else
					canvas.drawBitmap(pointBitmapNotSelected, pixx[i] - x
							- (pointBitmapNotSelected.getWidth() / 2), pixy[i]
							- y - (pointBitmapNotSelected.getHeight() / 2), null);
				}
			} else if (type == 1) {
				Paint dPaint = new Paint();
				dPaint.setStyle(Style.STROKE);
				if (selected) {
					// The stroke scales with zoomlevel: 4 px at 1.0 and 8 px at 2.0.
					dPaint.setStrokeWidth(4*zoomlevel);
					dPaint.setColor(Color.RED);
				} else {
					dPaint.setStrokeWidth(4*zoomlevel);
					dPaint.setColor(Color.BLUE);
				}
				
				Path path = new Path();
				path.moveTo(pixx[0]-x, pixy[0]-y);
				for (int i = 1; i < coordx.length; i++) {
					path.lineTo(pixx[i]-x, pixy[i]-y);
				}
				canvas.drawPath(path, dPaint);

			
			} else if (type == 3) {
				Path path = new Path();
				path.moveTo(pixx[0]-x, pixy[0]-y);
				for (int i = 1; i < coordx.length; i++) {
					path.lineTo(pixx[i]-x, pixy[i]-y);
				}
				// close adds the edge from the last vertex back to the first.
				path.close();
				
				Paint dPaint = new Paint();
				if (selected) {
					dPaint.setStyle(Style.FILL);
					// A semi-transparent blue fill goes down first, and the outline is drawn over
					// it with the same path.
					dPaint.setColor(0xAA0000FF);
					canvas.drawPath(path, dPaint);
					
					dPaint.setStyle(Style.STROKE);
					dPaint.setStrokeWidth(4*zoomlevel);
					dPaint.setColor(Color.BLUE);
				} else {
					dPaint.setStyle(Style.STROKE);
					dPaint.setStrokeWidth(4*zoomlevel);
					dPaint.setColor(Color.BLUE);
				}
				canvas.drawPath(path, dPaint);
				
			}
		}
		
		public double calculateDistance(int xp, int yp) {
			// Distance to the first vertex only, for example 5 for (3,4) against a vertex at
			// (0,0); with no vertices the result is 0.
			if (coordx.length > 0) {
				double tmpx = xp - coordx[0];
				double tmpy = yp - coordy[0];
				tmpx *= tmpx;
				tmpy *= tmpy;
				return Math.sqrt(tmpx+tmpy);
			}
			return 0.0;
		}
		
		public boolean contains(int xp, int yp)
		{
			/* use bounds check, which is cheaper */
			if (xp < (coordBoundX1-15))
				return false;
			else if (xp > (coordBoundX2+15))
				return false;
			else if (yp < (coordBoundY1-15))
				return false;
			else if (yp > (coordBoundY2+15))
				return false;
			/* nope, do some heavier checks */
			switch (type) {				
				case 0:
					if (coordx.length > 0 && xp > (coordx[0]-15) && xp < (coordx[0]+15) && yp > (coordy[0]-15) && yp < (coordy[0]+15))
						return true;
					return false;
					
				case 1:
					// A line is hit when the point lies within 15 units of any segment.
					for (int i = 1; i < coordx.length; i++) {
						if (pointLineDistance(xp,yp,coordx[i-1],coordy[i-1], coordx[i],coordy[i]) < 15)
							return true;
					}
					return false;
				default:
					return isPointInPoly(coordx.length, coordx, coordy, xp, yp);
			}
		}
		
		/* same with pixel coords */
		public boolean containsPix(int pixx, int pixy, int mindistance)
		{
			/* use bounds check, which is cheaper */
			if (pixx < (boundPixX1-15))
				return false;
			else if (pixx > (boundPixX2+15))
				return false;
			else if (pixy < (boundPixY1-15))
				return false;
			else if (pixy > (boundPixY2+15))
				return false;
			/* nope, do some heavier checks */
			switch (type) {				
				// Points and segments use mindistance here, but the quick reject above keeps a
				// fixed 15 px margin.
				case 0:
					if (this.pixx.length > 0 && pixx > (this.pixx[0]-mindistance) && pixx < (this.pixx[0]+mindistance) && pixy > (this.pixy[0]-mindistance) && pixy < (this.pixy[0]+mindistance))
						return true;
					return false;
					
				case 1:
					for (int i = 1; i < coordx.length; i++) {
						if (pointLineDistance(pixx,pixy,this.pixx[i-1],this.pixy[i-1], this.pixx[i],this.pixy[i]) < mindistance)
							return true;
					}
					return false;
				default:
					// Runs the polygon test on the cached pixel arrays.
					return isPointInPoly(this.pixx.length, this.pixx, this.pixy, pixx, pixy);
			}
		}
		
		/* Distance from the point to the line segment, rounded to an integer.
		   Returns 1000 for a degenerate (zero-length) segment, where the projection u is NaN.
		*/
	    private static int pointLineDistance(int x, int y, int x1, int y1, int x2, int y2) {
	        // u is the point's projection along the segment as a fraction of its length, clamped
	        // to [0,1] so the nearest point stays on the segment. For (0,0)-(10,0) and point
	        // (15,3): u = 1.5 is clamped to 1, and the distance to (10,0) is sqrt(34) ≈ 5.83,
	        // which rounds to 6.
	        float px = x2 - x1;
	        float py = y2 - y1;
	        float lengthSquared = px*px + py*py;
	        float u =  ((x - x1) * px + (y - y1) * py) / lengthSquared;
	        u = (float) Math.min(Math.max(u, .0), 1.0);
	        float xx = x1 + u*px;
	        float yy = y1 + u*py;
	        float dx = x - xx;
	        float dy = y - yy;
	        float tulos = Math.round((float) Math.sqrt(dx*dx+dy*dy));
	        if (!Float.isNaN(u))
	        	return (int)tulos;
	        else
	        	return 1000;
	    }
		/* Even-odd ray casting point-in-polygon test */
		private static boolean isPointInPoly(int nvert, int[] vertx, int[] verty, int testx, int testy) {
			  int i, j;
			  boolean c = false;
			  // j trails i, so each edge (j,i), including the closing one, is tested once. An edge
			  // flips c when it straddles testy and crosses to the right of testx. For the square
			  // 0..10 and the point (5,5), only the edge x=10 flips c, so the point is inside.
			  for (i = 0, j = nvert-1; i < nvert; j = i++) {
			    if ( ((verty[i]>testy) != (verty[j]>testy)) &&
			     (testx < (vertx[j]-vertx[i]) * (testy-verty[i]) / (verty[j]-verty[i]) + vertx[i]) )
			       c = !c;
			  }
			  return c;
		}
}
