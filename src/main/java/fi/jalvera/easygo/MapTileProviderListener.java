/*
 * Callbacks MapTileProvider makes from its worker threads for tiles and progress.
 */
package fi.jalvera.easygo;

public interface MapTileProviderListener {

	void setTile();
	void showProgressBar();
	void hideProgressBar();
	void showToastOnce();
	
}
