/*
 * Stores the app's block list and call history in a local SQLite database and exposes one method
 * per read or write. The schema is built in onCreate and rebuilt from scratch in onUpgrade. Lookup
 * tables (catmaster2, companycat2, clevel2) hold names and descriptions that rows of rclist point
 * at through their cat, ccat and lvl columns. getblkdetail and gethis rebuild those links with
 * joins, and hislist gains one row per blocked call through inserthist. Every public method opens
 * the database, does one statement or query, and closes it before returning, so no connection is
 * held between calls.
 */
package com.welnovio.callmate;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class DBController extends SQLiteOpenHelper {

	public DBController(Context applicationcontext) {
		
		// The version passed here is 1. Raising it makes SQLiteOpenHelper call onUpgrade on an
		// existing database, which deletes every stored row.
		super(applicationcontext, "callmate.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// SQLiteOpenHelper runs this only when the database file does not yet exist, on the first
		// getReadableDatabase or getWritableDatabase call.
		Log.i("emplogdb", "create");
		
		String query = "CREATE TABLE catmaster2 ( "
				+ "catid INTEGER PRIMARY KEY, `name` text, desc text)";
		String query2 = "CREATE TABLE companycat2 ( "
				+ "comcatid INTEGER PRIMARY KEY, `name` text, desc text)";
		String query3 = "CREATE TABLE clevel2 ( "
				+ "cid INTEGER PRIMARY KEY, `name` text, desc text)";
		// rcid is a text primary key, so inserting an id already present fails for that row
		// instead of replacing it.
		String query4 = "CREATE TABLE rclist ( "
				+ "rcid text PRIMARY KEY, `cn` text, pn text, cat text, ud text, lvl text, ccat text, ds text)";
		// Incoming-call lookups in getblknum filter rclist by pn, and this index keeps that lookup
		// from scanning the whole table.
		String query44 = "CREATE INDEX rclist_pn_index ON rclist(pn);";
		String query5 = "CREATE TABLE rdlist ( "
				+ "rdid INTEGER PRIMARY KEY, `cn` text, pns text, pne text, ud text, lvl text, ccat text, ds text)";
		// created_at is filled by SQLite at insert time. CURRENT_TIMESTAMP is UTC, so gethis
		// converts it with 'localtime' for display.
		String query6 = "CREATE TABLE hislist ( "
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `pn` text, created_at DATETIME DEFAULT CURRENT_TIMESTAMP)";
		String query7 = "CREATE TABLE langlist ( "
				+ "lid INTEGER PRIMARY KEY, `name` text)";
		String query8 = "CREATE TABLE bilingual ( "
				+ "bid INTEGER PRIMARY KEY, `name` text)";
		String query9 = "CREATE TABLE countrylist ( "
				+ "cid text PRIMARY KEY, `name` text)";
		String query10 = "CREATE TABLE transword ( "
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `words` text, ccat text, fq text)";
		// getpet reads these columns by position through SELECT *, so the column order here must
		// match the indexes 0 to 18 used there.
		String query11 = "CREATE TABLE pet ( "
				+ "petid INTEGER PRIMARY KEY, `petname` text, pettype text, pettype2 text, petstar text, leartskill text, "
				+ "attackcolor1 text, attackcolor2 text, cost text, hp text, attack text, heal text, totalpoint text, "
				+ "skillname text, skilldesc text, skillcooldown text, skillcooldownmax text, captainskill text, captainskilldesc text)";
		
		
		database.execSQL(query);
		database.execSQL(query2);
		database.execSQL(query3);
		database.execSQL(query4);
		// The index must be created after rclist, because it references that table.
		database.execSQL(query44);
		database.execSQL(query5);
		database.execSQL(query6);
		database.execSQL(query7);
		database.execSQL(query8);
		database.execSQL(query9);
		database.execSQL(query10);
		database.execSQL(query11);

	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int version_old,
			int current_version) {

		// Every table is dropped, the same set onCreate builds, so the upgrade loses all
		// downloaded lists and the call history.
		String query = "DROP TABLE IF EXISTS catmaster2";
		String query2 = "DROP TABLE IF EXISTS companycat2";
		String query3 = "DROP TABLE IF EXISTS clevel2";
		String query4 = "DROP TABLE IF EXISTS rclist";
		String query5 = "DROP TABLE IF EXISTS rdlist";
		String query6 = "DROP TABLE IF EXISTS hislist";
		String query7 = "DROP TABLE IF EXISTS langlist";
		String query8 = "DROP TABLE IF EXISTS bilingual";
		String query9 = "DROP TABLE IF EXISTS countrylist";
		String query10 = "DROP TABLE IF EXISTS transword";
		String query11 = "DROP TABLE IF EXISTS pet";

		
		
		database.execSQL(query);
		database.execSQL(query2);
		database.execSQL(query3);
		database.execSQL(query4);
		database.execSQL(query5);
		database.execSQL(query6);
		database.execSQL(query7);
		database.execSQL(query8);
		database.execSQL(query9);
		database.execSQL(query10);
		database.execSQL(query11);

		// Recreating the tables in the same transaction leaves the schema identical to a fresh
		// install.
		onCreate(database);
	}

	/**
	 * Each insert helper opens a writable handle, inserts one row and closes it. Many rows in a
	 * row therefore cost one open and close each.
	 */
	public void insertcatmaster(String catid, String catmastername,
			String catmasterdesc) {
		SQLiteDatabase database = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("catid", catid);
		values.put("name", catmastername);
		values.put("desc", catmasterdesc);

		// SQLiteDatabase.insert reports a failure such as a duplicate catid by returning -1 rather
		// than throwing, and that result is ignored here.
		database.insert("catmaster2", null, values);
		database.close();
	}

	public void insertlang(String lid,String name) {
		SQLiteDatabase database = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("lid", lid);
		values.put("name", name);
		

		database.insert("langlist", null, values);
		database.close();
	}
	
	public void insertbil(String bid,String name) {
		SQLiteDatabase database = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("bid", bid);
		values.put("name", name);
		

		database.insert("bilingual", null, values);
		database.close();
	}
	
	public void insertcountry(String cid,String name) {
		SQLiteDatabase database = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("cid", cid);
		values.put("name", name);
		

		database.insert("countrylist", null, values);
		database.close();
	}
	
	/**
	 * No id is put, so AUTOINCREMENT assigns one and repeated words are stored as separate rows.
	 */
	public void inserttrans(String words,String ccat,String fq) {
		SQLiteDatabase database = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("words", words);
		values.put("ccat", ccat);
		values.put("fq", fq);

		database.insert("transword", null, values);
		database.close();
	}
	
	
	public void insertCompanyCat(String companycatid, String companycatname,
			String companycatdesc) {
		SQLiteDatabase database = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("comcatid", companycatid);
		values.put("name", companycatname);
		values.put("desc", companycatdesc);

		database.insert("companycat2", null, values);
		database.close();
	}

	public void insertclevel(String clevelid, String clevelname,
			String cleveldesc) {
		SQLiteDatabase database = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("cid", clevelid);
		values.put("name", clevelname);
		values.put("desc", cleveldesc);

		database.insert("clevel2", null, values);
		database.close();
	}

	/**
	 * The row goes into rclist, the table consulted for every incoming call, so the pn value must
	 * match the number format the telephony broadcast delivers.
	 */
	public void insertmd(String mdrcid, String mdrccn, String mdrcpn,
			String mdrccat, String mdrcud, String mdrclvl, String mdrcccat,
			String mdrcds) {
		SQLiteDatabase database = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("rcid", mdrcid);
		values.put("cn", mdrccn);
		values.put("pn", mdrcpn);
		values.put("cat", mdrccat);
		values.put("ud", mdrcud);
		values.put("lvl", mdrclvl);
		values.put("ccat", mdrcccat);
		values.put("ds", mdrcds);

		database.insert("rclist", null, values);
		database.close();
	}

	/**
	 * Only the number is stored. The time comes from the column default, and the caller's details
	 * are joined in later from rclist.
	 */
	public void inserthist(String pn) {
		SQLiteDatabase database = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("pn", pn);
		
		database.insert("hislist", null, values);
		database.close();
	}

	/**
	 * Returns the first seven rclist columns of every row under keys that differ from the column
	 * names: rcid under "comcatid", cn under "name", pn under "desc", then cat, ud, lvl and ccat
	 * under "desc2" to "desc5". ds is not read.
	 */
	public ArrayList<HashMap<String, String>> getalltest() {
		ArrayList<HashMap<String, String>> wordList;
		wordList = new ArrayList<HashMap<String, String>>();
		String selectQuery = "SELECT  * FROM rclist";

		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cursor = database.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				HashMap<String, String> map = new HashMap<String, String>();

				map.put("comcatid", cursor.getString(0));
				map.put("name", cursor.getString(1));
				map.put("desc", cursor.getString(2));
				map.put("desc2", cursor.getString(3));
				map.put("desc3", cursor.getString(4));
				map.put("desc4", cursor.getString(5));
				map.put("desc5", cursor.getString(6));

				wordList.add(map);
			} while (cursor.moveToNext());
		}
		cursor.close();
		database.close();

		return wordList;
	}
	
	/**
	 * petid is bound as a parameter. With the primary key, the list holds one map or none when the
	 * id is absent.
	 */
	public ArrayList<HashMap<String, String>> getpet(String petid) {
		ArrayList<HashMap<String, String>> wordList;
		wordList = new ArrayList<HashMap<String, String>>();
		String selectQuery = "SELECT  * FROM pet where petid=?";

		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cursor = database.rawQuery(selectQuery, new String[] { String.valueOf(petid) });

		if (cursor.moveToFirst()) {
			do {
				HashMap<String, String> map = new HashMap<String, String>();

				map.put("petid", cursor.getString(0));
				map.put("petname", cursor.getString(1));
				map.put("pettype", cursor.getString(2));
				map.put("pettype2", cursor.getString(3));
				map.put("petstar", cursor.getString(4));
				map.put("leartskill", cursor.getString(5));
				map.put("attackcolor1", cursor.getString(6));
				map.put("attackcolor2", cursor.getString(7));
				map.put("cost", cursor.getString(8));
				map.put("hp", cursor.getString(9));
				map.put("attack", cursor.getString(10));
				map.put("heal", cursor.getString(11));
				map.put("totalpoint", cursor.getString(12));
				map.put("skillname", cursor.getString(13));
				map.put("skilldesc", cursor.getString(14));
				map.put("skillcooldown", cursor.getString(15));
				map.put("skillcooldownmax", cursor.getString(16));
				map.put("captainskill", cursor.getString(17));
				map.put("captainskilldesc", cursor.getString(18));

				wordList.add(map);
			} while (cursor.moveToNext());
		}
		cursor.close();
		database.close();

		return wordList;
	}

	
	/**
	 * Returns an empty map when the number is not in rclist. The caller treats a non-empty map as
	 * a match.
	 */
	public HashMap<String, String> getblknum(String pn) {
		String selectQuery = "SELECT  cn, pn FROM rclist where pn=?";
		HashMap<String, String> map = new HashMap<String, String>();
		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cursor = database.rawQuery(selectQuery, new String[] { String.valueOf(pn) });
		
		

        // The loop rewrites the same two keys on each row, so if several rows share a pn, the last
        // row returned wins.
        int cnt = cursor.getCount();
        if (cnt > 0)
        {
		if (cursor.moveToFirst()) {
			do {
				map.put("cn",cursor.getString(0));
				map.put("pn", cursor.getString(1));

			} while (cursor.moveToNext());
		}
        }
		cursor.close();
		database.close();

		return map;
	}
	
	
	/**
	 * Returns the row count of rclist as text, for example "1250". COUNT(*) always yields one row,
	 * so reading column 0 after moveToFirst is valid even on an empty table.
	 */
	public String getdbcount() {
         
        String countQuery = "select count(*) from rclist";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor mCount= db.rawQuery(countQuery, null);
        mCount.moveToFirst();
        int count= mCount.getInt(0);
        mCount.close();
        db.close(); 
        return count+"";
    }
	
	public HashMap<String, String> getblkdetail(String pn) {
		// These are inner joins, so a number whose lvl, ccat or cat has no matching lookup row
		// returns nothing and the map stays empty. Several result columns share the names "name"
		// and "desc", which is why they are read by position.
		String selectQuery = "select rclist.cn, rclist.pn, clevel2.name, clevel2.desc, companycat2.name, companycat2.desc, catmaster2.name, catmaster2.desc from rclist, clevel2, companycat2, catmaster2 where rclist.lvl=clevel2.cid AND rclist.ccat=companycat2.comcatid AND rclist.cat=catmaster2.catid AND rclist.pn=?";
		Log.i("emploghjdksa",selectQuery);
		HashMap<String, String> map = new HashMap<String, String>();
		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cursor = database.rawQuery(selectQuery, new String[] { String.valueOf(pn) });
		
		

        int cnt = cursor.getCount();
        if (cnt > 0)
        {
		if (cursor.moveToFirst()) {
			do {
				map.put("cn",cursor.getString(0));
				map.put("pn", cursor.getString(1));
				map.put("clevelname",cursor.getString(2));
				map.put("cleveldesc", cursor.getString(3));
				map.put("companycatname",cursor.getString(4));
				map.put("companycatdesc", cursor.getString(5));
				map.put("catmastername",cursor.getString(6));
				map.put("catmasterdesc", cursor.getString(7));

			} while (cursor.moveToNext());
		}
        }
		cursor.close();
		database.close();

		return map;
	}
	

	public ArrayList<HashMap<String, String>> gethis() {
		ArrayList<HashMap<String, String>> wordList;
		wordList = new ArrayList<HashMap<String, String>>();
		// Each history row is joined to its rclist entry and three lookup tables. Entries whose
		// number has left rclist, or whose links are missing, drop out. Ordering by hislist.id
		// descending puts the most recent block first.
		String selectQuery = "select rclist.cn, rclist.pn, clevel2.name, clevel2.desc, companycat2.name, companycat2.desc, catmaster2.name, catmaster2.desc, datetime(hislist.created_at, 'localtime'), rclist.ud, hislist.id from rclist, clevel2, companycat2, catmaster2, hislist where rclist.lvl=clevel2.cid AND rclist.ccat=companycat2.comcatid AND rclist.cat=catmaster2.catid AND hislist.pn=rclist.pn order by hislist.id desc";
        Log.i("emploghdksa",selectQuery);
		
		SQLiteDatabase database = this.getWritableDatabase();

		Cursor cursor = database.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				HashMap<String, String> map = new HashMap<String, String>();

				map.put("cn", cursor.getString(0));
				map.put("pn",cursor.getString(1));
				map.put("clevelname", cursor.getString(2));
				map.put("cleveldesc", cursor.getString(3));
				map.put("companycatname",cursor.getString(4));
				map.put("companycatdesc", cursor.getString(5));
				map.put("catmastername",cursor.getString(6));
				map.put("catmasterdesc", cursor.getString(7));
				// Column 8 is the localtime form of created_at, and column 10, hislist.id, is
				// selected only for ordering and is not put in the map.
				map.put("createdat",cursor.getString(8));
				map.put("ud", cursor.getString(9));

				wordList.add(map);
			} while (cursor.moveToNext());
		}
		cursor.close();
		database.close();

		return wordList;
	}
		
	

}
