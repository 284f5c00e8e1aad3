/*
 * Shows the status screen: database version, last update time, the size of the block list and the
 * history of blocked calls. On start it sends the "com.welnovio.init" broadcast, which MyReceiver
 * answers by starting MyService and scheduling the daily update. The update button sends
 * "com.welnovio.updatedb" the same way. Views and the DBController are kept in static fields so
 * that the static methods updatetime, updatebutton and showt can refresh the screen from other
 * components. Those methods post their work to the main looper, so they may be called from any
 * thread, but only after onCreate has assigned the fields.
 */
package com.welnovio.callmate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends Activity {
	
	/**
	 * Assigned in onCreate. Calling the static update methods before that point dereferences null
	 * inside the posted Runnable.
	 */
	public static Button updatebtn;
	public static TextView lastupdatetxt;
	public static TextView dbvertxt;
	public static TextView dbcounttxt;
	public static ProgressBar progressBar1;
	public static DBController controller; 
	/**
	 * Loaded once in onCreate. New blocks do not appear until the activity is created again.
	 */
	ArrayList<HashMap<String, String>> hisarray=new ArrayList<HashMap<String,String>>();
	MyReceiver mReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);		
		IntentFilter filter = new IntentFilter();
		
		
		filter.addAction("com.welnovio.init");
		filter.addAction("com.welnovio.updatedb");
		filter.addAction(Intent.ACTION_BOOT_COMPLETED);
		filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		
		

		// Broadcasting on every creation means each opening of the screen restarts MyService with
		// "init" and reschedules the noon alarm.
		Intent bcast = new Intent();
		bcast.setAction("com.welnovio.init");
		sendBroadcast(bcast);
		
		TextView hkj=findViewById(R.id.hkjtxt);
		hkj.setText(Html.fromHtml("Database source:  <a href=\"http://hkjunkcall.com\">http://hkjunkcall.com</a>"));
		hkj.setMovementMethod(LinkMovementMethod.getInstance()); 
		
		// The "dbver" preferences are read here only. The keys "update", "version" and
		// "lastupdate" fall back to " - " or an empty string until another component writes them.
		SharedPreferences prefs = getSharedPreferences(
				"dbver", Context.MODE_PRIVATE);
		
		
		dbvertxt=findViewById(R.id.infovertxt);
		dbvertxt.setText("Database version: "+prefs.getString("update", " - ")+" "+prefs.getString("version", ""));
		
		
		lastupdatetxt=findViewById(R.id.lastupdatetxt);
		lastupdatetxt.setText("Last update: "+prefs.getString("lastupdate", " - "));
		
		controller= new DBController(this);
		
		dbcounttxt=findViewById(R.id.dbcounttxt);
		// This is the first database access, so on a fresh install it triggers
		// DBController.onCreate and the count shown is 0.
		dbcounttxt.setText( controller.getdbcount()+" junk call will be blocked.");
		
		
		updatebtn=findViewById(R.id.updatebtn);
		updatebtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent bcast = new Intent();
				bcast.setAction("com.welnovio.updatedb");
				sendBroadcast(bcast);				
			}
		});

		progressBar1=findViewById(R.id.progressBar1);
		
		
		
		// If the history query throws, hisarray keeps its empty list and the screen shows no
		// history instead of failing.
		try {
			hisarray= controller.gethis();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		

		 
		   ListView hislist = findViewById(R.id.historylist);
		   hisadapter hisadapter = new hisadapter();
		   hislist.setAdapter(hisadapter);
		
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();


	}
	

	
	/**
	 * Feeds hisarray to the history ListView. Each row is built from one map produced by
	 * DBController.gethis.
	 */
	public class hisadapter extends BaseAdapter {
		private LayoutInflater mInflater;
		

		@Override
		public int getCount() {
			return hisarray.size();
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			  HashMap<String, String> temphis = new HashMap<String, String>();
			  

			   // If position is out of range, the empty map is kept and every field below shows
			   // the text "null".
			   try{
			    temphis=hisarray.get(position);
			   }catch (Exception e) {
			    Log.i("emplog json error",e.toString());
				}
			   
			   	ViewHolder holder;
				

				// A new row view is inflated only when the list has none to recycle. The holder
				// stored as the tag saves the ten findViewById calls on reuse.
				if (convertView == null) {
					convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.listitem, null);
					
					holder = new ViewHolder();
					holder.pn = convertView
							.findViewById(R.id.pn);
					holder.cn = convertView
							.findViewById(R.id.cn);
					holder.catmasterdesc = convertView
							.findViewById(R.id.catmasterdesc);
					holder.catmastername = convertView
							.findViewById(R.id.catmastername);
					holder.cleveldesc = convertView
							.findViewById(R.id.cleveldesc);
					holder.clevelname = convertView
							.findViewById(R.id.clevelname);
					holder.companycatdesc = convertView
							.findViewById(R.id.companycatdesc);
					holder.companycatname = convertView
							.findViewById(R.id.companycatname);
					holder.createdat = convertView
							.findViewById(R.id.createdat);
					holder.ud = convertView
							.findViewById(R.id.ud);

					    	
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
					
				}
				// String concatenation turns a missing key into "null", for example "Type: null"
				// when catmastername is absent.
				holder.pn.setText("("+temphis.get("pn")+")");
				holder.cn.setText(temphis.get("cn") );

				holder.catmasterdesc.setText(temphis.get("catmasterdesc"));
				holder.catmastername.setText("Type: "+temphis.get("catmastername"));
				holder.cleveldesc.setText(", "+temphis.get("cleveldesc"));
				holder.clevelname.setText(temphis.get("clevelname"));
				holder.companycatdesc.setText(temphis.get("companycatdesc"));
				holder.companycatname.setText(" - "+temphis.get("companycatname"));
				holder.createdat.setText("Blocked at: "+temphis.get("createdat"));
				holder.ud.setText("Spam since: "+temphis.get("ud"));
				
				
				return convertView;
		}

		
		
	}
	
	
	
	/**
	 * versiontext replaces the whole version label, so the caller must include any "Database
	 * version: " prefix itself. The count is requeried on the main thread, and an error there
	 * leaves the old count shown.
	 */
	public static void updatetime(final String versiontext,final String lastupdate) {
	
		Handler UIHandler = new Handler(Looper.getMainLooper());
		Runnable myRunnable = new Runnable() {
		    @Override
		    public void run() {
		    	dbvertxt.setText(versiontext);
				lastupdatetxt.setText("Last update: "+lastupdate);
				try {
					dbcounttxt.setText( controller.getdbcount()+" junk call will be blocked.");
				} catch (Exception e) {
					e.printStackTrace();
				}
		    }
		};
		UIHandler.post(myRunnable);
	}
	
	/**
	 * Passing false shows "Updating..." with the progress bar, and true restores "Update now" and
	 * hides the bar.
	 */
	public static void updatebutton(final boolean enabled) {
		
		Handler UIHandler = new Handler(Looper.getMainLooper());
		Runnable myRunnable = new Runnable() {
		    @Override
		    public void run() {
		    	updatebtn.setEnabled(enabled);
		    	if(enabled){
		    		updatebtn.setText("Update now");
		    		progressBar1.setVisibility(View.GONE);
					
				}else{
					updatebtn.setText("Updating...");
					progressBar1.setVisibility(View.VISIBLE);
				}

		    }
		};
		UIHandler.post(myRunnable);
	}
	
	/**
	 * Lets code outside the UI thread show a toast, because the Toast is created inside the
	 * Runnable on the main looper.
	 */
	public static void showt(final String msg,final Context c) {
		
		Handler UIHandler = new Handler(Looper.getMainLooper());
		Runnable myRunnable = new Runnable() {
		    @Override
		    public void run() {
		    	Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
		    }
		};
		UIHandler.post(myRunnable);
	}
		
	
}
