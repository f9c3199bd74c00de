/*
 * Stores per-video cache state in the cache_t table of the database that SQLite creates. Each
 * public method opens the database with getWritableDatabase, runs one statement, then closes its
 * cursor and the database before returning, so no connection is held between calls. Reads map each
 * row into a new CacheItem through the column-name fields, and writes fill ContentValues from the
 * same fields. insert works as an upsert: it calls contains, then either update or a plain insert.
 */
package com.lorvitor.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvitor.data.entity.CacheItem;

import java.util.ArrayList;
import java.util.List;

public class Cache {

	/**
	 * Column names for cache_t; each must equal a column created in SQLite.onCreate, or
	 * getColumnIndex returns -1 and reading that column fails.
	 */
	private final String mVideoId = "videoId";
	private final String mFileLength = "filelength";
	private final String mCached = "cached";
	private final String mIsCached = "iscached";
	private final String mTitle = "title";
	private final String mDatetime = "datetime";
	private final String mDuration = "duration";
	private final String mPicurl = "picurl";
	protected final String mBmp = "bmp";
	private final String mClassfy = "classfy";
	
	private String mTabname = "cache_t";
	private SQLite mSql;

	public Cache(Context context) {
		mSql = new SQLite(context,1);
	}
	
	public List<CacheItem> getCacheList(){
		// Returns every row whatever its iscached value, in the order SQLite yields them since
		// there is no order by; an empty table gives an empty list.
		SQLiteDatabase db = mSql.getWritableDatabase();
		Cursor cr = db.rawQuery("select * from " + mTabname, null);
		List<CacheItem> list = new ArrayList<CacheItem>();
		while (cr.moveToNext()) {
			CacheItem item = new CacheItem();
			item.video_id = cr.getString(cr.getColumnIndex(mVideoId));
			item.cached = cr.getInt(cr.getColumnIndex(mCached));
			item.fileLength = cr.getLong(cr.getColumnIndex(mFileLength));
			item.isCached = cr.getInt(cr.getColumnIndex(mIsCached));
			item.title = cr.getString(cr.getColumnIndex(mTitle));
			item.datetime = cr.getLong(cr.getColumnIndex(mDatetime));
			item.duration = cr.getString(cr.getColumnIndex(mDuration));
			item.picurl = cr.getString(cr.getColumnIndex(mPicurl));
            list.add(item);
		}
		cr.close();
		db.close();
		return list;
	}
	
	public List<CacheItem> getCacheCompletedList(){
		SQLiteDatabase db = mSql.getWritableDatabase();
		// Only rows with iscached 1; the uncompleted list takes rows with 0, so a row holding any
		// other value appears only in getCacheList.
		Cursor cr = db.rawQuery("select * from "+mTabname+" where iscached = 1", null);
		List<CacheItem> list = new ArrayList<CacheItem>();
		while (cr.moveToNext()) {
			CacheItem item = new CacheItem();
			item.video_id = cr.getString(cr.getColumnIndex(mVideoId));
			item.cached = cr.getInt(cr.getColumnIndex(mCached));
			item.fileLength = cr.getLong(cr.getColumnIndex(mFileLength));
			item.isCached = cr.getInt(cr.getColumnIndex(mIsCached));
			item.title = cr.getString(cr.getColumnIndex(mTitle));
			item.datetime = cr.getLong(cr.getColumnIndex(mDatetime));
			item.duration = cr.getString(cr.getColumnIndex(mDuration));
			item.picurl = cr.getString(cr.getColumnIndex(mPicurl));
			list.add(item);
		}
		cr.close();
		db.close();
		return list;
	}
	
	public List<CacheItem> getCacheUnCompletedList(){
		SQLiteDatabase db = mSql.getWritableDatabase();
		Cursor cr = db.rawQuery("select * from "+mTabname+" where iscached = 0", null);
		List<CacheItem> list = new ArrayList<CacheItem>();
		while (cr.moveToNext()) {
			CacheItem item = new CacheItem();
			item.video_id = cr.getString(cr.getColumnIndex(mVideoId));
			item.cached = cr.getInt(cr.getColumnIndex(mCached));
			item.fileLength = cr.getLong(cr.getColumnIndex(mFileLength));
			item.isCached = cr.getInt(cr.getColumnIndex(mIsCached));
			item.title = cr.getString(cr.getColumnIndex(mTitle));
			item.datetime = cr.getLong(cr.getColumnIndex(mDatetime));
			item.duration = cr.getString(cr.getColumnIndex(mDuration));
			item.picurl = cr.getString(cr.getColumnIndex(mPicurl));
			list.add(item);
		}
		cr.close();
		db.close();
		return list;
	}
	
	public CacheItem getItem(String videoId) {
		SQLiteDatabase db = mSql.getWritableDatabase();
		// The id is bound as an argument, and because videoId is the primary key at most one row
		// can match.
		Cursor cr = db.rawQuery("select * from cache_t where videoId=?", new String[]{videoId});
		// Returns null when no row has this videoId; both branches close the cursor and the
		// database first.
		if (cr.moveToFirst()) {
			CacheItem item = new CacheItem();
			item.video_id = cr.getString(cr.getColumnIndex(mVideoId));
			item.cached = cr.getInt(cr.getColumnIndex(mCached));
			item.fileLength = cr.getLong(cr.getColumnIndex(mFileLength));
			item.isCached = cr.getInt(cr.getColumnIndex(mIsCached));
			item.title = cr.getString(cr.getColumnIndex(mTitle));
			item.datetime = cr.getLong(cr.getColumnIndex(mDatetime));
			item.duration = cr.getString(cr.getColumnIndex(mDuration));
			item.picurl = cr.getString(cr.getColumnIndex(mPicurl));
			cr.close();
			db.close();
			return item;
		}else{
			cr.close();
			db.close();
			return null;
		}
	}
	
	/**
	 * 如果存在，则修改。
	 * @param item
	 */
	public void update(CacheItem item) {
		SQLiteDatabase db = mSql.getWritableDatabase();
		// Every listed column is overwritten and classfy is reset to an empty string; bmp is not
		// put, so its stored value stays.
		ContentValues cv = new ContentValues();
		cv.put(mVideoId, item.video_id);
		cv.put(mCached, item.cached);
		cv.put(mFileLength, item.fileLength);
		cv.put(mIsCached, item.isCached);
		cv.put(mTitle, item.title);
		cv.put(mDatetime, item.datetime);
		cv.put(mDuration, item.duration);
		cv.put(mPicurl, item.picurl);
		cv.put(mClassfy, "");
		// When no row has this videoId nothing changes and nothing is reported, which is why
		// insert checks contains first.
		db.update(mTabname, cv, "videoId=?", new String[] { item.video_id });
		db.close();
	}

	/**
	 * 插入数据，如果有id相同的，则更新
	 * @param item
	 */
	public void insert(CacheItem item) {
		// contains opens and closes the database by itself, then the chosen branch opens it again,
		// so the check and the write are two separate steps.
		if(contains(item.video_id)){
			update(item);
		}else{
			SQLiteDatabase db = mSql.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(mVideoId, item.video_id);
			cv.put(mCached, item.cached);
			cv.put(mFileLength, item.fileLength);
			cv.put(mIsCached, item.isCached);
			cv.put(mTitle, item.title);
			cv.put(mDatetime, item.datetime);
			cv.put(mDuration, item.duration);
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
		// True when a row was deleted; the count is only 0 or 1 because videoId is the primary
		// key.
		return i >= 1;
	}
	
	public void clear(){
		SQLiteDatabase db = mSql.getWritableDatabase();
		// A null where clause deletes every row; the table itself stays.
		db.delete(mTabname, null, null);
		db.close();
	}
	
}
