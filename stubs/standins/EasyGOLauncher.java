package standins;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fi.jalvera.easygo.EasyGO;

/**
 * Start launcher, not part of EasyGO: starts the stand-ins and the main activity under
 * Robolectric (create, start, resume), lets the map tiles arrive and saves a screenshot of the
 * main screen as target/easygo-screen.png. Run only by name: mvn test -Dtest=EasyGOLauncher
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EasyGOLauncher {

	@Test
	public void start() throws Exception {
		StandIns.start();
		EasyGO activity = Robolectric.buildActivity(EasyGO.class).setup().get();
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 60; i++) {
			screen.draw(new Canvas(bitmap));
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		screen.draw(new Canvas(bitmap));
		File file = new File("target/easygo-screen.png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("EasyGO main screen: " + file);
	}
}
