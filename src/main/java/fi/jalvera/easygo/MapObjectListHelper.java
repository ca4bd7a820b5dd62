/*
 * Fetches a list of map objects as JSON from a web service and answers lookups on it. The
 * constructor stores the user name, data location and coordinates, then calls parseJSON at once,
 * which blocks on the network, reads the whole reply and adds one entry per element of the
 * "mapobjects" array. The getters work on that list: group names are deduplicated and sorted,
 * GUIDs are collected per group, and names and infos are found by GUID. A failed download or bad
 * reply leaves the list empty or partly filled.
 */
package fi.jalvera.easygo;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapObjectListHelper
{
	static final String tag = "JSONHELPER";
	
	String username="";
	
	Vector<MapObject> mapObjects=null;
	int dataLocation;
	int coordX;
	int coordY;
	
	private class MapObject
	{
		public String name;
		public String info;
		public String guid;
		public String groupname;
		
		
		MapObject(String name,String info,String guid,String groupname)
		{
			this.name=name;
			this.info=info;
			this.guid=guid;
			this.groupname=groupname;
		}
	}
	
    public MapObjectListHelper(String username,int dataLocation,int coordX,int coordY)
    {
    	this.dataLocation=dataLocation;
    	this.username=username;
    	this.coordX=coordX;
    	this.coordY=coordY;
    	
    	mapObjects=new Vector<MapObject>();
    	
    	parseJSON();
    }
    
    /**
     * groupPos indexes the sorted result of getGroupNames and childPos that group's GUIDs in list
     * order; both must be in range, e.g. with groups "b" and "a", position 0 is "a".
     */
    public String getGUID(int groupPos,int childPos)
    {
    	String[] groupNames=getGroupNames();
    	
    	String[] mapObjectGuids=getMapObjectGuids(groupNames[groupPos]);
    	
    	return mapObjectGuids[childPos];
    }
    
    public String[] getGroupNames()
    {
    	if(mapObjects!=null)
    	{
	    	Enumeration<MapObject> e=mapObjects.elements();
	    	
	    	String[] tmpGroupNames=new String[mapObjects.size()];
	    	int tmpCount=0;
	    	
	    	while(e.hasMoreElements())
	    	{
	    		MapObject tmpObj=e.nextElement();
	    		tmpGroupNames[tmpCount]=tmpObj.groupname;
	    		tmpCount++;
	    	}
	    	// The hash set drops duplicate names and sorting then fixes the order that getGUID
	    	// relies on, e.g. "b","a","b" gives ["a","b"].
	    	List<String> list=Arrays.asList(tmpGroupNames);
	    	
	    	Set<String> set=new HashSet<String>(list);
	    	
	    	String[] result=new String[set.size()];
	    	set.toArray(result);
	    	
	    	Arrays.sort(result);
	    	
	    	return result;
    	}
    	
    	return null;
    }
    
    public String[] getMapObjectGuids(String groupName)
    {
    	String[] guids=null;
    	
    	if(mapObjects!=null)
    	{
	    	Enumeration<MapObject> e=mapObjects.elements();
	    	
	    	// Sized for the case where every object is in the group; only the first tmpCount slots
	    	// are copied out.
	    	String[] tmpGuids=new String[mapObjects.size()];
	    	int tmpCount=0;
	    	
	    	while(e.hasMoreElements())
	    	{
	    		MapObject tmpObj=e.nextElement();
	    		
	    		if(tmpObj.groupname.equals(groupName))
	    		{
		    		tmpGuids[tmpCount]=tmpObj.guid;
		    		tmpCount++;
	    		}
	    	}
	    	// An unknown group or an empty list gives null, not an empty array.
	    	if(tmpCount>0)
	    	{
		    	guids=new String[tmpCount];
		    	for(int i=0;i<tmpCount;i++)
		    		guids[i]=tmpGuids[i];
	    	}
    	}
    	
    	return guids;
    }
    
    public String getMapObjectName(String guid)
    {
    	if(mapObjects!=null)
    	{
	    	Enumeration<MapObject> e=mapObjects.elements();
	    	
	    	while(e.hasMoreElements())
	    	{
	    		MapObject tmpObj=e.nextElement();
	    		
	    		// Linear search; the first object with the GUID wins, and null means none was
	    		// found.
	    		if(tmpObj.guid.equals(guid))
	    			return tmpObj.name;
	    	}
    	}
    	
    	return null;
    }

    public String getMapObjectInfo(String guid)
    {
    	if(mapObjects!=null)
    	{
	    	Enumeration<MapObject> e=mapObjects.elements();
	    	
	    	while(e.hasMoreElements())
	    	{
	    		MapObject tmpObj=e.nextElement();
	    		
	    		if(tmpObj.guid.equals(guid))
	    			return tmpObj.info;
	    	}
    	}
    	
    	return null;
    }

	public void parseJSON()
	{
		Log.i(tag,"parseJSON()");
		
		BufferedReader r;
		try
		{
			// The user name is URL-encoded as UTF-8; the numbers are joined in as they are.
			r = loadJSON("http://www2.mapservice.example/mobile/android/mapobjectlist-ver1.php?username="+URLEncoder.encode(username,"UTF-8")+"&datalocation="+dataLocation+"&coordx="+coordX+"&coordy="+coordY);
			Log.i(tag,"parseJSON() 1");
			if(r!=null)
			{
				Log.i(tag,"parseJSON() 2");
				String str;
				StringBuilder sb = new StringBuilder();
				
				try
				{
					// Lines are joined without separators, which the JSON parser accepts.
					while ((str = r.readLine()) != null)
					{
						sb.append(str);
					}
				}
				finally
				{
					r.close();
				}
				
				// A missing key or bad JSON throws here or in the loop; the catch below only logs
				// it, and objects added before the failure stay in the list.
				JSONObject jObject = new JSONObject(sb.toString());
				

				JSONArray jMapObjects = jObject.getJSONArray("mapobjects");
				for(int i=0; i<jMapObjects.length(); i++)
				{
					String tmpGUID = jMapObjects.getJSONObject(i).getString("guid");
					String tmpNAME = jMapObjects.getJSONObject(i).getString("name");
					String tmpINFO = jMapObjects.getJSONObject(i).getString("info");
					String tmpGROUPNAME = jMapObjects.getJSONObject(i).getString("groupname");
					
					// Each call appends to the list; nothing here clears it first.
					mapObjects.add(new MapObject(tmpNAME,tmpINFO,tmpGUID,tmpGROUPNAME));
					
					
				}
			}
		}
		catch (Exception e)
		{
			Log.i(tag,"parseJSON() exception:");
			e.printStackTrace();
		}
	}
	
	public static BufferedReader loadJSON(String urlStr)
	{
		BufferedReader r=null;
		
		try
		{
			// The extra parameter is joined with "&", so urlStr must already contain a query
			// string.
			URL u = new URL(urlStr+"&pakkaamaton=1");
			Log.i(tag,"loadJSON:"+u);
			InputStream stream = u.openStream();
			InputStreamReader ir = new InputStreamReader(stream,"utf8");
			r = new BufferedReader(ir);	
	    }
	    catch(MalformedURLException e)
	    {
	    	e.printStackTrace();
	    }
	    catch(IOException e)
	    {
	    	e.printStackTrace();
	    }
	    
	    // Null when the URL is malformed or the connection fails; parseJSON then adds nothing.
	    return r;
	}
}
