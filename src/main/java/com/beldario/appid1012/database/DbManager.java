/*
 * Wraps one SQLite database file and one table in it, and each subclass names that table and its
 * create statement. The constructor opens the file for writing at once and keeps the handle in db,
 * which the query, insert, update, delete and transaction methods then use. closeDatabase clears
 * the handle and initDatabase reopens it. Several subclasses share user_db.sqlite, but the helper
 * fires onCreate only when a file is first created. Tables of later subclasses are therefore made
 * through isTableExists or createTableIfNotExists, which call onCreate again. select returns rows
 * as string maps keyed by row position.
 */
package com.beldario.appid1012.database;

import android.app.Activity;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class DbManager extends SQLiteOpenHelper {

    String LOG_TAG = "DbManager";

    /**
     * Open handle shared by the methods below. It is null only after closeDatabase, until
     * initDatabase reopens it.
     */
    SQLiteDatabase db = null;
    Context context;
    String dbName = "";
    /**
     * Schema version used by the two-argument constructor. The user_db.sqlite classes pass
     * Settings.USER_DB_VERSION instead.
     */
    static final int MY_DB_VER = 1;
    /**
     * Lock pair; insert() holds the read side around its database call.
     */
    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final Lock readLock = readWriteLock.readLock();
    private final Lock writeLock = readWriteLock.writeLock();

    public DbManager(Context context, String dbName) {
        this(context, dbName, MY_DB_VER);
    }

    /**
     * getWritableDatabase can run onCreate or onUpgrade before this constructor returns, and a
     * subclass override of onUpgrade runs at that point too. dbName must be assigned before that
     * call because onCreate and onUpgrade test it.
     */
    public DbManager(Context context, String dbName, int dbVersion) {
        super(context, dbName, null, dbVersion);
        this.dbName = dbName;

        Log.d(LOG_TAG, "constructor called");
        this.context = context;

        db = this.getWritableDatabase();
    }

    /**
     * Runs the subclass create statement only for user_db.sqlite. For any other file name it does
     * nothing, so tables in other files are never created here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        if (dbName.equals("user_db.sqlite")) {
            db.execSQL(this.getCreateTable());
        }
    }

    /**
     * For user_db.sqlite, only an upgrade from version 4 changes the schema, by adding app_id to
     * markers. For example, 4 to 5 alters the table, while 3 to 5 or 5 to 6 only logs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.d(LOG_TAG, "onUpgrade() called. Old version = "+oldVersion+", new version = "+newVersion);

        if (dbName.equals("user_db.sqlite")) {
            if (oldVersion == 4) {
                Log.d(LOG_TAG, "Alter table call");
                db.execSQL("ALTER TABLE markers ADD COLUMN app_id TEXT");
            }
        }
    }
	
	public abstract String getTableName();
	public abstract String getCreateTable();
	
	public int getVersion() {
		return db.getVersion();
	}
	
	/**
	 * Looks up the table name in sqlite_master and, if it is absent, runs onCreate and looks
	 * again. True means the table existed or was just made, and the result is false when db is
	 * null.
	 */
	public boolean isTableExists() {
		boolean tableExists = false;
		
		if (db != null) {
			
			Cursor c = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + this.getTableName() + "'", null);
			
		    if (c != null ) {
		        if (c.getCount() > 0) {
		            c.close();
		            return true;
		        }
		        c.close();
		    }
		    // The table is missing, so create it
		    onCreate(db);
		    // onCreate only builds tables in user_db.sqlite, so for any other file this check
		    // stays false.
		    tableExists = isTableExistsWithoutCreating(db);
		}
		
		return tableExists;
	}
	
	public boolean isTableExistsWithoutCreating() {
		return isTableExistsWithoutCreating(db);
	}
	
	/**
	 * Same sqlite_master lookup as isTableExists, but it never creates the table. It returns false
	 * for a null handle, a null cursor or no matching row.
	 */
	private boolean isTableExistsWithoutCreating(SQLiteDatabase database) {
		boolean tableExists = false;
		
		if (database != null) {
			
			Cursor c = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + this.getTableName() + "'", null);
			
		    if (c != null ) {
		        if (c.getCount() > 0) {
		        	tableExists = true;
		            c.close();
		        } else {
		        	c.close();
		        }
		    }
		}
		
		return tableExists;
	}
	
	/**
	 * Runs the create statement without the user_db.sqlite check that onCreate makes. It returns
	 * false only when the handle is null, and SQL errors propagate to the caller.
	 */
	public boolean createTable() {
		boolean successfullyCreated;
		if (db == null) {
			Log.d(LOG_TAG, "DB IS NULL!!!!");
			successfullyCreated = false;
		} else {
			db.execSQL(getCreateTable());
			successfullyCreated = true;
		}
		
		return successfullyCreated;
	}
	
	/**
	 * Only builds the statement; the caller must run it.
	 */
	public String getDropTable() {
		return "DROP TABLE IF EXISTS " + this.getTableName();
	}
	
	public Cursor selectCursor(String[] columns) {
		return selectCursor(columns, null);
	}
	
	/**
	 * Returns an open cursor over every row, and the caller must close it.
	 */
	public Cursor selectCursor(String[] columns, String orderBy) {
		return db.query(this.getTableName(), columns, null, null, null, null, orderBy, null);
	}
	
	public SparseArray<HashMap<String, String>> select(String[] columns) {
		return select(columns, null, null, null, null, null, null);
	}
	
	public SparseArray<HashMap<String, String>> select(String[] columns, String orderBy) {
		return select(columns, null, null, null, null, orderBy, null);
	}
	
	public SparseArray<HashMap<String, String>> select(String[] columns, String selection, String[] selectionArgs) {
		return select(columns, selection, selectionArgs, null, null, null, null);
	}
	
	public SparseArray<HashMap<String, String>> select(String[] columns, String selection, String[] selectionArgs, String orderBy) {
		return select(columns, selection, selectionArgs, null, null, orderBy, null);
	}
	
	/**
	 * Reads the requested columns of each matching row into a map keyed by column name and stores
	 * it under its 0-based row position; for example, two rows give keys 0 and 1. A failed query
	 * yields an empty or partly filled SparseArray rather than an exception.
	 */
	public SparseArray<HashMap<String, String>> select(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		SparseArray<HashMap<String, String>> result = new SparseArray<HashMap<String, String>>();

		// The context type decides the path: an Activity goes straight to the query, and a Service
		// first gets a GoogleAnalytics instance. Any other context shows a toast and returns the
		// empty result without querying.
		if (context instanceof Activity) {
			
		} else if (context instanceof Service) {
			GoogleAnalytics.getInstance(context);
		} else {
			Toast toast = Toast.makeText(context, "Db error", Toast.LENGTH_LONG);
			toast.show();
			return result;
		}
		// The cursor is closed on leaving the try, also when an exception below is caught.
		try (Cursor cursor = db.query(this.getTableName(), columns, selection, selectionArgs, null, null, orderBy, limit)) {

            HashMap<String, String> row;

            if(cursor != null) {
                if (cursor.moveToFirst()) {
                    int rowNum = 0;

                    do{
                        row = new HashMap<String, String>();

                        for (int i = 0; i < columns.length; i++) {
                            // Every value is read as a string whatever its column type, so numbers
                            // and BOOL flags arrive as their text form.
                            row.put(columns[i], cursor.getString(cursor.getColumnIndex(columns[i])));
                        }

                        result.put(rowNum, row);

                        rowNum ++;
                    } while (cursor.moveToNext());
                }
            }
		} catch (SQLiteException e) {
			Log.d(LOG_TAG, "SQLiteException select");
			
			Map<String, String> map = new HashMap<String, String>();
			map.put("SQLiteException", "select (" + dbName + ", " + this.getTableName() + ", " + selection);
        	FlurryAgent.logEvent("db manager", map);
		} catch (IllegalArgumentException e) {
			Log.d(LOG_TAG, "IllegalArgumentException select");

			Map<String, String> map = new HashMap<String, String>();
			map.put("IllegalArgumentException", "select (" + dbName + ", " + this.getTableName() + ", " + selection);
        	FlurryAgent.logEvent("db manager", map);
		}
		
		return result;
	}
	
	public long insert(ContentValues cValues) {
		return insert(cValues, null);
	}
	
	/**
	 * Returns the new row id, or -1 when the insert fails or throws. Exceptions are logged, not
	 * rethrown, and the read lock is released in finally either way.
	 */
	public long insert(ContentValues cValues, String nullColumnHack) {
		long insertedRow = -1;
		final Lock readLock = this.readLock;
		readLock.lock();
		try {
			insertedRow = db.insert(this.getTableName(), nullColumnHack, cValues);
		} catch (SQLiteException e) {
			Log.d(LOG_TAG, "SQLiteException= " + e);
		} catch (Exception e) {
			Log.d(LOG_TAG, "1 Exception= " + e);
		} finally {
			this.readLock.unlock();
		}
		
		return insertedRow;
	}
	
	/**
	 * Failures are only logged, and the number of changed rows is not returned.
	 */
	public void update(ContentValues cValues, String whereClause, String[] whereArgs) {
		try {
			db.update(this.getTableName(), cValues, whereClause, whereArgs);
		} catch (Exception e) {
			Log.d(LOG_TAG, "2 Exception= " + e);
		}
	}
	
	public int delete() {
		return delete(null, null);
	}
	
	/**
	 * Null arguments delete every row of the table; errors are not caught here.
	 */
	public int delete(String whereClause, String[] whereArgs) {
		return db.delete(this.getTableName(), whereClause, whereArgs);
	}
	
	/**
	 * Reopens the handle after closeDatabase, and does nothing while it is still open.
	 */
	public void initDatabase() {
		if (db == null) {
        	db = getWritableDatabase();
		}
    }
	
	/**
	 * Each transaction wrapper is skipped when the handle is null. The usual order is
	 * beginTransaction, the work, setTransactionSuccessful, then endTransaction, which commits
	 * only if the transaction was marked successful.
	 */
	public void beginTransaction() {
		if (db != null) {
			db.beginTransaction();
		}
	}
	
	public void setTransactionSuccessful() {
		if (db != null) {
			db.setTransactionSuccessful();
		}
	}
	
	public void endTransaction() {
		if (db != null) {
			db.endTransaction();
		}
	}
	
	public boolean inTransaction() {
		if (db != null) {
			return db.inTransaction();
		} else {
			return false;
		}
	}
	
	/**
	 * Asks a temporary in-memory database for the SQLite library version instead of reading this
	 * manager's file. The result is an empty string if no row comes back.
	 */
	public String getSqliteVersion() {
		String sqliteVersion = "";
		SQLiteDatabase memoryDb = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
		Cursor cursor = memoryDb.rawQuery("select sqlite_version() AS sqlite_version", null);
		
		while (cursor.moveToNext()) {
			sqliteVersion += cursor.getString(0);
		}
		
		cursor.close();
		
		return sqliteVersion;
	}
	
	/**
	 * Copies the main.sqlite asset for the device language over this manager's database file. For
	 * example, a device set to de reads de/main.sqlite, while en or any unlisted language reads
	 * en/main.sqlite. IO failures are only logged.
	 */
	public void copyDatabaseFromAsset() {
		OutputStream os;
		
		String[] supportedLanguages = new String[] {"ko", "zh", "es", "pt", "it", "de", "fr", "ja", "ru"};
		try {
			String databaseDirectory = context.getDatabasePath("user_db.sqlite").getParent();
			String lang = Locale.getDefault().getLanguage();
			boolean isUnsupportedLanguage = !lang.equals(supportedLanguages[8])&&
					!lang.equals(supportedLanguages[7])&&
					!lang.equals(supportedLanguages[6])&&
					!lang.equals(supportedLanguages[5])&&
					!lang.equals(supportedLanguages[4])&&
					!lang.equals(supportedLanguages[3])&&
					!lang.equals(supportedLanguages[2])&&
					!lang.equals(supportedLanguages[1])&&
					!lang.equals(supportedLanguages[0]);
			// Unsupported languages fall back to the English asset folder
			String filePrefix = isUnsupportedLanguage ? "en/" : Locale.getDefault().getLanguage()+"/";
			InputStream is = context.getAssets().open(filePrefix + "main.sqlite");
			
			// Written as this manager's database (named by Settings.getDbFileName: main<APP_ID>.sqlite
			// once a region is chosen) next to user_db.sqlite, replacing any existing file.
			String outputFileName = databaseDirectory + "/" + dbName;
			Log.d(LOG_TAG, "outputFileName= " + outputFileName);
			
			os = new FileOutputStream(outputFileName);
			
			byte[] buffer = new byte[1024];
			int length;
			
			// read returns -1 at end of stream, which ends the loop, and each pass writes only the
			// bytes actually read.
			while ((length = is.read(buffer)) > 0) {
				os.write(buffer, 0, length);
			}
			
			os.flush();
			os.close();
			is.close();
			
		} catch (IOException e) {
			Log.d(LOG_TAG, "IOException");
		}
	}
	
	/**
	 * Nulling the handle after closing lets the null-checking methods skip work and lets
	 * initDatabase reopen the file.
	 */
	public void closeDatabase() {
		if (db != null) {
			Log.d(LOG_TAG, "Закрыли DB");
			db.close();
			db = null;
		}
	}

    /**
     * Like isTableExists but returns nothing. It assumes db is open and relies on onCreate, so it
     * only builds the table in user_db.sqlite.
     */
    public void createTableIfNotExists() {
        Cursor c = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + this.getTableName() + "'", null);

        if (c != null) {
            if (c.getCount() > 0) {
                c.close();
                return;
            }
            c.close();
        }
        onCreate(db);
    }
}
