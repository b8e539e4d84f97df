/*
 * Stores voice messages in one SQLite table and serves them to other components through query,
 * insert, update and delete. Each call matches its URI against a static UriMatcher to choose
 * between the whole table, one row by id and a live-folder view. The nested DatabaseHelper creates
 * the table from HootMessage.Properties column names and opens the database lazily on first use.
 * insert fills every missing column with a default before writing. Every write calls notifyChange,
 * and query registers its cursor for change notifications, so open lists refresh after changes.
 */
package com.jalvito.hoot.model;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.LiveFolders;
import android.text.TextUtils;

import com.jalvito.hoot.Hoot;
import com.jalvito.hoot.logger.Logger;

import java.util.HashMap;

/**
 * Content provider over the single Messages table in hoot.db. It serves authority
 * com.jalvito.hoot.Hoot with the paths messages, messages/# and live_folders/messages.
 */
public class HootMessageProvider extends ContentProvider {
	
	private static final String TAG = "HootMessageProvider";
    
    private static final String messagesTableName = HootMessage.Properties.TABLE_NAME;
    
    /**
     * This class helps open, create, and upgrade the database file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * The file name and schema version come from the DATABASE_NAME and DATABASE_VERSION
         * constants near the end of the class.
         */
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            
        	// _id is INTEGER PRIMARY KEY, so it aliases SQLite's rowid and equals the id insert
        	// returns; BOOLEAN columns get numeric affinity and hold 0 or 1. Column order here
        	// differs from PROJECTION, which only matters for queries with a null projection.
        	String createStr = "CREATE TABLE " + messagesTableName + " ("
            + HootMessage.Properties._ID + " INTEGER PRIMARY KEY,"
            + HootMessage.Properties.audioUrl + " TEXT,"
            + HootMessage.Properties.parent + " INTEGER,"
            + HootMessage.Properties.length + " INTEGER," 
            + HootMessage.Properties.senderNumber + " TEXT,"
            + HootMessage.Properties.senderName + " TEXT,"
            + HootMessage.Properties.timeSent + " INTEGER,"
            + HootMessage.Properties.isNew + " BOOLEAN,"
            + HootMessage.Properties.isRead + " BOOLEAN,"
            + HootMessage.Properties.archived + " BOOLEAN,"
            + HootMessage.Properties.isOwn + " BOOLEAN,"
            + HootMessage.Properties.recipients + " TEXT"
            + ");";
            
            Logger.Info(createStr);
			db.execSQL(createStr);
			
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version bump drops the whole table and recreates it empty, so raising
            // DATABASE_VERSION erases every stored message.
            Logger.Warn("HootMessageProvider: Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + messagesTableName + "");
            onCreate(db);
        }
    }

    private DatabaseHelper mOpenHelper;
    
    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is created or opened on the first
        // getReadableDatabase or getWritableDatabase call.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(messagesTableName);
        
        switch (sUriMatcher.match(uri)) {
        case MESSAGES:
            // With a projection map set, SQLiteQueryBuilder accepts only column names that are
            // keys of the map and throws IllegalArgumentException for any other; a null projection
            // selects every mapped column.
            qb.setProjectionMap(sHootsProjectionMap);
            break;

        case MESSAGE_ID:
            qb.setProjectionMap(sHootsProjectionMap);
            // The messages/# pattern only matches a numeric segment, so segment 1 is the row id;
            // for messages/42 the query gets _id=42, joined by AND with any caller selection.
            qb.appendWhere(HootMessage.Properties._ID + "=" + uri.getPathSegments().get(1));
            break;
            
        case LIVE_FOLDER_MESSAGES:
            // Live folders see only _id and the sender number, renamed to the LiveFolders column
            // names.
            qb.setProjectionMap(sLiveFolderProjectionMap);
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // If no sort order is specified use the default
        String orderBy;
        if (TextUtils.isEmpty(sortOrder)) {
            // Newest messages first when the caller gives no order.
            orderBy = "timeSent desc";
        } else {
            orderBy = sortOrder;
        }

        // Get the database and run the query
        try {
	        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
	        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
	
	        // Tell the cursor what uri to watch, so it knows when its source data changes
	        c.setNotificationUri(getContext().getContentResolver(), uri);
	        return c;
        } finally {
        }
    }

    @Override
    public String getType(Uri uri) {
        // Both list URIs, including the live-folder one, report "messages", and a single-row URI
        // reports "message"; any other URI throws.
        switch (sUriMatcher.match(uri)) {
        case MESSAGES:
            return "messages";

        case MESSAGE_ID:
            return "message";

        case LIVE_FOLDER_MESSAGES:
            return "messages";

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Validate the requested uri
        if (sUriMatcher.match(uri) != MESSAGES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        ContentValues values;
        if (initialValues != null) {
            // Works on a copy, so the defaults below do not change the caller's ContentValues.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        // One timestamp is taken before the checks and is used only when timeSent is absent.
        Long now = Long.valueOf(System.currentTimeMillis());

        // Make sure that the fields are all set
        
        if (values.containsKey(HootMessage.Properties.timeSent) == false) {            
            values.put(HootMessage.Properties.timeSent, now);
        }

        if (values.containsKey(HootMessage.Properties.isNew) == false) {
            values.put(HootMessage.Properties.isNew, true);
        }

        if (values.containsKey(HootMessage.Properties.audioUrl) == false) {
            values.put(HootMessage.Properties.audioUrl, "");
        }

        if (values.containsKey(HootMessage.Properties.isOwn) == false) {
            values.put(HootMessage.Properties.isOwn, false);
        }
        
        if (values.containsKey(HootMessage.Properties.isRead) == false) {
            values.put(HootMessage.Properties.isRead, false);
        }
        
        if (values.containsKey(HootMessage.Properties.parent) == false) {
            // A message saved without a parent stores 0 in parentId.
            values.put(HootMessage.Properties.parent, 0);
        }
        
        if (values.containsKey(HootMessage.Properties.senderNumber) == false) {
            values.put(HootMessage.Properties.senderNumber, "");
        }
        
        if (values.containsKey(HootMessage.Properties.senderName) == false) {
            values.put(HootMessage.Properties.senderName, "");
        }
        
       if (values.containsKey(HootMessage.Properties.length) == false) {
            values.put(HootMessage.Properties.length, 0);
        }
       
       if (values.containsKey(HootMessage.Properties.recipients) == false) {
           values.put(HootMessage.Properties.recipients, "");
       }
       
       if (values.containsKey(HootMessage.Properties.archived) == false) {
           values.put(HootMessage.Properties.archived, false);
       }
       
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        try {
	        // After the defaults values is never empty, so the second argument, which names a
	        // column to set NULL when a row would otherwise be empty, has no effect here.
	        long rowId = db.insert(messagesTableName, "messages", values);
	        // SQLiteDatabase.insert returns -1 on failure; that and any non-positive id fall
	        // through to the SQLException below.
	        if (rowId > 0) {
	            // The returned URI is built from Hoot.Hoots.CONTENT_URI plus the new row id, and
	            // only that row URI is notified.
	            Uri hootsUri = ContentUris.withAppendedId(Hoot.Hoots.CONTENT_URI, rowId);
	            getContext().getContentResolver().notifyChange(hootsUri, null);
	            return hootsUri;
	        }
        } finally {
		}
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        try {
        
	        int count;
	        switch (sUriMatcher.match(uri)) {
	        case MESSAGES:
	            // A null where deletes every row in the table.
	            count = db.delete(messagesTableName, where, whereArgs);
	            break;
	
	        case MESSAGE_ID:
	            String messageId = uri.getPathSegments().get(1);
	            // Example: messages/7 with where "isRead=1" becomes "_id=7 AND (isRead=1)"; the id
	            // is written into the SQL text, so whereArgs bind only to placeholders in the
	            // caller's where.
	            count = db.delete(messagesTableName, HootMessage.Properties._ID + "=" + messageId
	                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	            break;
	
	        default:
	            throw new IllegalArgumentException("Unknown URI " + uri);
	        }
	        
	        // Observers are notified even when count is 0.
	        Logger.Info("Deleted " + count + " messages");
	
	        getContext().getContentResolver().notifyChange(uri, null);
	        return count;
        } finally {
		}
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        try {
	
	        int count;
	        switch (sUriMatcher.match(uri)) {
	        case MESSAGES:
	            // SQLiteDatabase.update throws IllegalArgumentException for null or empty values,
	            // so callers must pass at least one column.
	            count = db.update(messagesTableName, values, where, whereArgs);
	            break;
	
	        case MESSAGE_ID:
	            String messageId = uri.getPathSegments().get(1);
	            // Same id-plus-where combination as in delete, for example messages/7 updates only
	            // row 7 and also any extra condition the caller gives.
	            count = db.update(messagesTableName, values, HootMessage.Properties._ID + "=" + messageId
	                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	            break;
	
	        default:
	            throw new IllegalArgumentException("Unknown URI " + uri);
	        }
	        
	        getContext().getContentResolver().notifyChange(uri, null);
	        return count;
        } finally {
		}
    }

    private static final String DATABASE_NAME = "hoot.db";
    /**
     * Changing this number runs onUpgrade, which drops and recreates the table.
     */
    private static final int DATABASE_VERSION = 8;

    /**
     * Codes returned by sUriMatcher; any URI that matches none of them yields UriMatcher.NO_MATCH
     * and reaches the default branches, which throw.
     */
    private static final int MESSAGES = 1;
    private static final int MESSAGE_ID = 2;
    private static final UriMatcher sUriMatcher;

    private static HashMap<String, String> sLiveFolderProjectionMap;
    
    /**
     * A projection map used to select columns from the database
     */
    private static HashMap<String, String> sHootsProjectionMap;

    private static final int LIVE_FOLDER_MESSAGES = 3;


    /**
     * A cursor queried with this array has its columns in exactly this order, so the index
     * comments stay valid only while the order is kept.
     */
    public static final String[] PROJECTION = { HootMessage.Properties._ID, // 0
    		HootMessage.Properties.audioUrl, // 1
    		HootMessage.Properties.parent, //2
        	HootMessage.Properties.senderNumber, // 3
        	HootMessage.Properties.senderName, // 4
        	HootMessage.Properties.length, // 5
        	HootMessage.Properties.timeSent, // 6
    		HootMessage.Properties.isNew, //7
    		HootMessage.Properties.isRead, //8
        	HootMessage.Properties.isOwn, //9
        	HootMessage.Properties.recipients, //10
        	HootMessage.Properties.archived, //11
    };

    static {
        // Runs once, when the class loads, before any provider call; all three patterns share one
        // authority, and # matches a single numeric path segment.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.jalvito.hoot.Hoot", "messages", MESSAGES);
        sUriMatcher.addURI("com.jalvito.hoot.Hoot", "messages/#", MESSAGE_ID);
        sUriMatcher.addURI("com.jalvito.hoot.Hoot", "live_folders/messages", LIVE_FOLDER_MESSAGES);

        sHootsProjectionMap = new HashMap<String, String>();
        // Maps every column to itself; a column left out of this map cannot be requested through
        // the messages URIs.
        sHootsProjectionMap.put(HootMessage.Properties._ID, HootMessage.Properties._ID);
        sHootsProjectionMap.put(HootMessage.Properties.audioUrl, HootMessage.Properties.audioUrl);
        sHootsProjectionMap.put(HootMessage.Properties.isNew, HootMessage.Properties.isNew);
        sHootsProjectionMap.put(HootMessage.Properties.isRead, HootMessage.Properties.isRead);
        sHootsProjectionMap.put(HootMessage.Properties.isOwn, HootMessage.Properties.isOwn);
        sHootsProjectionMap.put(HootMessage.Properties.parent, HootMessage.Properties.parent);
        sHootsProjectionMap.put(HootMessage.Properties.timeSent, HootMessage.Properties.timeSent);
        sHootsProjectionMap.put(HootMessage.Properties.senderNumber, HootMessage.Properties.senderNumber);
        sHootsProjectionMap.put(HootMessage.Properties.recipients, HootMessage.Properties.recipients);
        sHootsProjectionMap.put(HootMessage.Properties.senderName, HootMessage.Properties.senderName);
        sHootsProjectionMap.put(HootMessage.Properties.archived, HootMessage.Properties.archived);
        sHootsProjectionMap.put(HootMessage.Properties.length, HootMessage.Properties.length);

        sLiveFolderProjectionMap = new HashMap<String, String>();
        // The AS aliases make the live-folder cursor expose _id and sender under the column names
        // LiveFolders expects.
        sLiveFolderProjectionMap.put(LiveFolders._ID, HootMessage.Properties._ID + " AS " + LiveFolders._ID);
        sLiveFolderProjectionMap.put(LiveFolders.NAME, HootMessage.Properties.senderNumber + " AS " + LiveFolders.NAME);
    }
    
}
