package com.ralvevia.dmngremote.model.objects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

/**
 * SQLite store of saved DMNG entries. Most methods open and close the database around each call.
 */
public class DmngDataBaseHelper extends SQLiteOpenHelper {


    private Context myContext;

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 22;

    // Database Name
    private static final String DATABASE_NAME = "DmngDB";

    // Dmngs table name
    private static final String TABLE_DMNG = "DMNG_Database";

    // DB Table Columns names
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_SSID = "SSID";
    private static final String KEY_PASSWORD = "Password";
    private static final String KEY_IP_ADDRESS = "IP_address";

    /**
     * This order fixes the cursor indices 0–4 used in getDmng and getDmngByName.
     */
    private static final String[] COLUMNS = {KEY_ID, KEY_NAME, KEY_SSID, KEY_PASSWORD, KEY_IP_ADDRESS};

    public DmngDataBaseHelper(Context context) {
        // the database file is named after the table
        super(context, TABLE_DMNG, null, DATABASE_VERSION);
        this.myContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This column order also fixes the indices read from the SELECT * in getAllDMNG.
        // AUTOINCREMENT means deleted ids are not handed out again.
        String CREATE_DMNG_TABLE = "CREATE TABLE " + TABLE_DMNG + " ( " +
                KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                KEY_NAME + " TEXT, " +
                KEY_SSID + " TEXT, " +
                KEY_PASSWORD + " TEXT, " +
                KEY_IP_ADDRESS + " TEXT)";

        db.execSQL(CREATE_DMNG_TABLE);

    }

    /**
     * Any change of DATABASE_VERSION runs this, and every saved DMNG is dropped with no row
     * migration.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        //DROP table if exists
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DMNG);

        // Create Tables again
        onCreate(db);
    }

    public void addDMNG(DMNG dmng){
        Log.d("addDmng", dmng.toString());
        // Get reference to our database.
        SQLiteDatabase db = this.getWritableDatabase();

        // Create ContentValues
        ContentValues values = new ContentValues();
        // The id is left out and assigned by the database, so the passed DMNG keeps its own id.
        values.put(KEY_NAME, dmng.getName());
        values.put(KEY_IP_ADDRESS, dmng.getIpAddress());
        values.put(KEY_SSID, dmng.getSsid());
        values.put(KEY_PASSWORD, dmng.getPassword());

        // Insert into database
        db.insert(TABLE_DMNG, //table
                null, //nullColumnHack
                values); //key/value -> keys = column names / values = column values

        // Close
        db.close();
    }
    /**
     * Precondition: a row with this id exists. The values come from the first row of the result.
     */
    public DMNG getDmng(int id) {

        // Get reference to our database.
        SQLiteDatabase db = this.getReadableDatabase();

        //build query
        Cursor cursor = db.query(TABLE_DMNG,//table
                COLUMNS, //Columns to return
                " id = ?", //columns for the WHERE statement
                new String[]{String.valueOf(id)}, //values for the WHERE statement
                null, //grouping
                null, //filtering by row groups
                null, //the sort order
                null); //the limit clause

        if (cursor != null)
            cursor.moveToFirst();

        // Build dmmg objects
        DMNG dmng = new DMNG();
        dmng.setId(Integer.parseInt(cursor.getString(0)));
        dmng.setName(cursor.getString(1));
        dmng.setSsid(cursor.getString(2));
        dmng.setPassword(cursor.getString(3));
        dmng.setIpAddress(cursor.getString(4));

        Log.d("getDmng(" + id + ")", dmng.toString());

        cursor.close();
        db.close();

        return dmng;
    }

    /**
     * The schema does not make name unique, so when several rows match, the first returned row is
     * used. Expects at least one match.
     */
    public DMNG getDmngByName(String name){

        // Get a reference of the database.
        SQLiteDatabase db = this.getReadableDatabase();

        //build queey
        Cursor cursor = db.query(TABLE_DMNG, //table
                COLUMNS, //column
                " name = ?", //selections
                new String[]{String.valueOf(name)},  //selections arguments
                null, // grouping
                null, //filtering by row groups
                null, //sort order
                null); //limit clause

        if (cursor != null)
            cursor.moveToFirst();

        // Build DMNG object
        DMNG dmng = new DMNG();
        dmng.setId(Integer.parseInt(cursor.getString(0)));
        dmng.setName(cursor.getString(1));
        dmng.setSsid(cursor.getString(2));
        dmng.setPassword(cursor.getString(3));
        dmng.setIpAddress(cursor.getString(4));

        Log.d("getDmng(" + name + ")", dmng.toString());

        cursor.close();
        db.close();

        return dmng;
    }

    /**
     * Rows are sorted by name, and an empty table gives an empty list.
     */
    public List<DMNG> getAllDMNG(){
        List<DMNG> dmngs = new LinkedList<>();

        // Build the query
        String query = "SELECT  * FROM " + TABLE_DMNG + " ORDER BY "+ KEY_NAME;

        // Get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        //Go over each row, build dmng and add it to list
        if (cursor.moveToFirst()) {
            do {
                DMNG dmng = new DMNG();
                dmng.setId(Integer.parseInt(cursor.getString(0)));
                dmng.setName(cursor.getString(1));
                dmng.setSsid(cursor.getString(2));
                dmng.setPassword(cursor.getString(3));
                dmng.setIpAddress(cursor.getString(4));

                // Add dmng to list
                dmngs.add(dmng);
            } while (cursor.moveToNext());
        }

        Log.d("getAllDmngs()", dmngs.toString());

        cursor.close();
        db.close();

        return dmngs;
    }

    /**
     * Matches by id, so the DMNG must carry the id from a read. Returns the number of rows
     * changed, or 0 when none matches.
     */
    public int updateDMNG(DMNG dmng){

        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, dmng.getName());
        values.put(KEY_IP_ADDRESS, dmng.getIpAddress());
        values.put(KEY_SSID, dmng.getSsid());
        values.put(KEY_PASSWORD, dmng.getPassword());

        // 3. updating row
        int i = db.update(TABLE_DMNG, //table
                values, // column/value
                KEY_ID+" = ?", // selections
                new String[] { String.valueOf(dmng.getId()) }); //selection args

        // 4. close
        db.close();
        Log.i("dmng updated" , dmng.toString());
        return i;

    }

    /**
     * Deletes by id only, and the other fields are ignored.
     */
    public void deleteDMNG(DMNG dmng){

        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. delete
        db.delete(TABLE_DMNG,
                KEY_ID+" = ?",
                new String[] { String.valueOf(dmng.getId()) });

        // 3. close
        db.close();

        Log.d("deleteDmng", dmng.toString());
    }

    /**
     * Drops the table without recreating it. onCreate and onUpgrade run only on database creation
     * or a version change.
     */
    public void deleteTable() {

        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. delete
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DMNG);
    }

    /**
     * True when at least one row exists. After deleteTable the query throws, because the table is
     * gone.
     */
    public boolean checkIfExist() {
        // Get a reference of the database.
        SQLiteDatabase db = this.getWritableDatabase();

        String query = "SELECT  * FROM " + TABLE_DMNG + " ORDER BY "+ KEY_ID;
        Cursor cursor = db.rawQuery(query, null);

        //if it exists move to first row
        try {
            if (cursor.moveToFirst()) {
                return true;
            } else {
                return false;
            }
        } finally {
            cursor.close();
        }
    }
}
