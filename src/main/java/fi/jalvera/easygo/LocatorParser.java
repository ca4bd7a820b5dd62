/*
 * Turns location text messages into display values. parseSMS accepts only texts that start with
 * "!LOC_" or "!TRC_" in any case. It looks up the sender in the locators table through
 * LocatorSQLHelper, converts the position with CoordCalc and packs everything into a string array.
 * The getters split the text on "_" and read fixed fields; a "!TRC_" text carries each field two
 * places later than a "!LOC_" one, e.g. latitude at index 8 instead of 6. A getter gives null, 0.0
 * or -1 when its field is missing.
 */
package fi.jalvera.easygo;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class LocatorParser
{
	/**
	 * Returns null for any other text; otherwise the array holds type (0 for LOC, 1 for TRC),
	 * name, IMEI, the two YKJ coordinates, speed and heading, in that order.
	 */
	public static String[] parseSMS(String telnum, final String msg, final Context context)
	{
		if(msg.toUpperCase().startsWith("!LOC_") || msg.toUpperCase().startsWith("!TRC_"))
		{
			int type=0;
			if(msg.toUpperCase().startsWith("!TRC_"))
				type=1;
			String telnumloppu=telnum;
			
			// Cutting the prefix leaves only the tail for the suffix match below, e.g.
			// "+358401234567" and "0401234567" both give "401234567".
			if(telnum.startsWith("+358"))
				telnumloppu=telnum.substring(4);
			else
				if(telnum.startsWith("0"))
					telnumloppu=telnum.substring(1);
			
			String name=telnumloppu;
			String imei="";
			
			LocatorSQLHelper locatorsData=new LocatorSQLHelper(context);
			SQLiteDatabase db2=locatorsData.getReadableDatabase();
			String[] columns={LocatorSQLHelper.NAME,LocatorSQLHelper.TELNUM,LocatorSQLHelper.IMEI};
			
			// The leading "%" makes the pattern match every stored number that ends with the tail,
			// whatever prefix it was saved with.
			Cursor cursor=db2.query(LocatorSQLHelper.TABLE, columns, LocatorSQLHelper.TELNUM+" LIKE ?", new String[]{"%"+telnumloppu}, null, null, null);
			
			// Only a single match is used; with zero or several rows the name stays the tail and
			// the IMEI stays empty.
			if(cursor.getCount()==1)
			{
				cursor.moveToFirst();
				name=cursor.getString(0);
				imei=cursor.getString(2);
			}
			cursor.close();
			locatorsData.close();
			
			int[] YKJ = CoordCalc.WGS84toYKJ(getLat(msg),getLon(msg));
					
			// Speed may be null and heading -1 when those fields are absent from the text.
			return new String[]{String.valueOf(type),name,imei,Integer.toString(YKJ[0]),Integer.toString(YKJ[1]),getSpeed(msg),Double.toString(getHeading(msg))};
		}
		
		return null;
	}
	
	public static String getLatStr(final String msg)
	{
		String[] tmp=msg.split("_");
		
		// Index 0 is the "!LOC" or "!TRC" tag itself, so a field count check guards each read.
		if(msg.toUpperCase().startsWith("!LOC_") && tmp.length>6)
			return tmp[6];
		else
			if(msg.toUpperCase().startsWith("!TRC_") && tmp.length>8)
				return tmp[8];
		return null; 
	}

	public static String getLonStr(final String msg)
	{
		String[] tmp=msg.split("_");
		
		if(msg.toUpperCase().startsWith("!LOC_") && tmp.length>7)
			return tmp[7];
		else
			if(msg.toUpperCase().startsWith("!TRC_") && tmp.length>9)
				return tmp[9];
		return null; 
	}

	public static double getLat(final String msg)
	{
		double d=0.0;
		
		final String lat=getLatStr(msg);
		
		if(lat!=null)
		{
			final String[] tmp=lat.substring(1).split("[.,]");
			
			// Parts that are not numbers leave 0.0, as a wrong count of parts does.
			if(tmp.length==4)
			{
				try
				{
					final double l_d=Double.parseDouble(tmp[0]);
					final double l_m=Double.parseDouble(tmp[1]);
					final double l_s=Double.parseDouble(tmp[2]+"."+tmp[3]);
					
					d=l_d+((l_m+l_s/60.0)/60.0);
				}
				catch (NumberFormatException nfe)
				{};
			}
		}
		
		return d;
	}
	
	public static double getLon(final String msg)
	{
		double d=0.0;
		
		final String lon=getLonStr(msg);
		
		if(lon!=null)
		{
			// Same conversion as getLat, applied to the longitude field.
			final String[] tmp=lon.substring(1).split("[.,]");
			
			// Parts that are not numbers leave 0.0, as a wrong count of parts does.
			if(tmp.length==4)
			{
				try
				{
					final double l_d=Double.parseDouble(tmp[0]);
					final double l_m=Double.parseDouble(tmp[1]);
					final double l_s=Double.parseDouble(tmp[2]+"."+tmp[3]);
					
					d=l_d+((l_m+l_s/60.0)/60.0);
				}
				catch (NumberFormatException nfe)
				{};
			}
		}
		
		return d;
	}

	public static String getSpeed(final String msg)
	{
		// Speed is handed back as the raw field text, without parsing.
		String[] tmp=msg.split("_");
		
		if(msg.toUpperCase().startsWith("!LOC_") && tmp.length>10)
			return tmp[10];
		else
			if(msg.toUpperCase().startsWith("!TRC_") && tmp.length>12)
				return tmp[12];
		return null;
	}
	
	public static double getHeading(final String msg)
	{
		double d=0.0;
		String h=null;
		String[] tmp=msg.split("_");
		
		if(msg.toUpperCase().startsWith("!LOC_") && tmp.length>11)
			h=tmp[11];
		else
			if(msg.toUpperCase().startsWith("!TRC_") && tmp.length>13)
				h=tmp[13];
			else
				return -1;
		
		// A present field must end with "DEG" in any case; "123.5deg" gives 123.5, any other text
		// gives 0.0, while a missing field gives -1 above.
		if(h!=null && h.toUpperCase().endsWith("DEG"))
		{
			final String s=h.substring(0, h.length()-3);
			try
			{
				d=Double.parseDouble(s);
			}
			catch (NumberFormatException nfe)
			{};
		}
		
		return d;
	}

	public static String getBattery(final String msg)
	{
		String[] tmp=msg.split("_");
		
		if(msg.toUpperCase().startsWith("!LOC_") && tmp.length>3)
			return tmp[3];
		else
			if(msg.toUpperCase().startsWith("!TRC_") && tmp.length>5)
				return tmp[5];
		
		return null;
	}

	public static String getDateStr(final String msg)
	{
		String[] tmp=msg.split("_");
		
		if(msg.toUpperCase().startsWith("!LOC_") && tmp.length>8)
			return tmp[8];
		else
			if(msg.toUpperCase().startsWith("!TRC_") && tmp.length>10)
				return tmp[10];
		return null;
	}

	public static String getTimeStr(final String msg)
	{
		String[] tmp=msg.split("_");
		
		if(msg.toUpperCase().startsWith("!LOC_") && tmp.length>9)
			return tmp[9];
		else
			if(msg.toUpperCase().startsWith("!TRC_") && tmp.length>11)
				return tmp[11];
		return null;
	}
}
