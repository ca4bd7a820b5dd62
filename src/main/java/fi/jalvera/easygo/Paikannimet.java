/*
 * Singleton that looks up place names for a search string from a remote service returning JSON and
 * turns each result into a Word. ensureLoaded only sets a flag once. getMatches builds the
 * request, reads the whole reply and maps each entry of its "results" array to a Word.
 */
package fi.jalvera.easygo;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Paikannimet {
private static final Paikannimet sInstance = new Paikannimet();
	
	private SQLiteDatabase paikannimetDB;
	private boolean mLoaded = false;

	public static Paikannimet getInstance() {
		return sInstance;
	}

	private Paikannimet() {
	}

	/**
	 * Synchronized so concurrent callers see the flag consistently; after the first call it
	 * returns at once.
	 */
	synchronized public void ensureLoaded(Resources resources, Context context) {
		if (mLoaded) {
			return;
		}
		mLoaded = true;
	}


	/**
	 * Returns an empty list, or the entries parsed before the failure, when the URL, network or
	 * JSON step throws; errors are only printed.
	 */
	public List<Word> getMatches(String query) {
		List<Word> list = new ArrayList<Word>();

		try {
			  	// The query is URL-encoded as UTF-8; a null query is sent as the text "null"
			  	// because of String.valueOf.
			  	URL u = new URL("http://www2.maps.example/mobile/android/paikannimihaku.php?query="
			  			+ URLEncoder.encode(String.valueOf(query), "UTF-8"));
			    InputStream stream = u.openStream();	 
			    	    
			    InputStreamReader ir = new InputStreamReader(stream, "utf8");	    
	            BufferedReader r = new BufferedReader(ir);
	
	            StringBuilder sb = new StringBuilder();
	            String str;
	            try {
		            // readLine strips line breaks, so the body is joined into one string before
		            // JSON parsing.
		            while ((str = r.readLine()) != null) {
		            	sb.append(str);
		            }
	            } finally {
	            	r.close();
	            }
	            JSONObject jObject = new JSONObject(sb.toString());
	            JSONArray jResults = jObject.getJSONArray("results");
	    	    
	    	    for (int y = 0; y < jResults.length(); y++) {
	    	    	String tmpWORD = jResults.getJSONObject(y).getString("word");
					// The result's prefix field is stored as the Word's definition.
					String tmpPREFIX = jResults.getJSONObject(y).getString("prefix");
					String tmpXCOORD = jResults.getJSONObject(y).getString("xcoord");
					String tmpYCOORD = jResults.getJSONObject(y).getString("ycoord");
	
					list.add(new Word(tmpWORD, tmpPREFIX, tmpXCOORD, tmpYCOORD));
	    			    	    	
	    	    }

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}  
		
		return list;
	}
	
	/**
	 * Immutable result row; the coordinates stay as the strings received.
	 */
	public static class Word {
		public final String word;
		public final String definition;
		public final String xcoord;
		public final String ycoord;
		
		public Word(String word, String definition, String xcoord, String ycoord) {
			this.word = word;
			this.definition = definition;
			this.xcoord = xcoord;
			this.ycoord = ycoord;
		}
	}
}
