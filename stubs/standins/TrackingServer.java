package standins;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for the maker's GPRS tracking server (www2.tracking.example:3225), not part of
 * EasyGO: a plain stand-in of a server that commands devices, bounded in count and time. It
 * speaks the line protocol of LocatorConnGPRS for the simulated devices of devices.txt, each
 * connection on its own thread: !ADDDEVICE is answered OK or UNKNOWN, !LOC with one !LOCRESP
 * line, !TRC with !TRCRESP lines (at most 5, at most 2 s apart, whatever is asked) until
 * !TRCSTOP. Between two reports a device moves along its heading at its speed for the asked
 * interval; each connection starts the devices at their places in the table. Dates and times
 * are GMT. After 20 s without a line from the client the server sends !H.
 */
public class TrackingServer {

	static final int MAX_REPORTS = 5;
	static final long MAX_WAIT_MS = 2000;
	static final int IDLE_MS = 20000;
	static final double EARTH_RADIUS = 6371000;

	public static void start() throws IOException {
		final ServerSocket server;
		try {
			server = new ServerSocket(3225, 50, InetAddress.getByName("127.0.0.1"));
		} catch (BindException e) {
			return; // already running in this JVM, started from another class loader
		}
		daemon(new Runnable() {
			public void run() {
				try {
					while (true)
						serve(server.accept());
				} catch (IOException e) {
					// the server socket is gone
				}
			}
		});
	}

	static void serve(Socket socket) {
		daemon(new Connection(socket));
	}

	static Thread daemon(Runnable task) {
		Thread thread = new Thread(task, "TrackingServer");
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	static class Connection implements Runnable {
		final Socket socket;
		/* per IMEI: the simulated device's place {lat, lon} and the thread sending its reports */
		final Map<String, double[]> places = new HashMap<String, double[]>();
		final Map<String, Thread> tracking = new HashMap<String, Thread>();

		Connection(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			try {
				socket.setSoTimeout(IDLE_MS);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				while (true) {
					String line;
					try {
						line = in.readLine();
					} catch (SocketTimeoutException e) {
						send("!H");
						continue;
					}
					if (line == null || line.equals("!DISCONNECT"))
						break;
					try {
						handle(line.split("\\*", -1));
					} catch (NumberFormatException e) {
						// a malformed line gets no answer
					}
				}
			} catch (IOException e) {
				// the client went away
			} finally {
				synchronized (this) {
					for (Thread thread : tracking.values())
						thread.interrupt();
					tracking.clear();
				}
				try {
					socket.close();
				} catch (IOException e) {
					// closed already
				}
			}
		}

		synchronized void handle(String[] message) throws IOException {
			String command = message[0];
			// the IMEI is the third field of !ADDDEVICE*dbid*imei and the second of the others
			int field = command.equals("!ADDDEVICE") ? 2 : 1;
			String imei = message.length > field ? message[field] : "";
			String[] device = imei.length() > 0 ? DeviceRegistry.find(DeviceRegistry.IMEI, imei) : null;
			if (command.equals("!ADDDEVICE") && message.length == 3)
				send("!ADDDEVICERESP*" + message[1] + "*" + (device != null ? "OK" : "UNKNOWN"));
			else if (command.equals("!LOC") && device != null)
				send(report("!LOCRESP", device));
			else if (command.equals("!TRC") && message.length == 5 && device != null)
				track(device, Math.max(0, (message[2].equals("0") ? 60 : 1) * Integer.parseInt(message[3])), Integer.parseInt(message[4]));
			else if (command.equals("!TRCSTOP") && tracking.containsKey(imei))
				tracking.remove(imei).interrupt();
		}

		/* reports the device count times (5 at most), seconds apart in its simulated time; called
		   holding this connection's lock, so the thread waits until it is in tracking */
		void track(final String[] device, final int seconds, final int count) {
			final String imei = device[DeviceRegistry.IMEI];
			Thread earlier = tracking.put(imei, daemon(new Runnable() {
				public void run() {
					try {
						for (int i = 0; i < count && i < MAX_REPORTS; i++) {
							if (i > 0)
								Thread.sleep(Math.min(seconds * 1000L, MAX_WAIT_MS));
							synchronized (Connection.this) {
								if (tracking.get(imei) != Thread.currentThread())
									return;
								if (i > 0)
									move(device, seconds);
								send(report("!TRCRESP", device));
							}
						}
					} catch (Exception e) {
						// stopped (interrupted), or the client went away
					}
				}
			}));
			if (earlier != null)
				earlier.interrupt();
		}

		/* "!LOCRESP*imei*lat*lon*speed*heading*battery*date*time" */
		String report(String kind, String[] device) {
			double[] place = place(device);
			SimpleDateFormat now = new SimpleDateFormat("dd.MM.yyyy*HH:mm:ss", Locale.ROOT);
			now.setTimeZone(TimeZone.getTimeZone("GMT"));
			return kind + "*" + device[DeviceRegistry.IMEI] + String.format(Locale.ROOT, "*%.6f*%.6f*", place[0], place[1])
					+ device[DeviceRegistry.SPEED] + "*" + device[DeviceRegistry.HEADING] + "*" + device[DeviceRegistry.BATTERY]
					+ "*" + now.format(new Date());
		}

		double[] place(String[] device) {
			String imei = device[DeviceRegistry.IMEI];
			if (!places.containsKey(imei))
				places.put(imei, new double[] { Double.parseDouble(device[DeviceRegistry.LAT]), Double.parseDouble(device[DeviceRegistry.LON]) });
			return places.get(imei);
		}

		/* along the heading, at the speed, for the seconds */
		void move(String[] device, int seconds) {
			double[] place = place(device);
			double metres = Double.parseDouble(device[DeviceRegistry.SPEED]) * seconds;
			double heading = Math.toRadians(Double.parseDouble(device[DeviceRegistry.HEADING]));
			place[0] += Math.toDegrees(metres * Math.cos(heading) / EARTH_RADIUS);
			place[1] += Math.toDegrees(metres * Math.sin(heading) / (EARTH_RADIUS * Math.cos(Math.toRadians(place[0]))));
		}

		synchronized void send(String line) throws IOException {
			OutputStream out = socket.getOutputStream();
			out.write((line + "\n").getBytes("UTF-8"));
			out.flush();
		}
	}
}
