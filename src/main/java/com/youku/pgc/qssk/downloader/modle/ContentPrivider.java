/*
 * Exposes the t_download_task table of a DBHelper database through content URIs under one
 * authority. The UriMatcher built in onCreate maps "task" to the whole table, "task/<number>" to
 * one row by _id, and "task/taskid/<text>" to rows by the taskid column. query, update and delete
 * accept all three forms, while insert accepts only the list form. Each write runs in its own
 * transaction, which is marked successful only after the table call returns. Any unmatched URI
 * throws RuntimeException.
 */
package com.youku.pgc.qssk.downloader.modle;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.youku.framework.utils.Log;

public class ContentPrivider extends ContentProvider {
	private final static String TAG = "ContentPrivider";

	/**
	 * CONTENT_URL and every matcher pattern are built from this authority.
	 */
	public static final String AUTHORITY = "com.ykcloud.sdk.opentools.downloader";
	public static final String CONTENT_URL =  "content://" + AUTHORITY + "/task";
	public static final String CONTENT_URL_TASKID =  "content://" + AUTHORITY + "/task/taskid";
	
	public static final String MIME_TYPE_LIST = "vnd.android.cursor.dir/ykcloud_download_list";
	public static final String MIME_TYPE_ITEM_ID = "vnd.android.cursor.item/ykcloud_download_item";
	public static final String MIME_TYPE_ITEM_URL = "vnd.android.cursor.item/ykcloud_download_item_url";
	public static final String MIME_TYPE_ITEM_TASKID = "vnd.android.cursor.item/ykcloud_download_item_taskid";
	
	/**
	 * These are the codes returned by uriMatcher.match. Every method switches on them, and
	 * NO_MATCH (-1) falls to the default branch.
	 */
	private static final int LIST = 1;
	private static final int ITEM_ID = 2;
	private static final int ITEM_TASKID = 3;
	
	
	SQLiteOpenHelper sqLiteOpenHelper;
	UriMatcher uriMatcher;
	
	@Override
	public boolean onCreate() {
		// onCreate only builds the helper and the matcher, and returns true so the provider counts
		// as loaded.
		sqLiteOpenHelper = new DBHelper(getContext());
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, "task", LIST);
		// "#" matches digits only, so "task/taskid" is not read as an id. With no trailing
		// segment, that path matches no pattern.
		uriMatcher.addURI(AUTHORITY, "task/#", ITEM_ID);
		uriMatcher.addURI(AUTHORITY, "task/taskid/*", ITEM_TASKID);
		
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Log.i(TAG, "query ");
		SQLiteDatabase db = sqLiteOpenHelper.getReadableDatabase();
		int match = uriMatcher.match(uri);
		Cursor cursor = null;
		switch (match) {
		case LIST:
			// Only the list form passes the caller's selection through. The item forms use their
			// own WHERE clause and ignore selection and selectionArgs.
			cursor = db.query("t_download_task", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case ITEM_ID:
			// parseId reads the last segment as a long, e.g. .../task/42 gives 42, which is bound
			// as the string "42".
			long rowId = ContentUris.parseId(uri);
			cursor = db.query("t_download_task", projection, "_id=?", new String[]{String.valueOf(rowId)}, null, null, sortOrder);
			break;
		case ITEM_TASKID:
			// The taskid is bound as an argument rather than concatenated into the SQL.
			String taskID = uri.getLastPathSegment();
			cursor = db.query("t_download_task", projection, "taskid=?", new String[]{taskID}, null, null, sortOrder);
			break;
		default:
			// The message carries the match code (-1 for an unknown URI), not the URI itself.
			throw new RuntimeException(" query unkonw uri  " + match);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		int match = uriMatcher.match(uri);
		String type = null;
		switch (match) {
		case LIST:
			type = MIME_TYPE_LIST;
			break;
		case ITEM_ID:
			type = MIME_TYPE_ITEM_ID;
			break;
		case ITEM_TASKID:
			type = MIME_TYPE_ITEM_TASKID;
			break;
		default:
			throw new RuntimeException(" getType unkonw uri  " + match);
		}
		
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Log.i(TAG, "insert " + values);
		SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
		long id = 0;
		db.beginTransaction();
		try {
			int match = uriMatcher.match(uri);
			switch (match) {
			case LIST:
				// SQLiteDatabase.insert returns the new row id, or -1 if no row was inserted.
				// Either value is appended to CONTENT_URL below.
				id = db.insert("t_download_task", null, values);
				// Success is marked only inside the matched case. When the default branch throws,
				// endTransaction in finally rolls back instead.
				db.setTransactionSuccessful();
				break;

			default:
				throw new RuntimeException(" insert unkonw uri " + match);
			}
		} finally {
			db.endTransaction();
		}
		Log.i(TAG, "insert " + id);
		return ContentUris.withAppendedId(Uri.parse(CONTENT_URL), id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Log.i(TAG, "delete ");
		SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
		int ret = 0;
		db.beginTransaction();
		try {
			int match = uriMatcher.match(uri);
			switch (match) {
			case LIST:
				Log.i(TAG, "delete all");
				// With a null selection, every row of the table is removed.
				ret = db.delete("t_download_task", selection, selectionArgs);
				db.setTransactionSuccessful();
				break;
			case ITEM_ID:
				long id = ContentUris.parseId(uri);
				Log.i(TAG, "delete _id = " + id);
				ret = db.delete("t_download_task", "_id=?", new String[]{String.valueOf(id)});
				db.setTransactionSuccessful();
				break;
			case ITEM_TASKID:
				String taskID = uri.getLastPathSegment();
				Log.i(TAG, "delete taskid = " + taskID);
				ret = db.delete("t_download_task", "taskid=?", new String[]{taskID});
				db.setTransactionSuccessful();
				break;
			default:
				throw new RuntimeException(" delete unkonw uri " + uri );
			}
		} finally {
			db.endTransaction();
		}
		return ret;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// getEncodedPath shows the matched path, e.g. /task/taskid/abc.
		Log.i(TAG, "update " + values + " " + uri.getEncodedPath());
		SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
		int ret = 0;
		db.beginTransaction();
		try {
			int match = uriMatcher.match(uri);
			Log.i(TAG, "update " + match);
			switch (match) {
			case LIST:
				// The result is the count of changed rows, which the caller gets back unchanged.
				ret = db.update("t_download_task", values, selection, selectionArgs);
				db.setTransactionSuccessful();
				break;
			case ITEM_ID:
				long id = ContentUris.parseId(uri);
				Log.i(TAG, "update _id = " + id);
				ret = db.update("t_download_task", values, "_id=?", new String[]{String.valueOf(id)});
				db.setTransactionSuccessful();
				break;
			case ITEM_TASKID:
				String taskID = uri.getLastPathSegment();
				Log.i(TAG, "update taskid = " + taskID);
				ret = db.update("t_download_task", values, "taskid=?", new String[]{taskID});
				db.setTransactionSuccessful();
				break;
			default:
				throw new RuntimeException(" update unkonw uri " + uri );
			}
		} finally {
			db.endTransaction();
		}
		return ret;
	}
}
