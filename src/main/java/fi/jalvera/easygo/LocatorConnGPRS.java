/*
 * Keeps a line-based TCP session to a tracking server on a background loop and relays device
 * commands and location replies over it. The constructor starts the loop. While connectionRequired
 * is set, the loop connects, sends a handshake and the eligible devices from the locators table,
 * then reads newline-terminated lines and hands each one to handleMessage. Commands from locate
 * and stopTracking, and all replies, go through the synchronized send, which drops them unless a
 * socket is open. When the stream ends or fails, the loop disconnects, waits five seconds and
 * retries; stopThread or a !NOTALLOWED line ends the retries.
 */
package fi.jalvera.easygo;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public class LocatorConnGPRS extends Thread {
	private OutputStream out = null;
	private BufferedReader in = null;
	private Socket socket = null;
	/**
	 * The thread that runs the loop; run exits once the executing thread no longer matches this
	 * field, which is how stopThread ends it.
	 */
	private volatile Thread runner;
	
	public static boolean needsReconnect = false;
	public static Context mainContext;
	private static String deviceIMEI = "1234567890";
	private static String protocol_vers = "1.0";
	
	/**
	 * connected is true only between a successful socket setup and the next disconnect.
	 * connectionRequired gates reconnecting and is cleared by stopThread, an interrupt, or a
	 * !NOTALLOWED reply.
	 */
	boolean connected = false;
	boolean connectionRequired = true;

	/**
	 * Static, so it is shared by all instances. handleMessage calls it for each parsed fix, and
	 * stopThread clears it.
	 */
	public static LocatorConnGPRSListener LISTENER;
	
	public static void setContext(Context _con) {
		mainContext = _con;
	}
	
	public static void setIMEI(String _imei) {
		deviceIMEI = _imei;
	}
	  
	/**
	 * Runs this object as the Runnable of a new thread instead of starting this Thread itself; the
	 * null check keeps repeated calls to a single loop.
	 */
	public synchronized void startThread() {
		if (runner == null) {
			runner = new Thread(this);
			runner.start();
		}
	}
	  
	/**
	 * Order matters: clearing connectionRequired stops reconnects, clearing runner makes the loop
	 * condition fail, the interrupt wakes the five-second sleep, and disconnect closes the socket
	 * so a blocking read returns.
	 */
	public synchronized void stopThread() {
		connectionRequired = false;
	    if (runner != null) {
	    	Thread moribund = runner;
	    	runner = null;
	    	moribund.interrupt();
	    }
	    disconnect();
	    LISTENER = null;
	}

	public static void setListener(LocatorConnGPRSListener _li) {
		LISTENER = _li;
	}
		
	/**
	 * Construction alone starts the loop, so setContext and setIMEI belong before it; addDevices
	 * opens the database with mainContext and the handshake carries the IMEI.
	 */
	public LocatorConnGPRS() {
		// constructor
		startThread();
	}

	public void connect() {
		try {
			socket = new Socket("www2.tracking.example",3225);
			out = socket.getOutputStream();
			in = new BufferedReader(new InputStreamReader(socket
					.getInputStream()));
			connected = true;
			
			// Handshake line first, then one !ADDDEVICE line per eligible device. Any exception
			// here closes everything and leaves connected false, so the loop retries after its
			// sleep.
			send("!EASYGO*"+protocol_vers+"*"+deviceIMEI);
			addDevices();
		} catch (SocketException ex) {
			disconnect();
			ex.printStackTrace();
		} catch (IOException ex) {
			disconnect();
			ex.printStackTrace();
		} catch (Exception ex) {
			disconnect();
			ex.printStackTrace();
		}
	}

	public void onDestroy() {
		stopThread();
	}

	public void run() {
		// Thread.interrupted() tests and clears the current thread's interrupt flag.
		while (((Thread.currentThread()==runner) && (!interrupted()))) {
			try {
				if (connectionRequired && !connected) {
					connect();
				}	
				if (connected) {
					try {
						String rawdata = "";
						int readChar;
						// Builds one line at a time: carriage returns are dropped and each newline
						// dispatches the collected text, so "!H\r\n" reaches handleMessage as
						// "!H". Text with no final newline is discarded when the stream ends.
						while ((readChar = in.read()) != -1) {
							char[] chars = new char[1];
							chars[0] = (char)readChar;
							String charStr = new String(chars);
							if (charStr.equals("\n")) {
								handleMessage(rawdata);
								rawdata = "";
							} else {
								if (!charStr.equals("\r")) rawdata += charStr;
			    			}
			    		}
					} catch (Exception ex) {
						// ignored
					}
				}
				// Reached when the server closes the stream (read returns -1) or the read fails,
				// including after handleMessage has disconnected and in is null. A retry follows
				// the five-second sleep only if connectionRequired is still set.
				disconnect();
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				// An interrupt during the sleep stops further connects; the loop then exits once
				// runner no longer matches.
				connectionRequired = false;
				disconnect();
			}
		}
		disconnect();
	}

	public synchronized void disconnect() {
		// Sent before closing, because send writes only while out is open and connected is true.
		send("!DISCONNECT");
		try {
			if (out != null) out.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			out = null;
		}
		try {
			if (in != null) in.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			in = null;
		}
		try {
			if (socket != null) socket.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			socket = null;
		}
		connected = false;
	}

	/**
	 * Registers devices of connection type 1 with the server. Admin rows (isadmin not 0) are
	 * always sent; other rows only while trcstate is 3. A row with isadmin 0 and trcstate 2 is
	 * skipped.
	 */
	public void addDevices() {
		int db_id;
		String db_imei;
		int db_conntype;
		int db_isadmin;
		int db_trcstate;
		
		LocatorSQLHelper locatorsData = new LocatorSQLHelper(mainContext);
		SQLiteDatabase db = locatorsData.getWritableDatabase();
		String[] columns = new String[] {"_id","imei","conntype","isadmin","trcstate"};
		Cursor cursor = db.query("locators", columns, null, null, null, null, null);

		while (cursor.moveToNext()) {
			db_id = cursor.getInt(0);
			db_imei = cursor.getString(1);
			db_conntype = cursor.getInt(2);
			db_isadmin = cursor.getInt(3);
			db_trcstate = cursor.getInt(4);
			if (db_conntype == 1) {
				if (db_isadmin == 0) {
					if (db_trcstate == 3) send("!ADDDEVICE*"+db_id+"*"+db_imei);
				} else {
					send("!ADDDEVICE*"+db_id+"*"+db_imei);
				}
			}
		}
		cursor.close();
		locatorsData.close();
	}

	/**
	 * Finds the imei for db_id by scanning the rows. actionType 4 sends flag 0 and 5 sends flag 1;
	 * any other action or an unmatched id sends nothing.
	 */
	public void stopTracking(int db_id, int actionType) {
		int tmp_id;
		String tmp_imei = null;
		LocatorSQLHelper locatorsData = new LocatorSQLHelper(mainContext);
		SQLiteDatabase db = locatorsData.getReadableDatabase();
		String[] columns = new String[] { "_id", "imei" };
		Cursor cursor = db.query("locators", columns, null, null, null, null, null);
		while (cursor.moveToNext()) {
			tmp_id = cursor.getInt(0);
			if (tmp_id == db_id) {
				tmp_imei = cursor.getString(1);
				break;
			}
		}
		cursor.close();
		locatorsData.close();
		if (tmp_imei != null) {
			if (actionType == 4) {
				send("!TRCSTOP*"+tmp_imei+"*0");
			} else if (actionType == 5) {
				send("!TRCSTOP*"+tmp_imei+"*1");
			}
		}
	}
	
	/**
	 * Uses the same lookup as stopTracking. actionType 1 asks for a single fix, while 2 and 3
	 * start tracking with flag 0 or 1 plus interval and count; actionType 3 with interval 60 and
	 * count 10 sends "!TRC*imei*1*60*10".
	 */
	public void locate(int db_id, int actionType, int tmp_interval ,int tmp_count) {
		int tmp_id;
		String tmp_imei = null;
		
		LocatorSQLHelper locatorsData = new LocatorSQLHelper(mainContext);
		SQLiteDatabase db = locatorsData.getReadableDatabase();
		String[] columns = new String[] { "_id", "imei", "name", "intervalsec", "intervalmin", "durationmin" };
		Cursor cursor = db.query("locators", columns, null, null, null, null, null);
		while (cursor.moveToNext()) {
			tmp_id = cursor.getInt(0);
			if (tmp_id == db_id) {
				tmp_imei = cursor.getString(1);
				break;
			}
		}
		cursor.close();
		locatorsData.close();
		if (tmp_imei != null) {
			if (actionType == 1) {
				send("!LOC*"+tmp_imei);
			} else if (actionType == 2) {
				send("!TRC*"+tmp_imei+"*0*"+tmp_interval+"*"+tmp_count);
			} else if (actionType == 3) {
				send("!TRC*"+tmp_imei+"*1*"+tmp_interval+"*"+tmp_count);
			}
		}
	}

	/**
	 * Dispatches one received line and returns null. !H, !NOTALLOWED and !DISCONNECT are answered
	 * with !OK; unrecognised lines get no reply.
	 */
	public String handleMessage(String msg) {
		if (msg.equals("!H")) {
			send("!OK");
		} else if (msg.equals("!NOTALLOWED")) {
			// SOMETHING WENT WRONG, dont try to connect anymore...
			connectionRequired = false;
			send("!OK");
			// Closing from the reader thread nulls in, so the next read in run fails and the loop
			// takes its retry path. After !NOTALLOWED, connectionRequired is false, so no
			// reconnect follows.
			disconnect();
		} else if (msg.equals("!DISCONNECT")) {
			send("!OK");
			disconnect();
		} else if (msg.startsWith("!ADDDEVICERESP*")) {
			String[] tmp = msg.split("\\*");
			// The line must have exactly three star-separated parts; "!ADDDEVICERESP*5*1" splits
			// into 3 and is acknowledged.
			if (tmp.length == 3) {
				send("!OK");
			} else {
				send("!ERROR");
			}
		} else if (msg.startsWith("!LOCRESP*")) {
			// !LOCRESP*imei*lat*lon*speed*heading*battery*date*time
			String[] tmp = msg.split("\\*");
			// Fields up to index 8 are read inside the try, so a missing or non-numeric field ends
			// in the catch and is answered with !ERROR. On success, !OK goes out before the
			// listener gets the fix with locOrTrc 0.
			if (tmp.length > 4) {
				try {
					String tmpimei = tmp[1];
					double lat = Double.valueOf(tmp[2]);
					double lon = Double.valueOf(tmp[3]);
					double speed = Double.valueOf(tmp[4]);
					double heading = Double.valueOf(tmp[5]);
					String battery_str = tmp[6];
					String date_str = tmp[7];
					String time_str = tmp[8];
					send("!OK");
					LISTENER.dogLocationChanged(0, lat, lon, speed, heading, tmpimei, battery_str, date_str, time_str);
				} catch (Exception ex) {
					send("!ERROR");
					ex.printStackTrace();
				}
			} else {
				send("!ERROR");
			}
		} else if (msg.startsWith("!TRCRESP*")) {
			// !TRCRESP*imei*lat*lon*speed*heading*battery*date*time
			String[] tmp = msg.split("\\*");
			if (tmp.length > 4) {
				try {
					String tmpimei = tmp[1];
					double lat = Double.valueOf(tmp[2]);
					double lon = Double.valueOf(tmp[3]);
					// Speed is parsed as a float and widened to double; the listener gets locOrTrc
					// 1 for these fixes.
					double speed = Float.valueOf(tmp[4]);
					double heading = Double.valueOf(tmp[5]);
					String battery_str = tmp[6];
					String date_str = tmp[7];
					String time_str = tmp[8];
					send("!OK");
					LISTENER.dogLocationChanged(1, lat, lon, speed, heading, tmpimei, battery_str, date_str, time_str);
				} catch (Exception ex) {
					send("!ERROR");
					ex.printStackTrace();
				}
			} else {
				send("!ERROR");
			}
		}
		return null;
	}

	
	/**
	 * Appends the newline the server splits on and writes only while out is set and connected is
	 * true, so anything sent while disconnected is silently dropped. Being synchronized with
	 * disconnect, a write never overlaps closing. The bytes use the platform default charset.
	 */
	public synchronized void send(String msg) {
		if (msg != null) {
		    msg += "\n";
			try {
				if (out != null) {
			        if (connected) {
						out.write(msg.getBytes());
						out.flush();
			        }
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}	
}
