package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Stand-in for the maker's licence server (licensing-server.example, /mobile/android/login.php
 * and registration.php), not part of EasyGO. It always refuses: a login is answered "FAIL:0" and
 * a registration "FAIL:1", whatever user name, licence code or IMEI is asked.
 */
public class LicenceService implements HttpHandler {

	public void handle(HttpExchange exchange) throws IOException {
		if (exchange.getRequestURI().getPath().endsWith("registration.php"))
			StandIns.answer(exchange, "FAIL:1");
		else
			StandIns.answer(exchange, "FAIL:0");
	}
}
