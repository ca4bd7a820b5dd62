package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the maker's map-object service (www2.mapservice.example), not part of EasyGO.
 * Its objects are the lines of mapobjects.txt. /mobile/android/mapobjectlist-ver1.php answers
 * {"mapobjects":[{"guid":..,"name":..,"info":..,"groupname":..}, ...]} with the 8 objects whose
 * first point lies nearest to the asked YKJ point coordx, coordy, nearest first.
 * /mobile/android/mapobject.php answers the object of the asked guid as a features file, in the
 * lines the app writes for its own routes and areas (a ':' of the name or info written as ';'),
 * or 404 for an unknown guid.
 */
public class MapObjectService implements HttpHandler {

	static final int MAX_OBJECTS = 8;
	/* the fields of a line of mapobjects.txt */
	static final int GUID = 0, GROUP = 1, TYPE = 2, COLOUR = 3, NAME = 4, INFO = 5, POINTS = 6;

	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = StandIns.query(exchange);
		if (exchange.getRequestURI().getPath().endsWith("mapobject.php"))
			answerObject(exchange, query.get("guid"));
		else
			answerList(exchange, Integer.parseInt(query.get("coordx")), Integer.parseInt(query.get("coordy")));
	}

	void answerList(HttpExchange exchange, final int x, final int y) throws IOException {
		List<String[]> objects = new ArrayList<String[]>(StandIns.table("mapobjects.txt", "|"));
		Collections.sort(objects, new Comparator<String[]>() {
			public int compare(String[] a, String[] b) {
				return Double.compare(distance(a, x, y), distance(b, x, y));
			}
		});

		StringBuilder json = new StringBuilder("{\"mapobjects\":[");
		for (int i = 0; i < objects.size() && i < MAX_OBJECTS; i++) {
			String[] object = objects.get(i);
			if (i > 0)
				json.append(',');
			json.append("{\"guid\":").append(StandIns.json(object[GUID]));
			json.append(",\"name\":").append(StandIns.json(object[NAME]));
			json.append(",\"info\":").append(StandIns.json(object[INFO]));
			json.append(",\"groupname\":").append(StandIns.json(object[GROUP])).append('}');
		}
		json.append("]}");
		StandIns.answer(exchange, "application/json; charset=utf-8", json.toString().getBytes("UTF-8"));
	}

	/* "1\n1\nname\ngroup\ninfo\ntype:colour:count:x1:y1:...:xn:yn:0:name:info\n", info "." when empty */
	void answerObject(HttpExchange exchange, String guid) throws IOException {
		for (String[] object : StandIns.table("mapobjects.txt", "|")) {
			if (object[GUID].equals(guid)) {
				String name = object[NAME].replace(':', ';');
				String info = object[INFO].length() == 0 ? "." : object[INFO].replace(':', ';');
				String[] points = object[POINTS].split(" ");
				StringBuilder line = new StringBuilder(object[TYPE] + ":" + object[COLOUR] + ":" + points.length + ":");
				for (String point : points)
					line.append(point.replace(',', ':')).append(':');
				line.append("0:").append(name).append(':').append(info);
				StandIns.answer(exchange, "1\n1\n" + name + "\n" + object[GROUP] + "\n" + info + "\n" + line + "\n");
				return;
			}
		}
		exchange.sendResponseHeaders(404, -1);
		exchange.close();
	}

	/* from the object's first point */
	static double distance(String[] object, int x, int y) {
		String[] first = object[POINTS].split(" ")[0].split(",");
		return Math.hypot(Integer.parseInt(first[0]) - x, Integer.parseInt(first[1]) - y);
	}
}
