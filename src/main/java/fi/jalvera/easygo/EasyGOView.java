package fi.jalvera.easygo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

/**
 * The map view of the main screen. It owns the Map, hands it the view's size and draws it, and
 * passes the Map's titles and info button requests on to the activity.
 */
public class EasyGOView extends View {

	private final Map map;

	public EasyGOView(Context context, AttributeSet attrs) {
		super(context, attrs);
		map = new Map(this, context);
	}

	public Map getMap() {
		return map;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		map.setMetrics(getResources().getDisplayMetrics());
		map.setViewSize(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		map.drawMap(canvas, false);
	}

	public void setTitle(String title) {
		((Activity) getContext()).setTitle(title);
	}

	/* the tile service said the map licence is in use on another device: told once a map change */
	public void showToastOnce() {
		post(new Runnable() {
			public void run() {
				if (!MapTileProvider.toastShown) {
					MapTileProvider.toastShown = true;
					Toast.makeText(getContext(), "Karttalisenssi on käytössä toisella laitteella", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	public void showInfoTextButton(String[] info) {
	}

	public void hideInfoTextButton() {
	}

	public void pauseGPSMove() {
	}
}
