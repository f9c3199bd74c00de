/*
 * Keeps one playback record per video in the playrecord_t table: each method opens the writable
 * database, runs one statement, and closes cursor and database before returning. insert is an
 * upsert that checks contains, then updates or inserts, and getPlaySortedRecordList returns
 * records with the largest datetime first.
 */
package com.lorvitor.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvitor.data.entity.PlayRecordItem;

import java.util.ArrayList;
import java.util.List;

public class PlayRecord {

	/**
	 * Column names for playrecord_t; they must match the columns created in SQLite.onCreate.
	 */
	private final String mVideoId = "videoId";
	private final String mDatetime = "datetime";
	private final String mPosition = "position";
	private final String mDuration = "duration";
	private final String mTitle = "title";
	private final String mPicurl = "picurl";
	protected final String mBmp = "bmp";
	private final String mClassfy = "classfy";
	
	private final String mTabname = "playrecord_t";
	private SQLite mSql;

	public PlayRecord(Context context) {
		mSql = new SQLite(context,1);
	}
	
	protected List<PlayRecordItem> getPlayRecordList(){
		SQLiteDatabase db = mSql.getWritableDatabase();
		// No order by, so rows come in whatever order SQLite yields them; getPlaySortedRecordList
		// is the ordered variant.
		Cursor cr = db.rawQuery("select * from " + mTabname, null);
		List<PlayRecordItem> list = new ArrayList<PlayRecordItem>();
		while (cr.moveToNext()) {
			PlayRecordItem item = new PlayRecordItem();
			item.videoId = cr.getString(cr.getColumnIndex(mVideoId));
			item.datetime = cr.getLong(cr.getColumnIndex(mDatetime));
			item.position = cr.getLong(cr.getColumnIndex(mPosition));
			item.duration = cr.getString(cr.getColumnIndex(mDuration));
			item.title = cr.getString(cr.getColumnIndex(mTitle));
			item.picurl = cr.getString(cr.getColumnIndex(mPicurl));
			list.add(item);
		}
		cr.close();
		db.close();
		return list;
	}
	
	/**
	 * 以时间降序的方式返回一个列表。
	 * 
	 * @return
	 */
	public List<PlayRecordItem> getPlaySortedRecordList(){
		SQLiteDatabase db = mSql.getWritableDatabase();
		// Sorts by datetime descending, so a record with datetime 200 comes before one with 100;
		// equal datetimes have no defined order among themselves.
		Cursor cr = db.query(mTabname, null, null, null, null, null, mDatetime+" desc");
		List<PlayRecordItem> list = new ArrayList<PlayRecordItem>();
		while (cr.moveToNext()) {
			PlayRecordItem item = new PlayRecordItem();
			item.videoId = cr.getString(cr.getColumnIndex(mVideoId));
			item.datetime = cr.getLong(cr.getColumnIndex(mDatetime));
			item.position = cr.getLong(cr.getColumnIndex(mPosition));
			item.duration = cr.getString(cr.getColumnIndex(mDuration));
			item.title = cr.getString(cr.getColumnIndex(mTitle));
			item.picurl = cr.getString(cr.getColumnIndex(mPicurl));
			list.add(item);
		}
		cr.close();
		db.close();
		return list;
	}
	
	public void update(PlayRecordItem item) {
		SQLiteDatabase db = mSql.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(mVideoId, item.videoId);
		cv.put(mDatetime, item.datetime);
		cv.put(mPosition, item.position);
		cv.put(mDuration, item.duration);
		cv.put(mTitle, item.title);
		cv.put(mPicurl, item.picurl);
		// classfy is reset to an empty string on every write; if no row has this videoId, update
		// changes nothing.
		cv.put(mClassfy, "");
		db.update(mTabname, cv, "videoId=?", new String[] { item.videoId });
		db.close();
	}

	public void insert(PlayRecordItem item) {
		// contains and the following write each open and close the database, so the check and the
		// write are separate steps.
		if(contains(item.videoId)){
			update(item);
		}else{
			SQLiteDatabase db = mSql.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(mVideoId, item.videoId);
			cv.put(mDatetime, item.datetime);
			cv.put(mPosition, item.position);
			cv.put(mDuration, item.duration);
			cv.put(mTitle, item.title);
			cv.put(mPicurl, item.picurl);
			cv.put(mClassfy, "");
			db.insert(mTabname, null, cv);
			db.close();
		}
	}

	public boolean contains(String videoId) {
		SQLiteDatabase db = mSql.getWritableDatabase();
		Cursor cr = db.query(mTabname, null, "videoId=?", new String[] { videoId }, null, null, null);
		boolean result = cr.moveToFirst();
		cr.close();
		db.close();
		return result;
	}
	
	public boolean remove(String videoId) {
		SQLiteDatabase db = mSql.getWritableDatabase();
		int i = db.delete(mTabname, "videoId=?", new String[] { videoId });
		db.close();
		// The count is 0 or 1 because videoId is the primary key.
		return i >= 1;
	}
	
	public boolean clear(){
		boolean ret = false;
		SQLiteDatabase db = mSql.getWritableDatabase();
		int i = db.delete(mTabname, null, null);
		// True only if at least one row was deleted, so clearing an empty table returns false.
		if(i>0) ret = true;
		db.close();
		return ret;
	}
	
}
