/*
 * Stores SPWWifiConfig objects in SQLite as Java-serialized blobs keyed by a session string.
 * addObject serializes and inserts a row, getObject queries by session and deserializes the first
 * match, and deleteOject removes the rows for a session; each call opens the database and closes
 * it before returning. The static serializeObject and deserializeObject convert between objects
 * and bytes, logging and returning null on failure.
 */
package com.cisco.cpm.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cisco.cpm.spw.SPWWifiConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class SPWDatabaseHandler extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;
 
    // Database Name
    private static final String DATABASE_NAME = "nsa_spw.db";
 
    // Table name
    private static final String TABLE_SPW = "nsa";
 
    // Table column names
    private static final String ID = "id";
    /**
     * The session key lives in a column named "name" and the serialized object in "data"; onCreate
     * runs only for a new database, so changing these names needs a higher DATABASE_VERSION to
     * reach existing installs.
     */
    private static final String SESSION = "name";
    private static final String CONFIG_DATA = "data";
 
    public SPWDatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
 
    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is an INTEGER PRIMARY KEY, which SQLite fills in itself since addObject never
        // supplies it; the session column has no unique constraint.
        String CREATE_SPW_TABLE = "CREATE TABLE " + TABLE_SPW + "(" + ID + " INTEGER PRIMARY KEY," + SESSION + " TEXT," + CONFIG_DATA + 
        	" BLOB)";
        db.execSQL(CREATE_SPW_TABLE);
    }
 
    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SPW);
        // Create tables again
        onCreate(db);
    }
 
    // Adding new object
    public void addObject(SPWWifiConfig o) {
        SQLiteDatabase db = this.getWritableDatabase();
 
        // insert adds a new row even when the session is already stored, so one session can have
        // several rows; if serialization failed the blob is stored as NULL.
        ContentValues values = new ContentValues();
        values.put(SESSION, o.getSession());
        values.put(CONFIG_DATA, serializeObject(o));
 
        // Inserting Row
        db.insert(TABLE_SPW, null, values);
        db.close(); // Closing database connection
    }

    // Retrieving object
    public SPWWifiConfig getObject(String sessionid) {
        SPWWifiConfig o = null;
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_SPW, new String[] { SESSION, CONFIG_DATA }, SESSION + "=?",
                new String[] { sessionid }, null, null, null, null);
        if (cursor != null) {
            // Columns come back in projection order, so index 0 is the session and 1 the blob;
            // only the first matching row is read, and o stays null when none match.
            cursor.moveToFirst();
            System.out.println("count in DB :"+cursor.getCount());
            if (cursor.getCount() > 0) {
                System.out.println("found session in DB :" + cursor.getString(0));
                o = (SPWWifiConfig) deserializeObject(cursor.getBlob(1));
            }
            cursor.close();
        }
        db.close();                         // Closing database connection
        return o;
    }
 
    // Deleting single object
    public void deleteOject(SPWWifiConfig o) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_SPW, SESSION + " = ?", new String[] { o.getSession() });
        db.close();                             // Closing database connection
    }

    public static byte[] serializeObject(Object o)
    {
       ByteArrayOutputStream bos = new ByteArrayOutputStream();
       try
       {
          // writeObject throws NotSerializableException, an IOException, if o or any object it
          // reaches is not Serializable, so the method then returns null.
          ObjectOutput out = new ObjectOutputStream(bos);
          out.writeObject(o);
          out.close();

          // Get the bytes of the serialized object
          byte[] buf = bos.toByteArray();

          return buf;
       }
       catch(IOException ioe)
       {
          Log.e("serializeObject", "error", ioe);

          return null;
       }
    }

    public static Object deserializeObject(byte[] b)
    {
       try
       {
          // The bytes must be read back with a compatible SPWWifiConfig class; a missing class or
          // a changed serialVersionUID surfaces as the exceptions caught below, giving null.
          ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b));
          Object object = in.readObject();
          in.close();

          return object;
       }
       catch(ClassNotFoundException cnfe)
       {
          Log.e("deserializeObject", "class not found error", cnfe);

          return null;
       }
       catch(IOException ioe)
       {
          Log.e("deserializeObject", "io error", ioe);

          return null;
       }
    }

}
