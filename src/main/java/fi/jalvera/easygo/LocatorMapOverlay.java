/*
 * Holds the recent track of one locator and draws it on a map canvas. addPoint converts each
 * coordinate with CoordCalc.YKJtoTM35FIN, keeps at most 30 points and clears the cached pixel
 * arrays. draw rebuilds the pixel positions and a bounding box only when that cache is empty or
 * the map origin or size has changed. It then draws circles, a joining path and a bitmap at the
 * last point if the box overlaps the view. getLastPixCoords reads the cache, so it returns null
 * after addPoint until draw runs again.
 */
package fi.jalvera.easygo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ListIterator;
import java.util.Vector;

public class LocatorMapOverlay {

	  
		/**
		 * Points in converted coordinates, oldest first.
		 */
		Vector <Coords>coords = null;
		String GUID;
		String name;
		int viewWidthPix;
		int viewHeightPix;
		/**
		 * Map parameters from the last pixel recalculation. draw compares mapCoordX1, mapCoordY1,
		 * mapWidthPix and mapHeightPix with these to decide whether the cache is stale.
		 */
		int mapCoordX1;
		int mapCoordX2;
		int mapCoordY1;
		int mapCoordY2;
		int mapWidthPix;
		int mapHeightPix;
		/**
		 * Bounding box of the cached pixel points, used to skip drawing off-screen tracks.
		 */
		int boundPixX1;
		int boundPixX2;
		int boundPixY1;
		int boundPixY2;
		/**
		 * Pixel cache parallel to coords. It is null whenever a point has been added since the
		 * last draw.
		 */
		int pixx[] = null;
		int pixy[] = null;
		/**
		 * Starts true in the constructor and chooses which of the two bitmaps marks the last
		 * point.
		 */
		public boolean selected = false;
		double heading;

		private class Coords {
			public int coordx;
			public int coordy;
		}

		LocatorMapOverlay(String imei, String displayName) {
			name = displayName;
			
			coords = new Vector <Coords>();
			GUID = "LOCATOR" + imei;
			selected = true;
		}

		public String getGUID() {
			return GUID;
		}
		
		public String getName() {
			return name;
		}
		
		public String[] getInfo() {
			String [] tulos = {GUID, name};
			return tulos;
		}
		
		public double getHeading() {
			return heading;
		}
		
		/**
		 * Returns converted coordinates, not raw input, or null when no point is stored.
		 */
		public int[] getLastCoords() {
			if (coords.size() > 0) {
				Coords tmpCoords = coords.lastElement();
				int tmpint[] = {tmpCoords.coordx, tmpCoords.coordy};
				return tmpint;
			} else {
				return null;
			}
		}
		
		public int[] getLastPixCoords() {
			if (pixx != null) {
				int tmpint[] = {pixx[pixx.length-1], pixy[pixy.length-1]};
				return tmpint;
			} else {
				return null;
			}
		}
		
		public void destroy() {
			coords.clear();
			coords = null;
			pixx = null;
			pixy = null;
		}
		
		
		public void addPoint(int coordx, int coordy, double heading) {
			// Clearing the cache forces the next draw to recompute every pixel position.
			pixx = null;
			pixy = null;
			int[] tmpCoords2 = CoordCalc.YKJtoTM35FIN(coordx, coordy);
			int tmX = tmpCoords2[0];
			int tmY = tmpCoords2[1];
			this.heading = heading;
			if (coords != null) {
				Coords tmpCoords = new Coords();
				tmpCoords.coordx = tmX;
				tmpCoords.coordy = tmY;
				coords.add(tmpCoords);
				// Keep only the 30 most recent points
				if (coords.size() > 30) {
					// Dropping index 0 evicts the oldest point, so the 31st point removes the
					// first.
					coords.remove(0);
				}
			}  
		}
		
		public void draw(Canvas canvas, int x, int y,
							int viewWidthPix, int viewHeightPix,
							int mapCoordX1, int mapCoordY1,
							int mapCoordX2, int mapCoordY2,
							int mapWidthPix, int mapHeightPix,
							Bitmap dogBitmap, Bitmap notSelectedDogBitmap) {
			
			// Recalculate pixel positions only when the points or the map view have changed
			if (pixx == null || pixy == null || this.mapCoordX1 != mapCoordX1
					|| this.mapCoordY1 != mapCoordY1 || this.mapWidthPix != mapWidthPix
					|| this.mapHeightPix != mapHeightPix) {
				
				ListIterator<Coords> iter = null;

				pixx = new int[coords.size()];
				pixy = new int[coords.size()];
				// These start values let the first point set the box, for any pixel value below
				// 99999.
				boundPixX1 = 99999;
				boundPixX2 = 0;
				boundPixY1 = 99999;
				boundPixY2 = 0;
				int i = 0;
				iter = coords.listIterator();
				while (iter.hasNext()) {
					Coords tmpCoords = iter.next();
					pixx[i] = CoordCalc.CoordToPix(tmpCoords.coordx, mapCoordX1,
							mapCoordY1, mapCoordX2, mapCoordY2, mapWidthPix,
							mapHeightPix);
					pixy[i] = CoordCalc.CoordToPix(tmpCoords.coordy, mapCoordX1,
							mapCoordY1, mapCoordX2, mapCoordY2, mapWidthPix,
							mapHeightPix);
					if (pixx[i] < boundPixX1) {
						boundPixX1 = pixx[i];
					}
					if (pixx[i] > boundPixX2) {
						boundPixX2 = pixx[i];
					}
					if (pixy[i] < boundPixY1) {
						boundPixY1 = pixy[i];
					}
					if (pixy[i] > boundPixY2) {
						boundPixY2 = pixy[i];
					}
					i++;
				}
				// The parameters are stored only after a recalculation, so later calls with the
				// same map view reuse the cache.
				this.viewWidthPix = viewWidthPix;
				this.viewHeightPix = viewHeightPix;
				this.mapCoordX1 = mapCoordX1;
				this.mapCoordY1 = mapCoordY1;
				this.mapCoordX2 = mapCoordX2;
				this.mapCoordY2 = mapCoordY2;
				this.mapWidthPix = mapWidthPix;
				this.mapHeightPix = mapHeightPix;
			}

			// Draw only if the track's bounding box overlaps the visible area
			if (boundPixX2 > x
					&& boundPixX1 < x + viewWidthPix
					&& boundPixY2 > y
					&& boundPixY1 < y + viewHeightPix) {
				Paint dPaint = new Paint();
				dPaint.setStyle(Paint.Style.STROKE);
				dPaint.setStrokeWidth(2);
				dPaint.setColor(Color.BLUE);
				
				Path path = new Path();

				// Map pixels are shifted by the view origin to get canvas positions. For example,
				// pixel 500 with x = 300 draws at 200.
				path.moveTo(pixx[0] - x, pixy[0] - y);
				canvas.drawCircle(pixx[0] - x, pixy[0] - y, 4, dPaint);
				for (int i = 1; i < pixx.length; i++) {
					path.lineTo(pixx[i] - x, pixy[i] - y);
					canvas.drawCircle(pixx[i] - x, pixy[i] - y, 4, dPaint);
				}
				
				canvas.drawPath(path, dPaint);
				
				if (selected) {
					// The bitmap is centred on the newest point by subtracting half its width and
					// height.
					canvas.drawBitmap(dogBitmap, pixx[pixx.length - 1] - x - dogBitmap.getWidth()/2,
							pixy[pixy.length - 1] - y - dogBitmap.getHeight()/2, null);
				} else {
					canvas.drawBitmap(notSelectedDogBitmap, pixx[pixx.length - 1] - x - notSelectedDogBitmap.getWidth()/2,
							pixy[pixy.length - 1] - y - notSelectedDogBitmap.getHeight()/2, null);
				}
			}

		}

		/**
		 * Returns the straight-line distance from the given point to the newest stored point,
		 * comparing the arguments directly with converted values. It returns 0.0 when no point is
		 * stored. For example, an offset of (3, 4) gives 5.0.
		 */
		public double calculateDistance(int coordX, int coordY) {
			double distance = 0.0;
			if (coords != null && coords.size() > 0) {
				Coords tmpCoords = coords.lastElement();
				int res[] = {tmpCoords.coordx, tmpCoords.coordy};
				double tmpx = coordX - res[0];
				tmpx *= tmpx;
				double tmpy = coordY - res[1];
				tmpy *= tmpy;
				distance = Math.sqrt(tmpx + tmpy);
			}
			
			return distance;
		}

}
