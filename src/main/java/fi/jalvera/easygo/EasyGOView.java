package fi.jalvera.easygo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

/**
 * The map view of the main screen. It owns the Map, hands it the view's size and draws it, and
 * passes the Map's titles and info button requests on to the activity.
 */
public class EasyGOView extends View {

	private final Map map;

	/* touch state: while the finger is down no tiles are added */
	private boolean fingerDown = false;
	private boolean dragged = false;
	private int touchStartX, touchStartY;
	private int[] touchStartPix;

	public EasyGOView(Context context, AttributeSet attrs) {
		super(context, attrs);
		map = new Map(this, context);
		setFocusable(true);
		setFocusableInTouchMode(true);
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
		map.drawMap(canvas, fingerDown);
	}

	/* a drag moves the view, a tap selects the object under the finger */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			fingerDown = true;
			dragged = false;
			touchStartX = x;
			touchStartY = y;
			touchStartPix = map.getPositionPix();
			break;
		case MotionEvent.ACTION_MOVE:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (dragged || Math.abs(x - touchStartX) > slop || Math.abs(y - touchStartY) > slop) {
				dragged = true;
				pauseGPSMove();
				map.setPositionPix(touchStartPix[0] - (x - touchStartX), touchStartPix[1] - (y - touchStartY));
			}
			break;
		case MotionEvent.ACTION_UP:
			fingerDown = false;
			if (!dragged)
				map.selectMapOverlay(x, y);
			break;
		case MotionEvent.ACTION_CANCEL:
			fingerDown = false;
			break;
		}
		invalidate();
		return true;
	}

	/* the D-pad moves the pointer in pointer mode, otherwise the view */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int step = (int) (10 * getResources().getDisplayMetrics().density);
		int x = 0;
		int y = 0;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			x = -step;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			x = step;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			y = -step;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			y = step;
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		if (map.getPointerState()) {
			map.movePointer(x, y);
		} else {
			pauseGPSMove();
			int[] pix = map.getPositionPix();
			map.setPositionPix(pix[0] + x, pix[1] + y);
		}
		invalidate();
		return true;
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
		((EasyGO) getContext()).showInfoTextButton(info);
	}

	public void hideInfoTextButton() {
		((EasyGO) getContext()).hideInfoTextButton();
	}

	/* auto-centring stops until GPS is asked for again */
	public void pauseGPSMove() {
		((EasyGO) getContext()).gpsMovePaused = true;
	}
}
