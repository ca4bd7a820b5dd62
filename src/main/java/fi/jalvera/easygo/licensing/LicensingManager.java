/*
 * Keeps one static handle to the local licensing store and exchanges colon-separated replies with
 * a licensing server over HTTP GET. register sends a license code and device identifier, saves the
 * returned username, then calls login, which sends that username and saves the returned level and
 * session. setContext must run first: until then login and register return 1, and getLevel and
 * getUsername would dereference a null store. onDestroy clears the handle, so setContext is needed
 * again afterwards.
 */
package fi.jalvera.easygo.licensing;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LicensingManager {
	public static float displayScale = 1.0f;
	private static LicensingSQLHelper licensingData = null;
	public static final String URLBASE = "http://licensing-server.example/mobile/android/";
	
	/**
	 * Set through setVersion and sent as the version parameter of both requests; stays "0.0" if
	 * setVersion is never called.
	 */
	public static String VERSION = "0.0";
	public static int VERSIONCODE = -1;
	
	public static void setContext(Context con) {
		if( licensingData == null )
			licensingData = new LicensingSQLHelper(con);
		licensingData.checkDB();
	}
	
	public static void setVersion(String ver, int code) {
		VERSION = ver;
		VERSIONCODE = code;
	}
	
	public boolean isValid( ) {
		if( licensingData != null )
			return licensingData.isValid();
		return false;
	}
	
	/**
	 * Returns 0 on success, 1 with no store, 2 on an empty, short or unrecognised reply, 3 with no
	 * saved username, and 4 when the server answers FAIL, which also clears the saved username.
	 */
	public static synchronized int login(String deviceIMEI) {
		if( licensingData == null )
			return 1;
		
		String username = licensingData.getUsername();
		if( username == null || username.equals("") )
			return 3;
		
		// Up to three attempts: a reply whose first field is neither OK nor FAIL, or any
		// exception, moves on to the next one, and after three 2 is returned.
		for( int i=0; i<3; i++ )
		{
			try {
				String result = executeHttpGet(URLBASE + "login.php?username=" + username + 
										"&imei=" + deviceIMEI + "&version=" + VERSION);
				if( result == null || result.equals("") )
					return 2;
				String tmp[] = result.split(":");
				if( tmp.length < 2 )
					return 2;
				if( tmp[0].equals("OK") )
				{
					// parse level and session
					licensingData.setLevel(Integer.parseInt(tmp[1]));
					licensingData.setSession(tmp[2]);
					return 0;
				}
				else if( tmp[0].equals("FAIL") )
				{
					licensingData.setUsername("");
					return 4;
				}
				// otherwise retry
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 2;
	}
	
	/**
	 * Returns 0 when registration and the following login succeed, 1 with no store or when that
	 * login returns 3 or 4, the server's code for a FAIL reply with a nonzero code, 3 for an
	 * unparsable URI, and 2 otherwise; for example "FAIL:5" yields 5 while "FAIL:0" yields 2.
	 */
	public static synchronized int register(String licensecode, String deviceIMEI) {
		int result = 0;
		if( licensingData == null )
			return 1;
		try {
			String resultStr = executeHttpGet(URLBASE + "registration.php?license=" + licensecode + "&imei=" + deviceIMEI + "&version=" + VERSION);
			if( resultStr == null || resultStr.equals("") )
				return 2;
			String tmp[] = resultStr.split(":");
			if( tmp.length != 2 )
				return 2;
			if( tmp[0].equals("OK") )
			{
				licensingData.setUsername(tmp[1]);
				int errcode = login(deviceIMEI);
				if( errcode == 0 )
					return 0;
				if( errcode == 3 || errcode == 4 )
					return 1;
				
			}
			else if( tmp[0].equals("FAIL") )
			{
				result = Integer.parseInt(tmp[1]);
				if( result != 0 )
					return result;
			}
			else
				return 2;	// weird string !!!
			
		} catch (URISyntaxException e) {
			return 3;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 2;
	}
	
	public static int getLevel() {
		return licensingData.getLevel();
	}
	
	public static String getUsername() {
		return licensingData.getUsername();
	}
	
	/**
	 * Joins the body's lines with no separator, so a two-line reply comes back as one string;
	 * failures propagate to the caller.
	 */
	private static String executeHttpGet(String urlstr) throws Exception {
		BufferedReader in = null;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet();
			request.setURI(new URI(urlstr));
			HttpResponse response = client.execute(request);
			in = new BufferedReader
	        (new InputStreamReader(response.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String l;
			while ((l = in.readLine()) != null) 
			{
				sb.append(l);
			}
			in.close();
			
			String page = sb.toString();
			return page;
		} finally {
			if( in != null )
			{
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	public static void onDestroy() {
		if( licensingData != null )
		{
			licensingData.close();
			licensingData = null;
		}
    }

}
