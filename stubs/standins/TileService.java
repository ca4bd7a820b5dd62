package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the maker's map tile service (maps.example, /mobile/android/maptile5.php), not
 * part of EasyGO. For zoomLevel, tileNumber and tilesize it renders a plain PNG tile of that size:
 * a land colour that follows the zoom level and the tile number, a grid line on its edges and its
 * number written in it. It is sent as application/octet-stream, the tile file that the app caches.
 */
public class TileService implements HttpHandler {

	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = StandIns.query(exchange);
		int zoom = Integer.parseInt(query.get("zoomLevel"));
		int number = Integer.parseInt(query.get("tileNumber"));
		int size = Integer.parseInt(query.get("tilesize"));

		BufferedImage tile = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = tile.createGraphics();
		g.setColor(landColour(zoom, number));
		g.fillRect(0, 0, size, size);
		g.setColor(Color.GRAY);
		g.drawRect(0, 0, size - 1, size - 1);
		g.setColor(Color.DARK_GRAY);
		g.setFont(g.getFont().deriveFont(size / 16f));
		g.drawString(zoom + "/" + number, size / 3, size / 2);
		g.dispose();

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(tile, "png", png);
		StandIns.answer(exchange, "application/octet-stream", png.toByteArray());
	}

	/* light greens and browns, a little darker on each zoom level */
	static Color landColour(int zoom, int number) {
		int shade = (number * 37) % 48;
		return new Color(200 - zoom * 10 + shade / 2, 220 - zoom * 10 - shade / 3, 170 - zoom * 10 + shade / 4);
	}
}
