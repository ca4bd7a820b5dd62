/*
 * Lists the open map items handed in by the calling activity and returns the user's choice as the
 * activity result. onCreate copies the GUID-to-name map from the intent into two parallel arrays,
 * where the same index refers to the same entry, and the list shows the names. Tapping a row opens
 * a context menu, and each choice puts ACTION, TYPE and GUID extras in the result intent and
 * finishes. ACTION 1 also carries NAME and asks to show the item; ACTION 0 asks to close it, or
 * all items when GUID is "kaikki".
 */
package fi.jalvera.easygo;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

public class MapObjectClose extends ListActivity
{
	/**
	 * Chooses the title and is passed back unchanged in every result intent.
	 */
	int type=0;
	String[] mapObjects=new String[0];
	String[] mapObjectGUIDs=new String[0];
    HashMap<String,String> hm=new HashMap<String,String>();
	
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(R.layout.mapobjectclose);

    	Bundle extras=getIntent().getExtras();
    	
    	if(extras!=null)
        {
    		// Keys are GUIDs and values are the names shown in the list.
    		hm=(HashMap<String,String>)extras.get("OPENMAPOVERLAYS");
    		// getInt gives 0 when TYPE is absent, which selects the first title.
    		type=extras.getInt("TYPE"); 
    		
    		if(type==0)
    			setTitle("Avoinna olevat aineistot");
    		else
    			setTitle("Avoinna olevat sijaintiviestit");
    		
    		mapObjects=new String[hm.size()];
    		mapObjectGUIDs=new String[hm.size()];
    		
    		Set<Entry<String,String>> set=hm.entrySet();
    		Iterator<Entry<String,String>> i = set.iterator();

    		int tmpCount=0;
    	    // Hash map order is arbitrary, but both arrays are filled in the same pass, so index i
    	    // always pairs a name with its own GUID.
    	    while(i.hasNext()) 
    	    {           
    	    	Entry<String,String> me = i.next();    	      
    	    	
    	    	String tmpGUID=me.getKey().toString(); 
    	    	String tmpName=me.getValue().toString();
    	    	
    	    	mapObjects[tmpCount]=tmpName;
    	    	mapObjectGUIDs[tmpCount]=tmpGUID;
    	    	
    	    	tmpCount++;
         	} 
    	}
    	// Without extras both arrays stay empty and the list shows no rows.
    	updateList();
     }
    
    private void updateList()
    {
    	setListAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, mapObjects)
    	{
    		// The id of a row is its index in the arrays, also in a filtered list, whose rows are
    		// the array's own strings.
    		@Override
    		public long getItemId(int position)
    		{
    			String item=getItem(position);
    			for(int i=0;i<mapObjects.length;i++)
    				if(mapObjects[i]==item)
    					return i;
    			return position;
    		}
    	});
     
        ListView lv = getListView();
        // Filtering changes row positions, which is why getItemId maps each row back to its array
        // index.
        lv.setTextFilterEnabled(true);
        
        lv.setOnItemClickListener(new OnItemClickListener()
        {
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
         {
        	 // A plain tap thus behaves like a long press, since both open the context menu
        	 // registered below.
        	 view.showContextMenu();
         }
        });
        registerForContextMenu(lv); 
        getListView().invalidateViews();
        getListView().postInvalidate();
     }
 
    private void closeMapObject(int position)
    {
		Intent tempintent = new Intent();
		tempintent.putExtra("ACTION", 0);
		tempintent.putExtra("TYPE", type);
		
		// -1 marks the close-all request instead of an array index.
		if(position==-1)
			tempintent.putExtra("GUID", "kaikki");
		else
			tempintent.putExtra("GUID", mapObjectGUIDs[position]);
		
        setResult(RESULT_OK, tempintent);
        finish();
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
    {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
    	
        menu.add(0, 1, 0, "Näytä kartalla");
    	menu.add(0, 2, 0, "Sulje");
    	menu.add(0, 3, 0, "Sulje kaikki");
    }
	
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
    	boolean cmiRetVal=true;
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
   
        switch (item.getItemId())
        {
        	case 1:
        		Intent tempintent = new Intent();
        		tempintent.putExtra("ACTION", 1);
        		tempintent.putExtra("TYPE", type);
        		// info.id comes from getItemId, so it indexes both arrays correctly even while the
        		// list is filtered.
        		tempintent.putExtra("NAME", mapObjects[(int)info.id]);
        		tempintent.putExtra("GUID", mapObjectGUIDs[(int)info.id]);
                setResult(RESULT_OK, tempintent);
        		finish();
        		break;
        	case 2:
        		closeMapObject((int)info.id);
        		break;
        	case 3:
        		closeMapObject(-1);
        		break;
        	case 4:
        		break;
			default:
				cmiRetVal=super.onContextItemSelected(item);
				break;
        }
        
        return cmiRetVal;
}
}
