package fi.jalvera.easygo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stores map tiles on external storage and loads them back.
 */
public class MapTileCache {
	
	private Context context;
	 // Where to dump the cache
    public final static File EASYGO_PATH_BASE = new File(Environment.getExternalStorageDirectory(), "easygo");
    // Path to maptile dir
    public final static File MAPTILE_PATH_BASE = new File(EASYGO_PATH_BASE, "tiles");
	
	/**
     * Buffer size used for tile I/O.
     */
    public static final int IO_BUFFER_SIZE = 8 * 1024;
   
    
    public MapTileCache(Context context) {
    	this.context = context;
        Log.v("easygo","maptilecache initialized");
    }
	
    /* save tile stream onto sdcard */
    public boolean saveTile(int tilenumber, int zoomlevel, InputStream pStream) {
    	// The mkdirs result is ignored; if the directory is missing, opening the file below fails
    	// with an IOException instead.
    	MAPTILE_PATH_BASE.mkdirs();
    	
    	File filename = new File(MAPTILE_PATH_BASE,"tm35fin_tile5_"+zoomlevel+"_"+tilenumber+".dat");
    	Log.v("easygo","savetile cache:"+filename.getAbsolutePath());
    	BufferedOutputStream out = null;
    	try {
	        out = new BufferedOutputStream(new FileOutputStream(filename.getPath()), IO_BUFFER_SIZE);
	        long len = copy(pStream, out);
	        Log.v("easygo","data written: "+len);
	    } catch (IOException e) {
	        Log.v("easygo","saveTile exception: "+e);
	    	return false;
	    } finally {
	        // Closing out also flushes its buffered bytes to the file.
	        closeStream(out);
	    }
    	return true;
    }
    
    /* try to load tile from sdcard 
     * returns null if the tile is not cached or cannot be loaded
     */
    public Drawable loadTile(int tilenumber, int zoomlevel) {
    	Drawable d = null;
    	
    	File filename = new File(MAPTILE_PATH_BASE, "tm35fin_tile5_"+zoomlevel+"_"+tilenumber+".dat");
    	Log.v("easygo","loadtile cache:"+filename.getAbsolutePath());
    	if (filename.exists()) {
    		FileInputStream bitmapIn = null;
    		try {
    			bitmapIn = new FileInputStream(filename);
    			d = Drawable.createFromStream(bitmapIn, "src name");
    		}
    		catch (Throwable t) {
    			Log.v("easygo","error loading from cache:"+t);
    		}
    		finally {
    			closeStream(bitmapIn);
    		}
    	} else {
    		Log.v("easygo","doesnt exists in cache");
    	}
     	return d;
    }
    
    /**
     * Copy the content of the input stream into the output stream, using a
     * temporary byte array buffer whose size is defined by
     * {IO_BUFFER_SIZE}.
     *
     * @param in The input stream to copy from.
     * @param out The output stream to copy to.
     *
     * @return the number of bytes copied
     *
     * @throws IOException If any error occurs during the copy.
     */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        long size = 0;
        byte[] b = new byte[IO_BUFFER_SIZE];
        int read;

        // read returns -1 only at end of stream. A count of 0 writes nothing and loops again.
        while ((read = in.read(b)) != -1) {
            out.write(b, 0, read);
            size += read;
        }
        return size;
    }
    
    /**
     * Closes the specified stream.
     *
     * @param stream The stream to close.
     */
    public static void closeStream(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            // Ignore
        }
    }
}
