/*
 * Keeps the scheduler's SQLite database in one shared connection, with the file location taken
 * from the "storage.method" preference: either internal app storage or an SD card directory.
 * getDbPath resolves the file. getDatabase opens it and compares the "db.schema_version"
 * preference with SCHEMA_VERSION to choose between creating the notification table and running the
 * upgrade hook. getWritableDb caches that connection behind a use count, and closeDb lowers the
 * count. createFirstTime builds the file and table when the file is absent, and migrateStorage
 * moves a database file by copying it and then deleting the source.
 */
package com.taldetra.mob.android.scheduler.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 
 * Helper class to manage Sqlite database opening/closing/migration/updating
 * 
 */
public class MigrableSQLiteHelper {
	/**
	 * Value written to "db.schema_version" once the schema is in place; getDatabase treats any
	 * other stored value as needing create or upgrade.
	 */
	private static final int SCHEMA_VERSION = 0;
	
	private static String DB_FILE = "sdk_migrable.db";
	
	/**
	 * Shared connection handed out by getWritableDb and cleared by closeDb when the use count
	 * reaches zero.
	 */
	static SQLiteDatabase instance;
	
	private static String getInternalDBName( Context ctx )
	{
		return "/data/data/"+ctx.getPackageName()+"/databases/"+DB_FILE; 
	}
	
	private static String getSDCardDir( Context ctx )
	{
		return "/sdcard/data/"+ctx.getPackageName()+"/db/"; 
	}
	
	private static String getSDCardDBName( Context ctx )
	{
		return getSDCardDir( ctx )+DB_FILE; 
	}
	
	private static String getDefaultDBName( Context ctx )
	{
		return getInternalDBName( ctx );
	}
	
	/**
	 * A file already at newPath is deleted first, and an exception is thrown if that fails.
	 * Otherwise missing parent directories are created, the source is copied in 2048-byte chunks,
	 * and it is deleted after both streams close.
	 */
	public static void migrateStorage( String newPath, String oldPath ) throws Exception
	{
		
		Log.w( "taldetra-scheduler", "Migrating database from '"+oldPath+"' to '"+newPath+"'" );
		
		File srcFile = new File( oldPath );
		File destFile = new File( newPath );
		
		boolean result = true;
		
		if( !destFile.exists() )
		{
			// Keeps the trailing slash, so "/sdcard/data/pkg/db/x.db" yields
			// "/sdcard/data/pkg/db/".
			String dir = newPath.substring( 0, newPath.lastIndexOf( "/" )+1 );
			File dirFile = new File( dir );
			if( !dirFile.exists() )
			{
				dirFile.mkdirs();
			}
		}
		else
		{
			result = destFile.delete();
		}
		
		if( !result ) throw new Exception( "Impossible to clean existing database file on "+newPath );
		
		destFile.createNewFile();
		
		try( FileInputStream fis = new FileInputStream( srcFile );
			FileOutputStream fos = new FileOutputStream( destFile ) )
		{
			byte[] buffer = new byte[2048];
			int read=0; 
			while( ( read = fis.read( buffer ) ) >0 )
			{
				fos.write( buffer, 0, read );
			}
			
			fos.flush();
		}
		
		srcFile.delete();
	}
	
	/**
	 * Acts only when the database file is missing: it records SCHEMA_VERSION first, creates parent
	 * directories, then opens the file and creates the notification table. Failures are logged and
	 * the version preference stays written.
	 */
	public static synchronized void createFirstTime( Context ctx )
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( ctx );
		String dbName = getDbPath( ctx );
		File f = new File( dbName );
		if( !f.exists() )
		{
			
			SharedPreferences.Editor edit = settings.edit();
			edit.putInt( "db.schema_version", SCHEMA_VERSION );
			edit.commit();
			
			File dbFile = new File( dbName );
			if( dbFile.exists() )
			{
				dbFile.delete();
			}
			else
			{
				String path = dbName.substring(0,  dbName.lastIndexOf( "/" ) );
				File pathFile = new File( path );
				if( !pathFile.exists() )
				{
					pathFile.mkdirs();
				}
				
			}
			
			SQLiteDatabase db= null;
			try 
			{
				db = SQLiteDatabase.openOrCreateDatabase( dbName, null );
				onCreateFirstTime( db );
			}
			catch( Exception ex )
			{
				Log.e( "taldetra-scheduler", "error creating db", ex );
				return;
			}
			finally
			{
				if( db != null ) db.close();
			}
		}
	}
	
	public static String getDbPath( Context ctx )
	{
		SharedPreferences settings = 
		PreferenceManager.getDefaultSharedPreferences( ctx );
		
		// "sdcard" picks the SD card path; "internal", a missing key or any other value resolves
		// to the internal path.
		String storageMethod = settings.getString( "storage.method", "internal" );
		
		String dbName = getDefaultDBName( ctx );
		if( "sdcard".equals( storageMethod ) )
		{
			dbName = getSDCardDBName( ctx );
		}
		else if( "internal".equals( storageMethod ) )
		{
			dbName = getInternalDBName( ctx );
		}
		
		return dbName;
	}
	
	public static synchronized SQLiteDatabase getDatabase( Context ctx, int mode ) 
	{
		SharedPreferences settings = 
			PreferenceManager.getDefaultSharedPreferences( ctx );
			
		String dbName = getDbPath( ctx );
		
		SQLiteDatabase db = SQLiteDatabase.openDatabase( dbName, null, mode );
		
		// -1 means no version is recorded. With SCHEMA_VERSION 0, a stored -1 takes the create
		// branch and a stored positive value takes the upgrade branch; afterwards 0 is saved, so
		// later opens skip both.
		int ver = settings.getInt( "db.schema_version", -1 );
		
		if( ver != SCHEMA_VERSION )
		{
			if( ver > 0 ) 
			{
				onUpgrade( db, ver, SCHEMA_VERSION );
			}
			else
			{
				onCreateFirstTime( db );
			}
			
			SharedPreferences.Editor edit = settings.edit();
			
			edit.putInt( "db.schema_version", SCHEMA_VERSION );
			edit.commit();
		}
		
		return db;
	}
	
	/**
	 * Returns the same shared read-write instance as getWritableDb, so each call must also be
	 * paired with closeDb.
	 */
	public static SQLiteDatabase getReadableDb( Context ctx )
	{
		return getWritableDb( ctx );
	}
	
	static int dbCount = 0;
	
	public static synchronized SQLiteDatabase getWritableDb( Context ctx )
	{
		// Counts every caller, including those given the cached instance. Each call must be paired
		// with closeDb. Both hold the class lock, so an instance is never handed out while it closes.
		dbCount++;
		
		if( instance != null ) return instance;
		
		synchronized( MigrableSQLiteHelper.class ){
			if( instance == null )
			{
				instance = getDatabase( ctx, SQLiteDatabase.OPEN_READWRITE );
			}
		}
		
		Log.i( "taldetra-db", "Got database count: "+dbCount );
		
		return instance;
	}
	
	public static synchronized void closeDb( SQLiteDatabase db )
	{
		dbCount--;
		
		// Only close once every user has released the shared instance
		if( dbCount <= 0 )
		{
				// Two getWritableDb calls give a count of 2. The first closeDb leaves 1 and the
				// connection stays open; the second reaches 0 and closes it.
				if( db != null && db.isOpen() )
					try 
					{
						Log.d( "taldetra-scheduler", "Closing database" );
						synchronized( MigrableSQLiteHelper.class )
						{
							instance = null;
							// Resetting to zero means a surplus closeDb that drove the count
							// negative does not cancel the next caller's increment.
							dbCount = 0;
							db.close();
						}
					}
					catch( Exception ex )
					{
						Log.e( "taldetra-scheduler", "error closing db instance", ex );
					}
					
		}
	}
	
	public static void onCreateFirstTime( SQLiteDatabase db )
	{
		onCreate( db, "notification" );
	}
	
	
	
	public static void onCreate( SQLiteDatabase db, String table )
	{
		// Looks the table up by name in sqlite_master, so an existing table is left untouched.
		// Only "notification" has a definition; other names create nothing. Errors are logged, not
		// thrown, and the cursor is closed in every case.
		Cursor c = db.rawQuery( "SELECT name FROM sqlite_master " +
				"WHERE type='table' AND name=?", new String[]{ table } );
		try
		{
			if( c.getCount() == 0 )
			{
				if( "notification".equals( table ) )
				{
					Log.i( "taldetra-scheduler", "Creating notification table" );
					db.execSQL("CREATE TABLE notification (_id INTEGER PRIMARY KEY, " +
							"group_id INTEGER, title TEXT, text TEXT, intent BLOB, " +
							"notification_type TEXT, bg_color TEXT, " +
							"main_icon_path TEXT, small_icon_path TEXT, created INTEGER);");
				}  
			}
		}
		catch( Throwable t )
		{
			Log.e( "taldetra-scheduler", "error creating taldetra database", t );
		}
		finally
		{
			c.close();
		}
	}
	
	/**
	 * Only logs the version change; nothing in the schema is altered here.
	 */
	public static void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
	{
		Log.w( "taldetra-scheduler", "Upgrading database from "+oldVersion+
				" to "+newVersion);
	}

}
