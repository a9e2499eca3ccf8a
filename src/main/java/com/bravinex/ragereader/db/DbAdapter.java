/*
 * Stores article listings, grouped by feed, and feed bookkeeping in a local SQLite database
 * through an SQLiteOpenHelper that creates the comiclist, FEEDS and COMICIMAGES tables. Callers
 * open the adapter with openToRead or openToWrite, then close it when done. The open call sets the
 * shared sqLiteDatabase field that every query and update uses, so calling any other method first
 * hits a null database. Articles are inserted per feed, read back as Article objects, flagged read
 * or unread by guid, and pruned by age or by feed. The FEEDS table holds four seeded feeds, each
 * with a feedupdated stamp that records its last refresh.
 */
package com.bravinex.ragereader.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bravinex.ragereader.Article;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class DbAdapter {

	/**
	 * The single open database that every method below uses; set by openToRead, openToWrite or
	 * onUpgrade, and null until one of them runs.
	 */
	private SQLiteDatabase sqLiteDatabase;
	private SQLiteHelper sqLiteHelper;
	private Context context;

	private static final String DATABASE_NAME = "ragereader";
	private static final String DATABASE_TABLE = "comiclist";
	/**
	 * Raising this number makes the helper run onUpgrade on an existing database the next time it
	 * is opened.
	 */
	private static final int DATABASE_VERSION = 21;

	public static final String KEY_GUID = "guid";
	public static final String KEY_ROWID = "_id";


	public DbAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Builds a new helper on each call and keeps only the latest one, which is the one close will
	 * close.
	 */
	public DbAdapter openToRead() throws android.database.SQLException {
		sqLiteHelper = new SQLiteHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
		sqLiteDatabase = sqLiteHelper.getReadableDatabase();
		return this;
	}

	public DbAdapter openToWrite() throws android.database.SQLException {
		sqLiteHelper = new SQLiteHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
		sqLiteDatabase = sqLiteHelper.getWritableDatabase();
		return this;
	}

	/**
	 * The sqLiteDatabase field still points at the closed database afterwards, so any later call
	 * needs another open first.
	 */
	public void close() {
		sqLiteHelper.close();
	}


	/**
	 * Columns typed "string" get NUMERIC affinity under SQLite's type-name rules, so
	 * numeric-looking text such as a rank of "42" is stored and compared as a number. Inserts
	 * never set datefound, so it holds the UTC insert time as "YYYY-MM-DD HH:MM:SS".
	 */
	private static final String DATABASE_CREATE_LIST_TABLE = "create table IF NOT EXISTS "
			+ DATABASE_TABLE
			+ " (_id integer primary key autoincrement, "
			+ "guid text not null, "
			+ "read boolean not null, "
			+ "author string , "
			+ "url string , "
			+ "feed string , "
			+ "image string , "
			+ "imagethumb string , "
			+ "bimage blob, "
			+ "bthumb blob, "
			+ "rank string , "
			+ "title string , "
			+ "date string , "
			+ "votesup string , "
			+ "votesdown string , "
			+ "trend string , "
			+ "fav boolean , "
			+ "datefound  TIMESTAMP DEFAULT CURRENT_TIMESTAMP );";


	/**
	 * primeFeeds fixes the feedid values so its INSERT OR IGNORE can rerun without duplicating
	 * rows; feedname is the upper-case key that the feed-date methods match on.
	 */
	private static final String DATABASE_CREATE_LIST_TABLE_FEEDS = "create table IF NOT EXISTS "
			+ "FEEDS"
			+ " ("
			+ "feedid integer primary key, "
			+ "feedname string , "
			+ "feedurl string,  "
			+ "feedupdated string  );";

	/**
	 * Created with the other tables; no method in this class reads or writes it.
	 */
	private static final String DATABASE_CREATE_LIST_TABLE_IMAGES = "create table IF NOT EXISTS "
			+ "COMICIMAGES"
			+ " ("
			+ "_id integer primary key autoincrement, "
			+ "ComicID text not null , "
			+ "image blob,"
			+ "imagethumb blob,"
			+ "imagex blob"
			+ ");";


	public class SQLiteHelper extends SQLiteOpenHelper {

		public SQLiteHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				db.execSQL(DATABASE_CREATE_LIST_TABLE);
				db.execSQL(DATABASE_CREATE_LIST_TABLE_FEEDS);
				db.execSQL(DATABASE_CREATE_LIST_TABLE_IMAGES);

				// On a table that already has the column, this fails with a duplicate-column error
				// that is logged and ignored, so re-running onCreate is harmless.
				try {
					String alt1 = "ALTER TABLE " + DATABASE_TABLE  + " ADD COLUMN commentsurl TEXT" ;
					db.execSQL(alt1);
				}
				catch(SQLException e)
				{
					Log.e("alter1",e.getMessage());
				}
				try {
					String alt1 = "ALTER TABLE " + DATABASE_TABLE  + " ADD COLUMN num_comments TEXT" ;
					db.execSQL(alt1);
				}
				catch(SQLException e)
				{
					Log.e("alter1",e.getMessage());
				}


			} catch (SQLException e) {
				Log.e("on create db", e.getMessage());
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			try {
				onCreate(db);
				// primeFeeds writes through the adapter's field, which is only set once
				// getWritableDatabase returns; hand it this database first.
				sqLiteDatabase = db;
				primeFeeds();
			} catch (SQLException sexc) {
				Log.d("Upgrade exception: ", ""+sexc.getMessage());
			}

		}
	}

	/**
	 * INSERT OR IGNORE skips any feedid already present, so repeated calls leave existing feed
	 * rows, including their feedupdated stamps, unchanged. Needs a writable database in
	 * sqLiteDatabase.
	 */
	public void primeFeeds() {
		try {
			try {
				String insert = "";

				insert = "INSERT OR IGNORE INTO  FEEDS ( feedid, feedname,feedurl ) VALUES ( 1, 'HOT', 'http://www.reddit.com/r/fffffffuuuuuuuuuuuu/' )";
				sqLiteDatabase.execSQL(insert);

				insert = "INSERT OR IGNORE INTO  FEEDS ( feedid, feedname,feedurl ) VALUES ( 2, 'NEW', 'http://www.reddit.com/r/fffffffuuuuuuuuuuuu/new/' )";
				sqLiteDatabase.execSQL(insert);

				insert = "INSERT OR IGNORE INTO  FEEDS ( feedid, feedname,feedurl ) VALUES ( 3, 'TOP', 'http://www.reddit.com/r/fffffffuuuuuuuuuuuu/top/' )";
				sqLiteDatabase.execSQL(insert);

				insert = "INSERT OR IGNORE INTO  FEEDS ( feedid, feedname,feedurl ) VALUES ( 4, 'HOTAA', 'http://www.reddit.com/r/AdviceAnimals/' )";
				sqLiteDatabase.execSQL(insert);

			} catch (SQLException ef) {
				Log.e("prime data sql", "" + ef.toString());
			}
		} catch (Exception ef) {
			Log.e("prime data", "" + ef.toString());
		}

	}

	public void cleanUpAllArticles(Context context) {
		try {

			// Removes every article row of every feed; FEEDS and COMICIMAGES are untouched.
			String query = "DELETE from " + DATABASE_TABLE + "   ";
			sqLiteDatabase.execSQL(query);

		} catch (SQLException e) {
			Log.d("Error", e.getMessage());
		}
	}



	/**
	 * The retention period comes from the "pref_retain_articles" preference, stored as a string
	 * count of days.
	 */
	public void cleanUpOldArticles(Context context) {
				String oldDate = "30";
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
				oldDate = sharedPref.getString("pref_retain_articles", "30");
				try {

					String query = "DELETE from " + DATABASE_TABLE + "  " +
							"WHERE datefound < date('now', ?)";
					// With the default "30" the modifier is "-30 days", so date('now', '-30 days')
					// gives the UTC date thirty days back. Rows whose datefound text sorts before
					// that date are removed. A value SQLite cannot parse as a modifier makes
					// date() return NULL, and then nothing is deleted.
					sqLiteDatabase.execSQL(query, new Object[]{"-" + oldDate + " days"});

				} catch (SQLException e) {
					Log.d("Error", e.getMessage());
				}
	}


	/**
	 * Re-seeds the feeds; primeFeeds logs its own errors, so this catch only covers anything else.
	 */
	public void cleanup_spot() {

		try {
			primeFeeds();
		} catch (Exception ef) {
			Log.e("prime spot", "" + ef.toString());
		}
	}
	
	
	/**
	 * Deletes the articles whose feed equals the given name exactly; any error, including an
	 * unopened database, is dropped without logging.
	 */
	public void deleteComics(String fragName)
	{
		try {
			String query = "DELETE from " + DATABASE_TABLE + "  " +
						 "WHERE feed = ?";

			sqLiteDatabase.execSQL(query, new Object[]{String.valueOf(fragName)});

		} catch (Exception ef) {
			
		}

	}

	/**
	 * Only logs each feed row whose name is non-null and returns nothing. select * yields columns
	 * in table order, so indexes 0, 1 and 2 are feedid, feedname and feedurl.
	 */
	public void getFeeds() {
		try {
			String query = "select * from FEEDS";
			Cursor mCursor = sqLiteDatabase.rawQuery(query,null);

			if (mCursor != null)
				try {
					mCursor.moveToFirst();
					while (mCursor.isAfterLast() == false) {

						if (mCursor
								.getString(mCursor.getColumnIndex("feedname")) != null) {
							Log.d("Record: ", "" + mCursor.getString(0) + " | "
									+ mCursor.getString(1) + "|"
									+ mCursor.getString(2));

						}
						mCursor.moveToNext();

					}
				} catch (Exception ex) {
					Log.e("getComic", ex.getMessage());
				} finally {
					mCursor.close();
				}

		} catch (Exception ex) {
			Log.e("getComic", ex.getMessage());
		}

	}

	/**
	 * Returns the feedupdated stamp for the upper-cased feed name. Returns an empty string when
	 * the stamp is null, when fragName is null, or when no row matches, because getString then
	 * throws on the empty cursor.
	 */
	public String getFeedUpdatedDate(String fragName) {

		String sDate = "";

		try {
			String query = "select * from FEEDS WHERE feedname= ?";
			Cursor mCursor = sqLiteDatabase.rawQuery(query,
					new String[]{fragName.toUpperCase()});

			if (mCursor != null) {
				try {
					mCursor.moveToFirst();

					if (mCursor.getString(mCursor.getColumnIndex("feedupdated")) != null) {
						sDate = mCursor.getString(mCursor.getColumnIndex("feedupdated"));
					}

				} catch (Exception ex) {
					sDate = "";
					Log.e("getComic", ex.getMessage());

				} finally {
					mCursor.close();
				}
			}

		} catch (Exception ex) {
			sDate = "";
			Log.e("getComic", ex.getMessage());

		}

		return sDate;
	}

	public void feedUpdated(String fragName) {

		// The Z pattern writes the local offset, e.g. "+0100". A false result from updateFeedDate,
		// meaning no feed has that name, goes unreported.
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",
				Locale.ENGLISH);

		String formattedDate = df.format(calendar.getTime());

		try {
			updateFeedDate(fragName, formattedDate);
		} catch (Exception ex) {

			Log.e("feedUpdated", ""+ex.getMessage());

		}

	}

	/**
	 * Matches rows whose read column is 1; markAsRead and updateComicRead both store 1.
	 */
	public List<Article> getReadComicList(String fragName) {
		List<Article> articles = new ArrayList<>();

		try {
			// select
			String query = "Select  * from " + DATABASE_TABLE + "  " +
							"WHERE feed = ? " +
							"and read=1 ";

			Cursor mCursor = sqLiteDatabase.rawQuery(query,
					new String[]{String.valueOf(fragName)});

			if (mCursor != null) {
				try {
					if (mCursor.getCount() > 0) {
						mCursor.moveToFirst();

						while (mCursor.isAfterLast() == false) {

							Article article = new Article();

							// guid is declared not null, so this check passes for every stored
							// row.
							if (mCursor.getString(mCursor.getColumnIndex("guid")) != null) {
								article.setGuid(mCursor.getString(mCursor.getColumnIndex("guid")));


								article.setRead(mCursor.getInt(mCursor.getColumnIndex("read")) > 0);

								article.setAuthor(mCursor.getString(mCursor.getColumnIndex("author")));
								article.setTitle(mCursor.getString(mCursor.getColumnIndex("title")));
								article.setImagethumb(mCursor.getString(mCursor.getColumnIndex("imagethumb")));
								article.setImage(mCursor.getString(mCursor.getColumnIndex("image")));
								article.setRank(mCursor.getString(mCursor.getColumnIndex("rank")));
								article.setFeed(mCursor.getString(mCursor.getColumnIndex("feed")));
								article.setDate(mCursor.getString(mCursor.getColumnIndex("date")));

								article.setTrend(mCursor.getString(mCursor.getColumnIndex("trend")));
								article.setVotesdown(mCursor.getString(mCursor.getColumnIndex("votesdown")));
								article.setVotesup(mCursor.getString(mCursor.getColumnIndex("votesup")));
								article.setCommentsURL(mCursor.getString(mCursor.getColumnIndex("commentsurl")));
								article.setNum_comments(mCursor.getString(mCursor.getColumnIndex("num_comments")));

								articles.add(article);
							}

							mCursor.moveToNext();
						}
					}
				} catch (Exception ex) {
					Log.d("getComicList 1", ex.getMessage());
				} finally {
					mCursor.close();
				}
			}

		} catch (Exception ex) {
			Log.d("getComicList 2", ex.getMessage());
		}

		return articles;

	}

	/**
	 * Returns an empty list when nothing matches or the lookup throws, e.g. for a null fragName.
	 * The feed column is compared exactly, while the TOP and HOT checks ignore case.
	 */
	public List<Article> getComicList(String fragName) {
		List<Article> articles = new ArrayList<Article>();
		String query = "";

		try {
			// select
			query = "Select  * from " + DATABASE_TABLE + "  " +
					"WHERE feed = ? order by date DESC";

			// TOP sorts by rank, highest score first, and HOT has no ORDER BY, so HOT row order is
			// not fixed by the query; every other feed is newest date first.
			if (fragName.equalsIgnoreCase("TOP")) {
				// Numeric ranks sort by value because of NUMERIC affinity; in DESC order SQLite
				// puts text above numbers, so a rank stored as the text "null" comes first.
				query = "Select  * from " + DATABASE_TABLE + "  " +
						"WHERE feed = ? order by rank DESC ";
			}
			if (fragName.equalsIgnoreCase("HOT")) {
				query = "Select  * from " + DATABASE_TABLE + "  " +
						"WHERE feed = ? ";
			}

			Cursor mCursor = sqLiteDatabase.rawQuery(query, new String[]{fragName});

			if (mCursor != null) {
				try {
					if (mCursor.getCount() > 0) {
						mCursor.moveToFirst();

						while (mCursor.isAfterLast() == false) {

							Article article = new Article();

							if (mCursor.getString(mCursor.getColumnIndex("guid")) != null) {
								article.setGuid(mCursor.getString(mCursor.getColumnIndex("guid")));


								article.setRead(mCursor.getInt(mCursor.getColumnIndex("read")) > 0);

								article.setAuthor(mCursor.getString(mCursor.getColumnIndex("author")));
								article.setTitle(mCursor.getString(mCursor.getColumnIndex("title")));
								article.setImagethumb(mCursor.getString(mCursor.getColumnIndex("imagethumb")));
								article.setImage(mCursor.getString(mCursor.getColumnIndex("image")));
								article.setRank(mCursor.getString(mCursor.getColumnIndex("rank")));
								article.setFeed(mCursor.getString(mCursor.getColumnIndex("feed")));
								article.setDate(mCursor.getString(mCursor.getColumnIndex("date")));

								article.setTrend(mCursor.getString(mCursor.getColumnIndex("trend")));
								article.setVotesdown(mCursor.getString(mCursor.getColumnIndex("votesdown")));
								article.setVotesup(mCursor.getString(mCursor.getColumnIndex("votesup")));
								article.setCommentsURL(mCursor.getString(mCursor.getColumnIndex("commentsurl")));
								article.setNum_comments(mCursor.getString(mCursor.getColumnIndex("num_comments")));
								articles.add(article);
							}
							mCursor.moveToNext();
						}
					}
				} catch (Exception ex) {
					Log.d("getComicList 1", ex.getMessage());
				} finally {
					mCursor.close();
				}
			}

		} catch (Exception ex) {
			Log.d("getComicList 2", ex.getMessage());
		}

		return articles;

	}

	/**
	 * Encodes the bitmap as a PNG byte array.
	 */
	public static byte[] getBitmapAsByteArray(Bitmap bitmap) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument is ignored
		bitmap.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
		return outputStream.toByteArray();
	}

	/**
	 * Returns the new row id, or -1 when SQLite rejects the row, e.g. a null guid against its
	 * not-null constraint. guid is not unique, so inserting the same article again adds a second
	 * row.
	 */
	public long insertComicListing(Article article) {

		long commit = -665;

		ContentValues initialValues = new ContentValues();
		try {

			initialValues.put("guid", article.getGuid());
			// Concatenating with "" turns a null field into the text "null", while guid, date,
			// commentsurl and num_comments keep real nulls.
			initialValues.put("author", ""+ article.getAuthor());
			initialValues.put("title", ""+article.getTitle());
			String myDate = article.getDate();
			initialValues.put("date", myDate);
			initialValues.put("rank", ""+article.getRank());
			initialValues.put("image", ""+article.getImage());
			// SQLite column names ignore case, so "imageThumb" fills the imagethumb column.
			initialValues.put("imageThumb", ""+article.getImagethumb());
			initialValues.put("feed", ""+article.getFeed());
			initialValues.put("fav", false);
			// ContentValues binds the boolean as 1 or 0, which the read=1 filter and the
			// getInt(...) > 0 tests rely on.
			initialValues.put("read", article.isRead());
			initialValues.put("commentsurl", article.getCommentsURL());
			initialValues.put("num_comments", article.getNum_comments());


		} catch (Exception ex) {
			Log.e("InsertComplete Error", ex.getMessage());
		}

		// Runs even when building the values threw, using whatever had been put so far.
		commit = sqLiteDatabase.insert(DATABASE_TABLE, null, initialValues);
		return commit;
	}

	/**
	 * Returns the matching article without its trend and vote fields. Returns null when no row
	 * matches, since reading the empty cursor throws, or when the query fails. The finally block
	 * closes the cursor on every path.
	 */
	public Article getComic(String ComicID, String feed) {

		Article article = new Article();
		Cursor mCursor = null;

		try {
			String query = "select * from " + DATABASE_TABLE
					+ " WHERE guid= ?"
					+ " and feed= ?";

			mCursor = sqLiteDatabase.rawQuery(query,
					new String[]{String.valueOf(ComicID), String.valueOf(feed)});

			if (mCursor != null) {

				mCursor.moveToFirst();

				if (mCursor.getString(mCursor.getColumnIndex("guid")) != null) {

					article.setGuid(mCursor.getString(mCursor.getColumnIndex("guid")));
					article.setDate(mCursor.getString(mCursor.getColumnIndex("date")));
					article.setRank(mCursor.getString(mCursor.getColumnIndex("rank")));
					article.setImage(mCursor.getString(mCursor.getColumnIndex("image")));
					article.setImagethumb(mCursor.getString(mCursor.getColumnIndex("imagethumb")));


					article.setAuthor(mCursor.getString(mCursor.getColumnIndex("author")));
					article.setTitle(mCursor.getString(mCursor.getColumnIndex("title")));
					article.setRead(mCursor.getInt(mCursor.getColumnIndex("read")) > 0);
					article.setFeed(mCursor.getString(mCursor.getColumnIndex("feed")));

					article.setCommentsURL(mCursor.getString(mCursor.getColumnIndex("commentsurl")));
					article.setNum_comments(mCursor.getString(mCursor.getColumnIndex("num_comments")));

				}

				return article;
			}

		} catch (Exception ex) {
			return null;
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}

		// Reached only if rawQuery returned null.
		return null;

	}

	/**
	 * Only the guid is matched, so read becomes 1 on that guid's row in every feed. Returns
	 * whether any row changed.
	 */
	public boolean updateComicRead(String feed, String ID) {
		boolean success = true;

		ContentValues args = new ContentValues();
		args.put("read", 1);

		success = sqLiteDatabase.update(DATABASE_TABLE, args, "guid =?",
				new String[]{String.valueOf(ID)}) > 0;

		return success;
	}

	/**
	 * Overwrites num_comments on every row with this guid, whatever its feed.
	 */
	public boolean updateComicComments(String numComments, String ID) {
		boolean success = true;

		ContentValues args = new ContentValues();
		args.put("num_comments", numComments);

		success = sqLiteDatabase.update(DATABASE_TABLE, args, "guid =?",
				new String[]{String.valueOf(ID)}) > 0;

		return success;
	}

	/**
	 * The name is upper-cased to match the seeded feed names, so "hot" updates the HOT row.
	 * Returns false when no feed has that name.
	 */
	public boolean updateFeedDate(String feed, String date) {
		boolean success = true;

		ContentValues args = new ContentValues();
		args.put("feedupdated", date);

		success = sqLiteDatabase.update("FEEDS", args,
				"feedname =?", new String[]{feed.toUpperCase()}) > 0;

		return success;
	}

	/**
	 * Matches on guid only, so the article becomes unread in every feed that stores it; false is
	 * stored as 0.
	 */
	public boolean markAsUnread(String guid) {
		boolean success = true;

		ContentValues args = new ContentValues();
		args.put("read", false);

		success = sqLiteDatabase.update(DATABASE_TABLE, args, "guid=?",
				new String[]{String.valueOf(guid)}) > 0;

		return success;
	}


	/**
	 * Uses the same guid-wide match, storing 1, which the read=1 filter in getReadComicList
	 * selects.
	 */
	public boolean markAsRead(String guid) {
		boolean success = true;

		ContentValues args = new ContentValues();
		args.put("read", true);

		success = sqLiteDatabase.update(DATABASE_TABLE, args, "guid=?",
				new String[]{String.valueOf(guid)}) > 0;


		return success;
	}


}
