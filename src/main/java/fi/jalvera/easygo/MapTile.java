/*
 * Holds one map tile: its number, grid position, zoom level and bitmap, all -1 or null until set.
 * isLoaded only checks whether a bitmap is held. recycle frees that bitmap and clears the
 * reference, after which isLoaded returns false until setBitmap is called again.
 */
package fi.jalvera.easygo;

import android.graphics.Bitmap;

/**
 * Map tile object
 */
public class MapTile {
	
	public int tileNumber = -1;
	public int tileX = -1;
	public int tileY = -1;
	public Bitmap tileBitmap = null;
	public int zoomLevel = -1;
	
	public void setBitmap(Bitmap source) {
		tileBitmap = source;
	}
	
	/* recycle and release the tile bitmap */
	public void recycle() {
		if (tileBitmap != null) {
			tileBitmap.recycle();
			tileBitmap = null;
		}
	}
	
	public void setTileNumber(int num, int tx, int ty) {
		tileNumber = num;
		tileX = tx;
		tileY = ty;
	}
	
	public void setZoomLevel(int zl) {
		zoomLevel = zl;
	}
	
	public Bitmap getBitmap() {
		return tileBitmap;
	}
	
	public int getTileNumber() {
		return tileNumber;
	}
	
	public int getTileX() {
		return tileX;
	}
	
	public int getTileY() {
		return tileY;
	}
	
	public int getZoomLevel() {
		return zoomLevel;
	}
	
	public boolean isLoaded() {
		if (tileBitmap == null)
			return false;
		return true;
	}
}
