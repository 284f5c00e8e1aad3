/*
 * Downloads an XML data file, parses its sections and inserts their records into local SQLite
 * tables, recording the feed's update, time and version values in the "dbver" preferences.
 * onHandleIntent stores the context, notification objects and DBController in static fields, then
 * picks getdbupdate, bgupdate or, when the database count is "0", getdbupdate. Both methods start
 * a new thread and share the running flag, so only one import proceeds at a time; a call made
 * while one is running does nothing. getdbupdate posts notifications and skips the import when the
 * stored version matches the download, while bgupdate posts none and imports whenever the fetch
 * succeeds. Both re-enable MainActivity's update button and pass the stored version to
 * MainActivity.updatetime at the end.
 */
package com.welnovio.callmate;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MyService extends IntentService {
	/**
	 * Shared by both update threads and assigned only in onHandleIntent, so getdbupdate or
	 * bgupdate called before any intent has been handled would find these fields null.
	 */
	static NotificationManager mNotificationManager;

	/**
	 * Reused for both the "Updating" and "Update completed" notices; each notice replaces its
	 * style with a fresh InboxStyle.
	 */
	static NotificationCompat.Builder mBuilder;
	static Context context;
    /**
     * Recreated for every intent; a worker thread opens its writable database from whichever
     * instance was stored last.
     */
    static DBController controller;
    /**
     * Held for the whole download and import; compareAndSet in each worker lets only one of
     * getdbupdate and bgupdate run at once, across both methods.
     */
    static final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * The name passed to IntentService labels its worker thread.
     */
    public MyService() {
        super("SimpleIntentService");
    }
    /**
     * Runs on the IntentService worker thread but only refreshes the shared static fields and
     * starts a separate thread, so it returns before the download finishes.
     */
    @Override
    public void onHandleIntent(Intent intent) {
    	context = this;
    	mNotificationManager =
    		    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	mBuilder = new NotificationCompat.Builder(context);
    	controller = new DBController(this);
    	// The explicit update action always runs getdbupdate and "bgupdate" runs the quiet
    	// variant; any other action imports only when controller.getdbcount() returns the string
    	// "0".
    	if("com.welnovio.updatedb".equals(intent.getAction()))
    		getdbupdate();
    	else
    		if("bgupdate".equals(intent.getAction()))
    			bgupdate();
    		else
    			if(controller.getdbcount().equals("0"))
    				getdbupdate();
    }
   
    public static void getdbupdate(){
    	// Each call starts its own thread outside the IntentService queue, so two calls can
    	// overlap and are settled by the running flag.
    	new Thread(new Runnable(){
			@Override
			public void run() {
				// If another import holds the flag, this thread ends without touching the button
				// or the flag, leaving the running import to finish and reset it.
				if(running.compareAndSet(false, true)){
    				// The button is disabled only when MainActivity.updatebtn is set; the outer
    				// finally re-enables it.
    				if(MainActivity.updatebtn!=null)
	    				MainActivity.updatebutton(false);
    				try{
						InputStream in = null;
						// Starts true so that a feed without any properties element is always
						// imported; the version check below may set it false.
						boolean continueupdate = true;
						SharedPreferences.Editor editor = null;
				        int response = -1;
				        URL url = null;
				        URLConnection conn = null;
				        try {
							// The source URL is read from the "url" key of the "dbver"
							// preferences, falling back to the built-in address when none is
							// stored.
							url = new URL(context.getSharedPreferences("dbver", MODE_PRIVATE).getString("url", "http://hkjunkcall.com/dl.asp?rf=HKG.XML&key=YOUR_API_KEY"));
					        conn = url.openConnection();
					        // The cast assumes an http or https URL; any other scheme throws
					        // ClassCastException, which the generic catch logs.
					        HttpURLConnection httpConn = (HttpURLConnection) conn;
					        response = httpConn.getResponseCode();                 
					        // Any non-200 status skips parsing, notifications and preference
					        // writes; the finally blocks still disconnect and re-enable the
					        // button.
					        if (response == HttpURLConnection.HTTP_OK) {
					        	mBuilder.setSmallIcon(R.drawable.refresh)
								    .setContentTitle("Callmate")
								    .setContentText("Updating database...");
								NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
								mBuilder.setStyle(inboxStyle);
								// Notification id 0 is reused, so the completion notice below
								// replaces this progress notice.
								mNotificationManager.notify(0, mBuilder.build());
					            in = httpConn.getInputStream();
					            
					            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					            // keep the downloaded XML from pulling in external entities
					            try {
					            	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					            	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					            } catch (ParserConfigurationException e) {
					            	// feature not supported by this parser
					            }
					      	    // The whole response is parsed into memory before any table is
					      	    // written.
					      	    DocumentBuilder db = dbf.newDocumentBuilder(); 
					      	    Document doc = db.parse(in);
					      	    Element docEle = doc.getDocumentElement();
					      	    
					      	    // Each lookup takes the first matching element anywhere in the
					      	    // document; if a section is absent, item(0) is null and the next
					      	    // call throws, so the import aborts before the transaction starts
					      	    // and no table changes.
					      	    NodeList catnl = docEle.getElementsByTagName("catmaster2");   
					      	    Element catlist =  (Element)catnl.item(0);
					      	    NodeList catnl2 = catlist.getElementsByTagName("record");
					      	    
					      	    NodeList comcatnl =docEle.getElementsByTagName("CompanyCat2");   
					      	    Element comcatlist =  (Element)comcatnl.item(0);
					      	    NodeList comcatnl2 = comcatlist.getElementsByTagName("record");
					      	    
					      	    NodeList clevelnl =docEle.getElementsByTagName("cLevel2");   
					      	    Element cclist =  (Element)clevelnl.item(0);
					      	    NodeList clevelnl2 = cclist.getElementsByTagName("record");
					      	    
					      	    NodeList mdnl = docEle.getElementsByTagName("md"); 
					      	    Element mdlist = (Element)mdnl.item(0);
					      	    NodeList mdnl2 = mdlist.getElementsByTagName("rc");
					      	    
					      	    // Read as a list rather than a single element; each properties
					      	    // element overwrites continueupdate and starts a new editor, so
					      	    // the last one decides both the skip and what gets committed.
					      	    NodeList pronl = docEle.getElementsByTagName("properties");
					      	    
					      	    NodeList langlist = docEle.getElementsByTagName("langlist");
					      	    Element llanglist = (Element)langlist.item(0);
					      	    NodeList langlist2 = llanglist.getElementsByTagName("record");
					      	  
					      	    NodeList billist = docEle.getElementsByTagName("bilingual_cn");     
					      	    Element blist =  (Element)billist.item(0);
					      	    NodeList billist2 = blist.getElementsByTagName("record");
					      	    
					      	    NodeList clist = docEle.getElementsByTagName("countrylist");     
					      	    Element coclist =  (Element)clist.item(0);
					      	    NodeList clist2 = coclist.getElementsByTagName("record");
					      	    
					      	    NodeList tranlist = docEle.getElementsByTagName("transword");   
					      	    Element tlist =  (Element)tranlist.item(0);
					      	    NodeList tranlist2 = tlist.getElementsByTagName("record");

					      	  if (pronl != null && pronl.getLength() > 0) {
					      		  for(int i = 0 ; i < pronl.getLength();i++) {
					      			  Element entry = (Element)pronl.item(i);
					      			  Element update = (Element)entry.getElementsByTagName("update").item(0);
					      			  Element time = (Element)entry.getElementsByTagName("time").item(0);
					      			  Element version = (Element)entry.getElementsByTagName("version").item(0);
					      			  Calendar c = Calendar.getInstance();
					    			  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					    			  String strDate = sdf.format(c.getTime());
					      			  SharedPreferences prefs = context.getSharedPreferences("dbver", MODE_PRIVATE);
					      			  // A fresh editor for each element; editors from earlier
					      			  // iterations are dropped without being committed.
					      			  editor = prefs.edit();
					      			  // skip the import when the stored database version matches the downloaded one
					      			  if(prefs.getString("update", "no").equals(update.getFirstChild().getNodeValue())&&prefs.getString("time", "no").equals(time.getTextContent())&&prefs.getString("version", "no").equals("ver. "+version.getTextContent()))
					      				continueupdate = false;
					      			  else
					      				continueupdate = true;
					      			  // Values are staged even when the import is skipped, so a
					      			  // matching feed still records a new lastupdate. Example:
					      			  // version text "12" is stored as "ver. 12", and the next
					      			  // comparison builds "ver. " + "12" to match it.
					      			  editor.putString("update", update.getFirstChild().getNodeValue());
					      			  editor.putString("time", time.getTextContent());
					      			  editor.putString("version", "ver. "+version.getTextContent());
					      			  // lastupdate is the device's local time at minute
					      			  // resolution, taken when the feed is read, not when the
					      			  // import completes.
					      			  editor.putString("lastupdate", strDate);
					      		  }
					      	    }
					      	  if(continueupdate){
						      	    // All eight sections are written in one transaction, so either
						      	    // every row lands or, if a loop throws, endTransaction rolls
						      	    // everything back.
						      	    SQLiteDatabase  database = controller.getWritableDatabase();
						      	    database.beginTransaction();
						      	    try{
		        			      	if (catnl2 != null && catnl2.getLength() > 0) {
		        			      		for(int i = 0 ; i < catnl2.getLength();i++) {
		        			      			Element entry = (Element)catnl2.item(i);
		        			      			Element cname = (Element)entry.getElementsByTagName("name").item(0);
		        			      			Element cdesc = (Element)entry.getElementsByTagName("desc").item(0);
		        			      			ContentValues values = new ContentValues();
		        			      			// getAttribute returns an empty string for a record
		        			      			// without an id attribute rather than throwing.
		        			      			values.put("catid", entry.getAttribute("id") );
		        			      			// getFirstChild().getNodeValue() throws on an empty
		        			      			// name element, whereas getTextContent() for desc
		        			      			// returns an empty string; that throw rolls back the
		        			      			// whole transaction.
		        			      			values.put("name", cname.getFirstChild().getNodeValue());
		        			      			values.put("desc", cdesc.getTextContent());
		        			      			// insert returns -1 on a constraint failure instead of
		        			      			// throwing, so a rejected row is skipped while the
		        			      			// rest still commit.
		        			      			database.insert("catmaster2", null, values);
		        			      		}
		        			      	}
			      	    
				        			if (comcatnl2 != null && comcatnl2.getLength() > 0) {
				        				for(int i = 0 ; i < comcatnl2.getLength();i++) {
		        			      			Element entry = (Element)comcatnl2.item(i);
		        			      			Element cname = (Element)entry.getElementsByTagName("name").item(0);
		        			      			Element cdesc = (Element)entry.getElementsByTagName("desc").item(0);
		        			      			ContentValues values = new ContentValues();
		        			      			// Same record shape as catmaster2, with the id stored
		        			      			// as comcatid in companycat2.
		        			      			values.put("comcatid", entry.getAttribute("id") );
		        			      			values.put("name", cname.getFirstChild().getNodeValue());
		        			      			values.put("desc", cdesc.getTextContent());
		        			      			database.insert("companycat2", null, values);
		        			      		}
			        			   }//companycat2 for
			      	     
				        			if (clevelnl2 != null && clevelnl2.getLength() > 0) {
	        			      		for(int i = 0 ; i < clevelnl2.getLength();i++) {
	        			      			Element entry = (Element)clevelnl2.item(i);
	        			      			Element cname = (Element)entry.getElementsByTagName("name").item(0);
	        			      			Element cdesc = (Element)entry.getElementsByTagName("desc").item(0);
	        			      			ContentValues values = new ContentValues();
	        			      			values.put("cid", entry.getAttribute("id") );
	        			      			values.put("name", cname.getFirstChild().getNodeValue());
	        			      			values.put("desc", cdesc.getTextContent());
	        			      			database.insert("clevel2", null, values);
	        			      		}
	       			     	  }//cleveL2 for
				        	
				        	// The md section holds rc children rather than record; each gives the
				        	// id attribute plus seven child values, and only cn needs a non-empty
				        	// first child.
				        	if (mdnl2 != null && mdnl2.getLength() > 0) {
	        			      		for(int i = 0 ; i < mdnl2.getLength();i++) {
	        			      			Element entry = (Element)mdnl2.item(i);
	        			      			Element cn = (Element)entry.getElementsByTagName("cn").item(0);
	        			      			Element pn = (Element)entry.getElementsByTagName("pn").item(0);
	        			      			Element cat = (Element)entry.getElementsByTagName("cat").item(0);
	        			      			Element ud = (Element)entry.getElementsByTagName("ud").item(0);
	        			      			Element lvl = (Element)entry.getElementsByTagName("lvl").item(0);
	        			      			Element ccat = (Element)entry.getElementsByTagName("ccat").item(0);
	        			      			Element ds = (Element)entry.getElementsByTagName("ds").item(0);
	        			      			
	        			      			ContentValues values = new ContentValues();
	        			      			values.put("rcid", entry.getAttribute("id") );
	        			      			values.put("cn", cn.getFirstChild().getNodeValue());
	        			      			values.put("pn", pn.getTextContent());
	        			      			values.put("cat", cat.getTextContent());
	        			      			values.put("ud", ud.getTextContent());
	        			      			values.put("lvl", lvl.getTextContent());
	        			      			values.put("ccat", ccat.getTextContent());
	        			      			values.put("ds",ds.getTextContent());
	        			      			database.insert("rclist", null, values);
	        			      		}
	       			     	  }//md2 for
				        	
				        	// langlist, bilingual_cn and countrylist records carry only an id
				        	// attribute and a name.
				        	if (langlist2 != null && langlist2.getLength() > 0) {
	        			      		for(int i = 0 ; i < langlist2.getLength();i++) {
	        			      			Element entry = (Element)langlist2.item(i);
	        			      			Element cname = (Element)entry.getElementsByTagName("name").item(0);
	        			      			ContentValues values = new ContentValues();
	        			      			values.put("lid", entry.getAttribute("id") );
	        			      			values.put("name", cname.getFirstChild().getNodeValue());
	        			      			database.insert("langlist", null, values);
	        			      		}
	       			     	  }//langlist2 for
				        	
				        	if (billist2 != null && billist2.getLength() > 0) {
	        			      		for(int i = 0 ; i < billist2.getLength();i++) {
	        			      			Element entry = (Element)billist2.item(i);
	        			      			Element cname = (Element)entry.getElementsByTagName("name").item(0);
	        			      			ContentValues values = new ContentValues();
	        			      			values.put("bid", entry.getAttribute("id") );
	        			      			values.put("name", cname.getFirstChild().getNodeValue());
	        			      			// The bilingual_cn section is written to the table named
	        			      			// bilingual.
	        			      			database.insert("bilingual", null, values);
	        			      		}
	       			     	  }//billlist2 for
				        	
				        	if (clist2 != null && clist2.getLength() > 0) {
	        			      		for(int i = 0 ; i < clist2.getLength();i++) {
	        			      			Element entry = (Element)clist2.item(i);
	        			      			Element cname = (Element)entry.getElementsByTagName("name").item(0);
	        			      			ContentValues values = new ContentValues();
	        			      			values.put("cid", entry.getAttribute("id") );
	        			      			values.put("name",cname.getFirstChild().getNodeValue() );
	        			      			database.insert("countrylist", null, values);
	        			      		}
	       			     	  }//countrylist2 for
				        	
				        	
				        	// transword records have no id; all three children are read through
				        	// getFirstChild, so any empty one aborts the transaction.
				        	if (tranlist2 != null && tranlist2.getLength() > 0) {
	        			      		for(int i = 0 ; i < tranlist2.getLength();i++) {
	        			      			Element entry = (Element)tranlist2.item(i);
	        			      			Element cwords = (Element)entry.getElementsByTagName("words").item(0);
	        			      			Element ccat = (Element)entry.getElementsByTagName("ccat").item(0);
	        			      			Element fq = (Element)entry.getElementsByTagName("fq").item(0);
	        			      			
	        			      			ContentValues values = new ContentValues();
	        			      			values.put("words", cwords.getFirstChild().getNodeValue());
	        			      			values.put("ccat", ccat.getFirstChild().getNodeValue());
	        			      			values.put("fq", fq.getFirstChild().getNodeValue());
	        			      			database.insert("transword", null, values);
	        			      		}
	       			     	  }//transword for
				        	
				        			// Reached only when every loop finished; without it
				        			// endTransaction discards all inserts.
				        			database.setTransactionSuccessful();
					      	    }finally{
				        			// endTransaction commits or rolls back, then the database is
				        			// closed, so each import opens its own handle from the
				        			// controller.
				        			database.endTransaction();
				        			database.close();
					      	    }
					      	    }
					      	    // Committed only after the transaction block finished; any failure
					      	    // before this line leaves the stored version unchanged, so the
					      	    // next run compares against the old values and imports again.
					      	    // editor stays null when the feed has no properties element.
					      	    if(editor != null)
					      	    	editor.commit();
					            // Shown after both a full import and a skipped one, because it
					            // follows the continueupdate block.
					            mBuilder.setSmallIcon(R.drawable.done)
							    .setContentTitle("Callmate")
							    .setContentText("Update completed.");
					            NotificationCompat.InboxStyle inboxStyle2 = new NotificationCompat.InboxStyle();
								mBuilder.setStyle(inboxStyle2);
								mNotificationManager.notify(0, mBuilder.build());
					        }
				        } catch (UnknownHostException e) {
				        	// Host resolution fails before the progress notice is posted, so the
				        	// user only gets the message passed to MainActivity.showt.
				        	e.printStackTrace();
				        	MainActivity.showt("Callmate update error. Please connect to internet.",context);
						 }catch(Exception e){
					 			// Every other failure, including parse errors and missing
					 			// elements, is only logged; a progress notice already posted keeps
					 			// saying "Updating database...".
					 			e.printStackTrace();
					 		}finally{
					 			// conn is non-null once openConnection returned, so the connection
					 			// is released on every path after that.
					 			if(conn != null)
				 				((HttpURLConnection) conn).disconnect();
					 		}
    				}finally{
					 			// Runs even when an exception escapes the inner block, so the
					 			// update button does not stay disabled.
					 			if(MainActivity.updatebtn!=null)
				 				MainActivity.updatebutton(true);//update db button available
					 			Log.i("emploghjdfs", "start yet3");
					 		}
				        
				        // Cleared only by the thread that won compareAndSet, after the button is
				        // restored; from here a new import may begin.
				        running.set(false);
				        
				        try{
							// Shows the values now in preferences, which are the newly committed
							// ones or, after a failed import, the previous ones; "-" appears when
							// lastupdate was never stored, and any exception here is only logged.
							if(MainActivity.dbvertxt!=null){
								SharedPreferences prefs = context.getSharedPreferences("dbver", MODE_PRIVATE);	
								MainActivity.updatetime("Database version: "+ prefs.getString("update", "")+ " "+prefs.getString("version", ""),prefs.getString("lastupdate", "-"));
							}
							
						}catch(Exception e){
							e.printStackTrace();
						}
			      }
			}
    	}).start();
    }
    
    /**
     * Same download and import as getdbupdate, but with no notifications and no version
     * comparison, so every successful fetch inserts all sections again.
     */
    public static void bgupdate(){
    	new Thread(new Runnable(){
			@Override
			public void run() {
				Log.i("emplog", "bgupdate init");
				// Shares the running flag with getdbupdate, so a background run is dropped while a
				// foreground import is in progress, and the other way round.
				if(running.compareAndSet(false, true)){
    				if(MainActivity.updatebtn!=null)
	    				MainActivity.updatebutton(false);
    				try{
						InputStream in = null;
						boolean continueupdate = true;
						SharedPreferences.Editor editor = null;
				        int response = -1;
				        URL url = null;
				        URLConnection conn = null;
				        try {
							url = new URL(context.getSharedPreferences("dbver", MODE_PRIVATE).getString("url", "http://hkjunkcall.com/dl.asp?rf=HKG.XML&key=YOUR_API_KEY"));
					        conn = url.openConnection();
					        HttpURLConnection httpConn = (HttpURLConnection) conn;
					        response = httpConn.getResponseCode();                 
					        // Unlike getdbupdate, no progress or completion notification is posted
					        // on this path.
					        if (response == HttpURLConnection.HTTP_OK) {
					            in = httpConn.getInputStream();
					            
					            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					            // keep the downloaded XML from pulling in external entities
					            try {
					            	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					            	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					            } catch (ParserConfigurationException e) {
					            	// feature not supported by this parser
					            }
					      	    DocumentBuilder db = dbf.newDocumentBuilder(); 
					      	    Document doc = db.parse(in);
					      	    Element docEle = doc.getDocumentElement();
					      	    
					      	    NodeList catnl = docEle.getElementsByTagName("catmaster2");   
					      	    Element catlist =  (Element)catnl.item(0);
					      	    NodeList catnl2 = catlist.getElementsByTagName("record");
					      	    
					      	    NodeList comcatnl =docEle.getElementsByTagName("CompanyCat2");   
					      	    Element comcatlist =  (Element)comcatnl.item(0);
					      	    NodeList comcatnl2 = comcatlist.getElementsByTagName("record");
					      	    
					      	    NodeList clevelnl =docEle.getElementsByTagName("cLevel2");   
					      	    Element cclist =  (Element)clevelnl.item(0);
					      	    NodeList clevelnl2 = cclist.getElementsByTagName("record");
					      	    
					      	    NodeList mdnl = docEle.getElementsByTagName("md"); 
					      	    Element mdlist = (Element)mdnl.item(0);
					      	    NodeList mdnl2 = mdlist.getElementsByTagName("rc");
					      	    
					      	    NodeList pronl = docEle.getElementsByTagName("properties");
					      	    
					      	    NodeList langlist = docEle.getElementsByTagName("langlist");
					      	    Element llanglist = (Element)langlist.item(0);
					      	    NodeList langlist2 = llanglist.getElementsByTagName("record");
					      	  
					      	    NodeList billist = docEle.getElementsByTagName("bilingual_cn");     
					      	    Element blist =  (Element)billist.item(0);
					      	    NodeList billist2 = blist.getElementsByTagName("record");
					      	    
					      	    NodeList clist = docEle.getElementsByTagName("countrylist");     
					      	    Element coclist =  (Element)clist.item(0);
					      	    NodeList clist2 = coclist.getElementsByTagName("record");
					      	    
					      	    NodeList tranlist = docEle.getElementsByTagName("transword");   
					      	    Element tlist =  (Element)tranlist.item(0);
					      	    NodeList tranlist2 = tlist.getElementsByTagName("record");

					      	  if (pronl != null && pronl.getLength() > 0) {
					      		  for(int i = 0 ; i < pronl.getLength();i++) {
					      			  Element entry = (Element)pronl.item(i);
					      			  Element update = (Element)entry.getElementsByTagName("update").item(0);
					      			  Element time = (Element)entry.getElementsByTagName("time").item(0);
					      			  Element version = (Element)entry.getElementsByTagName("version").item(0);
					      			  Calendar c = Calendar.getInstance();
					    			  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					    			  String strDate = sdf.format(c.getTime());
					      			  // Preferences are overwritten without comparing them to the
					      			  // stored values; with several properties elements only the
					      			  // last editor is committed.
					      			  editor = context.getSharedPreferences("dbver", MODE_PRIVATE).edit();
					      			  editor.putString("update", update.getFirstChild().getNodeValue());
					      			  editor.putString("time", time.getTextContent());
					      			  editor.putString("version", "ver. "+version.getTextContent());
					      			  editor.putString("lastupdate", strDate);
					      		  }
					      	    }
					      	  // Always true here, since nothing in this method changes
					      	  // continueupdate.
					      	  if(continueupdate){
						      	    SQLiteDatabase  database = controller.getWritableDatabase();
						      	    database.beginTransaction();
						      	    try{
		        			      	if (catnl2 != null && catnl2.getLength() > 0) {
		        			      		for(int i = 0 ; i < catnl2.getLength();i++) {
		        			      			Element entry = (Element)catnl2.item(i);
		        			      			Element cname = (Element)entry.getElementsByTagName("name").item(0);
		        			      			Element cdesc = (Element)entry.getElementsByTagName("desc").item(0);
		        			      			ContentValues values = new ContentValues();
		        			      			values.put("catid", entry.getAttribute("id") );
		        			      			values.put("name", cname.getFirstChild().getNodeValue());
		        			      			values.put("desc", cdesc.getTextContent());
		        			      			database.insert("catmaster2", null, values);
		        			      		}
		        			      	}
			      	    
				        			if (comcatnl2 != null && comcatnl2.getLength() > 0) {
				        				for(int i = 0 ; i < comcatnl2.getLength();i++) {
		        			      			Element entry = (Element)comcatnl2.item(i);
		        			      			Element cname = (Element)entry.getElementsByTagName("name").item(0);
		        			      			Element cdesc = (Element)entry.getElementsByTagName("desc").item(0);
		        			      			ContentValues values = new ContentValues();
		        			      			values.put("comcatid", entry.getAttribute("id") );
		        			      			values.put("name", cname.getFirstChild().getNodeValue());
		        			      			values.put("desc", cdesc.getTextContent());
		        			      			database.insert("companycat2", null, values);
		        			      		}
			        			   }//companycat2 for
			      	     
				        			if (clevelnl2 != null && clevelnl2.getLength() > 0) {
	        			      		for(int i = 0 ; i < clevelnl2.getLength();i++) {
	        			      			Element entry = (Element)clevelnl2.item(i);
	        			      			Element cname = (Element)entry.getElementsByTagName("name").item(0);
	        			      			Element cdesc = (Element)entry.getElementsByTagName("desc").item(0);
	        			      			ContentValues values = new ContentValues();
	        			      			values.put("cid", entry.getAttribute("id") );
	        			      			values.put("name", cname.getFirstChild().getNodeValue());
	        			      			values.put("desc", cdesc.getTextContent());
	        			      			database.insert("clevel2", null, values);
	        			      		}
	       			     	  }//cleveL2 for
				        	
				        	if (mdnl2 != null && mdnl2.getLength() > 0) {
	        			      		for(int i = 0 ; i < mdnl2.getLength();i++) {
	        			      			Element entry = (Element)mdnl2.item(i);
	        			      			Element cn = (Element)entry.getElementsByTagName("cn").item(0);
	        			      			Element pn = (Element)entry.getElementsByTagName("pn").item(0);
	        			      			Element cat = (Element)entry.getElementsByTagName("cat").item(0);
	        			      			Element ud = (Element)entry.getElementsByTagName("ud").item(0);
	        			      			Element lvl = (Element)entry.getElementsByTagName("lvl").item(0);
	        			      			Element ccat = (Element)entry.getElementsByTagName("ccat").item(0);
	        			      			Element ds = (Element)entry.getElementsByTagName("ds").item(0);
	        			      			
	        			      			ContentValues values = new ContentValues();
	        			      			values.put("rcid", entry.getAttribute("id") );
	        			      			values.put("cn", cn.getFirstChild().getNodeValue());
	        			      			values.put("pn", pn.getTextContent());
	        			      			values.put("cat", cat.getTextContent());
	        			      			values.put("ud", ud.getTextContent());
	        			      			values.put("lvl", lvl.getTextContent());
	        			      			values.put("ccat", ccat.getTextContent());
	        			      			values.put("ds",ds.getTextContent());
	        			      			database.insert("rclist", null, values);
	        			      		}
	       			     	  }//md2 for
				        	
				        	if (langlist2 != null && langlist2.getLength() > 0) {
	        			      		for(int i = 0 ; i < langlist2.getLength();i++) {
	        			      			Element entry = (Element)langlist2.item(i);
	        			      			Element cname = (Element)entry.getElementsByTagName("name").item(0);
	        			      			ContentValues values = new ContentValues();
	        			      			values.put("lid", entry.getAttribute("id") );
	        			      			values.put("name", cname.getFirstChild().getNodeValue());
	        			      			database.insert("langlist", null, values);
	        			      		}
	       			     	  }//langlist2 for
				        	
				        	if (billist2 != null && billist2.getLength() > 0) {
	        			      		for(int i = 0 ; i < billist2.getLength();i++) {
	        			      			Element entry = (Element)billist2.item(i);
	        			      			Element cname = (Element)entry.getElementsByTagName("name").item(0);
	        			      			ContentValues values = new ContentValues();
	        			      			values.put("bid", entry.getAttribute("id") );
	        			      			values.put("name", cname.getFirstChild().getNodeValue());
	        			      			database.insert("bilingual", null, values);
	        			      		}
	       			     	  }//billlist2 for
				        	
				        	if (clist2 != null && clist2.getLength() > 0) {
	        			      		for(int i = 0 ; i < clist2.getLength();i++) {
	        			      			Element entry = (Element)clist2.item(i);
	        			      			Element cname = (Element)entry.getElementsByTagName("name").item(0);
	        			      			ContentValues values = new ContentValues();
	        			      			values.put("cid", entry.getAttribute("id") );
	        			      			values.put("name",cname.getFirstChild().getNodeValue() );
	        			      			database.insert("countrylist", null, values);
	        			      		}
	       			     	  }//countrylist2 for
				        	
				        	
				        	if (tranlist2 != null && tranlist2.getLength() > 0) {
	        			      		for(int i = 0 ; i < tranlist2.getLength();i++) {
	        			      			Element entry = (Element)tranlist2.item(i);
	        			      			Element cwords = (Element)entry.getElementsByTagName("words").item(0);
	        			      			Element ccat = (Element)entry.getElementsByTagName("ccat").item(0);
	        			      			Element fq = (Element)entry.getElementsByTagName("fq").item(0);
	        			      			
	        			      			ContentValues values = new ContentValues();
	        			      			values.put("words", cwords.getFirstChild().getNodeValue());
	        			      			values.put("ccat", ccat.getFirstChild().getNodeValue());
	        			      			values.put("fq", fq.getFirstChild().getNodeValue());
	        			      			database.insert("transword", null, values);
	        			      		}
	       			     	  }//transword for
				        	
				        			database.setTransactionSuccessful();  
					      	    }finally{
				        			database.endTransaction();
				        			database.close();
					      	    }
					      	    }//if(continueupdate)------------------------------
					      	    // Committed only after the transaction block finished, so a failed
					      	    // import keeps the previous version values.
					      	    if(editor != null)
					      	    	editor.commit();
					        }//if response HTTP OK ---------------------------------
				        } catch (UnknownHostException e) {
				        	e.printStackTrace();
				        	// The same offline message as getdbupdate, likewise shown without any
				        	// notification.
				        	MainActivity.showt("Callmate update error. Please connect to internet.",context);
						 }catch(Exception e){
					 			e.printStackTrace();
					 		}finally{
					 			if(conn != null)
				 				((HttpURLConnection) conn).disconnect();
					 		}
    				}finally{
					 			if(MainActivity.updatebtn!=null)
				 				MainActivity.updatebutton(true);//update db button available
					 			Log.i("emploghjdfs", "start yet3");
					 		}
				        
				        // Released after the button is re-enabled, as in getdbupdate.
				        running.set(false);
				        
				        try{
							if(MainActivity.dbvertxt!=null){
								SharedPreferences prefs = context.getSharedPreferences("dbver", MODE_PRIVATE);	
								MainActivity.updatetime("Database version: "+ prefs.getString("update", "")+ " "+prefs.getString("version", ""),prefs.getString("lastupdate", "-"));
							}
							
						}catch(Exception e){
							e.printStackTrace();
						}
				        // Logged only by the thread that acquired the flag; a dropped call logs
				        // just the init line.
				        Log.i("emplog", "bgupdate done");
			      }
			}
    	}).start();
    }
}
