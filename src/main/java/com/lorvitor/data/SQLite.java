/*
 * Opens relaxtime.db and creates both tables when the database file is first created; onUpgrade
 * does nothing, so raising the version leaves existing tables unchanged.
 */
package com.lorvitor.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLite extends SQLiteOpenHelper {

	private static final String dbname = "relaxtime.db";
	
	public SQLite(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	public SQLite(Context context, int version) {
		super(context, dbname, null, version);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Columns with no declared type keep each value with the type the callers put, without
		// conversion.
		db.execSQL("create table cache_t(videoId varchar(15) primary key, filelength, cached, iscached, title, datetime, duration, picurl, bmp blob, classfy)");
		db.execSQL("create table playrecord_t(videoId varchar(15) primary key, userid, datetime, position, duration, title, picurl, bmp blob, classfy)");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
