/*
 * Loads map tiles on a shared fixed thread pool, taking each from the tile cache when it is there
 * and otherwise downloading it, saving it to the cache and reading it back. Callers run
 * initialize, set the listener and then call start for each tile; every start queues one instance
 * whose run fills the given MapTile and notifies the listener. The cache, listener, username,
 * retry count and loadFromWeb switch are static and shared by all queued tasks, so a change
 * reaches every task that has not yet read it. When no tile can be produced and a context is set,
 * a bundled failure image is used instead.
 */
package fi.jalvera.easygo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class MapTileProvider  implements Runnable{

	
	
	private static final int DEFAULT_RETRY_HANDLER_SLEEP_TIME = 500;
    private static final int DEFAULT_NUM_RETRIES = 3;
    
    private static final int DEFAULT_THREAD_POOL_SIZE = 3;

    private static int numRetries     = DEFAULT_NUM_RETRIES;
    private static ThreadPoolExecutor executor;
    public static final int IO_BUFFER_SIZE = 8192;

    private static MapTileCache mMapTileCache;
    final MapTile tmptile;
    private int tileNumber;
    private int zoomLevel;
    private int tileX;
    private int tileY;
    private static String username="";
    /**
     * Cleared by an E4 reply in LoadImageFromWeb; while false, a cache miss in getTile goes
     * straight to the failure image.
     */
    public static boolean loadFromWeb = true;
    public static boolean toastShown = false;
    private static Context myContext = null;
    public static MapTileProviderListener mapTileProviderListener;
    /**
     * Overwritten by the constructor; the bitmaps built in getTile are this many pixels square.
     */
    public int TILESIZE = 480;
    
    
    public static void setListener(MapTileProviderListener listener) {
    	mapTileProviderListener = listener;
    }
    
    /**
     * Allows to override the default thread count for concurrent downloads
     */
    public static void setThreadPoolSize(int size) {
        // Requires initialize to have created the executor first.
        executor.setMaximumPoolSize(size);
    }

    /**
     * Allows to override the default number of max download attempts
     */
    public static void setMaxDownloadAttempts(int value) {
        numRetries = value;
    }


    
    /**
     * Private, so instances come only from start, one per requested tile.
     */
    private MapTileProvider(MapTile tmptile, int tileNumber, int zoomLevel, int tileX, int tileY, int TILESIZE) {
    	this.tmptile = tmptile;
    	this.tileNumber = tileNumber;
    	this.zoomLevel = zoomLevel;
    	this.tileX = tileX;
    	this.tileY = tileY;
    	this.TILESIZE = TILESIZE;
    	
    }
    
    /**
     * Each call replaces the cache and context, but the pool is created only on the first call, so
     * queued tasks keep running on it.
     */
    public static synchronized void initialize(Context context) {
        mMapTileCache 	= new MapTileCache(context);
    	myContext 		= context;

        // Initialize the thread pool with default pool size
        if (executor == null) {
            executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
        }
    }
    
    public static synchronized void setUsername(String us) {
        username = us;
    }
    
    
	public static void start(MapTile tmptile, int tileNumber, int zoomLevel, int tileX, int tileY, int TILESIZE) {

		
		Log.v("easygo","start thread: " + tileNumber + " " + zoomLevel + " " + tileX + " " + tileY);

    	// Runs asynchronously; a fixed pool's queue is unbounded, so tiles beyond the three
    	// threads wait for a free one.
    	executor.execute(new MapTileProvider(tmptile, tileNumber, zoomLevel, tileX, tileY, TILESIZE));
    }
    
 
   
    @Override
    public void run() {
    	//Load new tile base map.
    	//Check if in cache.
    	Bitmap tmpBitmap = getTile();
    	// A null bitmap only occurs when no context was set, and the tile is then left unchanged.
    	if (tmpBitmap != null) {
    		tmptile.setBitmap(tmpBitmap);
    		mapTileProviderListener.setTile();
    	}
    	
      	// The thread running this task counts as active, so a count below 2 means roughly that no
      	// other tile is still loading; the count is approximate.
      	if (executor.getActiveCount() < 2)
    		mapTileProviderListener.hideProgressBar();
    }
   
   
	
	protected Bitmap getTile() {


		
		//Load new tile base map.
    	//Check if in cache.
    	if (mMapTileCache != null) {
    		Drawable tmpDrawable = mMapTileCache.loadTile(tileNumber, zoomLevel);
    		if (tmpDrawable != null) {
	    		// Setting bounds to TILESIZE scales the drawable to fill the square ARGB_8888
	    		// bitmap, whatever the cached image's own size.
	    		Bitmap bitmap = Bitmap.createBitmap(TILESIZE, TILESIZE, Bitmap.Config.ARGB_8888);
	    	    Canvas canvas = new Canvas(bitmap);
	    		tmpDrawable.setBounds(0, 0, TILESIZE, TILESIZE);
	    		tmpDrawable.draw(canvas);
	        	Log.v("easygo","cache hit!");
	    		return bitmap;
    		}
    		Log.v("easygo","cache miss");
    	} 
    	
    	if (loadFromWeb) {
    		
    		mapTileProviderListener.showProgressBar();
    		
    		
    	    //Load from web.
    		
    	    for (int retries = 1; retries <= numRetries; retries++) {
    	    	// With the default of three attempts all failing with code 1, this makes three
    	    	// requests with two 500 ms pauses between them, about one second of waiting.
    	    	int fileLoadReturnVal = LoadImageFromWeb("http://maps.example/mobile/android/maptile5.php?zoomLevel="+zoomLevel+"&tileNumber="+tileNumber+"&username="+username+"&tilesize="+TILESIZE, tileNumber, zoomLevel);
    	        // Code 0 means the bytes were saved to the cache, so the tile is read back from
    	        // there rather than decoded from the download.
    	        if (fileLoadReturnVal == 0) {
    	        	Drawable tmpDrawable = mMapTileCache.loadTile(tileNumber, zoomLevel);
        			if (tmpDrawable != null) {
        				Bitmap bitmap = Bitmap.createBitmap(TILESIZE, TILESIZE, Bitmap.Config.ARGB_8888);
        		    	Canvas canvas = new Canvas(bitmap);
        				tmpDrawable.setBounds(0, 0, TILESIZE, TILESIZE);
        				tmpDrawable.draw(canvas);
	        			return bitmap;
        			}
        		} else {
    	        	// Code 1 is a retryable failure; codes 2 and 3 come from E3 and E4 replies and
    	        	// end the attempts at once.
    	        	if (fileLoadReturnVal == 1)
    	        		Log.v("easytileprovider","unable to load WILL RETRY:" + retries);
    	        	else {
    	        		Log.v("easytileprovider","unable to load NO RETRY:" + retries);
            			break;
    	        	}

                
                    if (retries < numRetries) {
                        SystemClock.sleep(DEFAULT_RETRY_HANDLER_SLEEP_TIME);
                    }
                }
            }
    	}
    	
    	// Reached after a cache miss with downloading off, or after every attempt failed or was
    	// stopped.
    	Bitmap tmpbitmap = null;
    	if (myContext != null) {
    		//Load here resource R.drawable.maptilefail to bitmap to be used.
    		tmpbitmap = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.maptilefail); 
        	
    	}
    	
    	return tmpbitmap;
	}
	
	/**
	 * Returns 0 when the tile was stored in the cache, 1 on any open, read or unexpected-reply
	 * failure, 2 for an E3 reply and 3 for an E4 reply. The whole body is buffered in memory
	 * before it is inspected.
	 */
	private static int  LoadImageFromWeb(String url, int tileNumber, int zoomLevel)  
	{  
		
		Log.v("easygomapload","MAPLOAD: " + url);
		
	    
		int licenseIsUsed=0;
		InputStream is;
		ByteArrayOutputStream dataStream;
		OutputStream baos;
		
		try  
	    {  
	        is = (InputStream) new URL(url).getContent();  
	        dataStream = new ByteArrayOutputStream();
	        
	        
	        baos = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
	        
	        
	    }  
	    catch (Exception e) {
	    	licenseIsUsed = 1;
	    	return licenseIsUsed;
	    }
	    	
		try {
	        copy(is, baos);
	        // Pushes the buffered tail into dataStream before its bytes are taken.
	        baos.flush();
	        byte[] data = dataStream.toByteArray();
	        
	        //A two-byte response is an error code from the server.
	        if (data.length == 2) {
		        String errstr = new String(data);
		        if (errstr.equals("E3")) {
		        	mapTileProviderListener.showToastOnce();
		        	licenseIsUsed = 2;
		        	Log.v("easygomapload","MAPLICENSEUSED");
		        	return licenseIsUsed;
		        }
		        else if (errstr.equals("E4")) {
		        	//Stop loading tiles from the web.
		        	 licenseIsUsed = 3;
		        	 // This static switch stops downloading for every later task, not just this
		        	 // tile.
		        	 loadFromWeb = false;
		        	 return licenseIsUsed;                  
		        }
		        
		        // Any other two-byte reply counts as a retryable failure.
		        licenseIsUsed = 1;
		        return licenseIsUsed;
	        }
	        ByteArrayInputStream bais = new ByteArrayInputStream(data); 
	       
	        
	        if (mMapTileCache != null) {
	        	// Reached only after the length check, so two-byte error replies are never cached.
	        	mMapTileCache.saveTile(tileNumber, zoomLevel, bais);
	        	bais.reset();
	        }
	        return 0;
		} catch (Exception e) {
	    	licenseIsUsed = 1;
	    	return licenseIsUsed;
		}
	}  
	
	
	/**
	 * Copies until read returns -1 and returns the byte count; a 20000-byte stream arrives in
	 * reads of at most 8192 bytes and returns 20000. Neither stream is closed here.
	 */
	public static long copy(final InputStream is, final OutputStream os) throws IOException {
        final byte[] buff = new byte[IO_BUFFER_SIZE];
        long size = 0;
        int readedbytes = 0;
        while ((readedbytes = is.read(buff)) != -1) {
            os.write(buff, 0, readedbytes);
            size = size + readedbytes;
        }
        return size;
    }
}
