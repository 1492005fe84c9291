/*
 * Keeps one SQLite handle for the whole app in a static field, and groups table access into two
 * nested static helpers, one for videos and one for photos. getInstance creates the single
 * BkgDatabase and calls open, which builds a DatabaseOpenHelper and stores its writable database
 * statically, so every static query method depends on open having run first. Writes go through
 * statements that the compile methods build once and that the matching insert or update method
 * then binds per row, so each bind order must track the placeholder order of its SQL. Paged
 * readers walk a filtered, ordered cursor from a start row, turn rows into item objects and can
 * put banner placeholder items between them at set intervals.
 */
package apps.bkgonline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.ArrayList;

import td368.apps.bkgonline.activities.MainActivity;

/**
 * SQLite layer of the app. Opens and closes the database and reads, inserts and updates the
 * photo and video tables.
 */
public class BkgDatabase
{
	/**
	 * Created on the first getInstance call; later calls reuse it, along with the context passed
	 * on that first call.
	 */
	public static BkgDatabase instance=null;
	public final Context context;
	/**
	 * Built by open, which makes a new helper each time it finds the database closed.
	 */
	public DatabaseOpenHelper helper;
	/**
	 * Static, so it is shared by every instance and by all static table methods; null until open
	 * runs, and still non-null but closed after close.
	 */
	public static SQLiteDatabase database;

	/**
	 * Returns the shared handle without opening it, so it yields null if getInstance or open has
	 * not run yet.
	 */
	public static SQLiteDatabase getDatabase()
	{
		return database;
	}

	/**
	 * Delegates to nullToEmpty; the bind methods use it because SQLiteStatement.bindString rejects
	 * null.
	 */
	public static String textOrEmpty(String text)
	{
		return nullToEmpty(text);
	}

	/**
	 * Returns the same static field as getDatabase.
	 */
	public static SQLiteDatabase getDatabaseInstance()
	{
		return database;
	}

	/**
	 * Creates both tables in onCreate; open passes version 1 to it.
	 */
	public static class DatabaseOpenHelper extends SQLiteOpenHelper
	{
		public DatabaseOpenHelper(Context context,String name,SQLiteDatabase.CursorFactory factory,int version)
		{
			super(context,name,factory,version);
		}

		@Override
		public void onCreate(SQLiteDatabase database)
		{
			// IF NOT EXISTS lets onUpgrade run this statement again without failing on a table
			// that already exists.
			database.execSQL("CREATE TABLE IF NOT EXISTS tblPhoto "+
				"(id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"+
				"idPhoto TEXT, "+
				"indexPhoto INT, "+
				"isFav INT, "+
				"idFav INT, "+
				"isDLed INT, "+
				"type INT, "+
				"verData INT, "+
				"idDb INT, "+
				"posDL INT, "+
				"name TEXT, "+
				"idAlbumRcm INT, "+
				"server TEXT, "+
				"typeUrl INT, "+
				"url TEXT, "+
				"serverT TEXT, "+
				"nameThumb TEXT, "+
				"urlThumb TEXT, "+
				"serverO TEXT, "+
				"nameO TEXT, "+
				"urlO TEXT, "+
				"widthO INT, "+
				"heightO INT, "+
				"width INT, "+
				"height INT, "+
				"int1 INT, "+
				"int2 INT, "+
				"int3 INT, "+
				"int4 INT, "+
				"int5 INT, "+
				"txt1 TEXT, "+
				"txt2 TEXT, "+
				"txt3 TEXT, "+
				"txt4 TEXT, "+
				"txt5 TEXT);");
			// The album link in this table is the idAlbum column, while the photo table uses
			// idAlbumRcm, and the queries below filter on the matching name.
			database.execSQL("CREATE TABLE IF NOT EXISTS tblDataVideoRcm "+
				"(id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"+
				"idAlbum INT, "+
				"idData TEXT, "+
				"indexData INT, "+
				"isFav INT, "+
				"idFav INT, "+
				"isDLed INT, "+
				"indexDLed INT, "+
				"saveByPremium INT, "+
				"type INT, "+
				"verData INT, "+
				"idDb INT, "+
				"typeUrl INT, "+
				"server TEXT, "+
				"name TEXT, "+
				"extension TEXT, "+
				"url TEXT, "+
				"serverThumb TEXT, "+
				"nameThumb TEXT, "+
				"extensionThumb TEXT, "+
				"urlThumb TEXT, "+
				"width INT, "+
				"height INT, "+
				"length INT, "+
				"duration INT, "+
				"int1 INT, "+
				"int2 INT, "+
				"int3 INT, "+
				"int4 INT, "+
				"int5 INT, "+
				"txt1 TEXT, "+
				"txt2 TEXT, "+
				"txt3 TEXT, "+
				"txt4 TEXT, "+
				"txt5 TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase database,int oldVersion,int newVersion)
		{
			// Re-runs onCreate, so because of IF NOT EXISTS any existing table and its rows stay
			// as they are and only a missing table is created.
			onCreate(database);
		}
	}

	/**
	 * Calls open on every call, not only on creation, so a getInstance after close reopens the
	 * database before returning.
	 */
	public static BkgDatabase getInstance(Context context)
	{
		if(BkgDatabase.instance==null)
			BkgDatabase.instance=new BkgDatabase(context);
		BkgDatabase.instance.open();
		return BkgDatabase.instance;
	}

	public BkgDatabase(Context context)
	{
		this.context=context;
	}

	/**
	 * TextUtils.isEmpty is true for null and for "", so both yield "" and any other string comes
	 * back unchanged.
	 */
	public static String nullToEmpty(String text)
	{
		return TextUtils.isEmpty(text) ? "" : text;
	}

	/**
	 * Closes the shared static handle and prints and swallows any exception, including the
	 * NullPointerException when open never ran. The instance stays; the next open or getInstance
	 * reopens because isOpen then returns false.
	 */
	public void close()
	{
		try
		{
			BkgDatabase.database.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * False both before any open and after close.
	 */
	public boolean isOpen()
	{
		return BkgDatabase.database!=null&&BkgDatabase.database.isOpen();
	}

	/**
	 * Reuses a handle that is already open; otherwise it makes a fresh helper for the file
	 * "db_sqlite_bkg_online" and calls getWritableDatabase, which runs onCreate when the file is
	 * first created. A SQLException from that call reaches the caller.
	 */
	public final BkgDatabase open()
		throws SQLException
	{
		if(this.isOpen())
			return this;
		this.helper=new DatabaseOpenHelper(this.context,"db_sqlite_bkg_online",null,1);
		BkgDatabase.database=this.helper.getWritableDatabase();
		return this;
	}

	/**
	 * Reads, inserts and updates rows of the tblDataVideoRcm table.
	 */
	public static class VideoTable
	{
		/**
		 * Projection used by both video page loaders; their getColumnIndex lookups resolve against
		 * these names.
		 */
		public static String[] columns={"id","idAlbum","idData","indexData","isFav","idFav",
			"isDLed","indexDLed","saveByPremium","type","verData","idDb","typeUrl","server","name",
			"extension","url","serverThumb","nameThumb","extensionThumb","urlThumb","width",
			"height","length","duration","int1","int2","int3","int4","int5","txt1","txt2","txt3",
			"txt4","txt5"};

		public static int countVideos(int idRcm,int verData)
		{
			return(int)DatabaseUtils.queryNumEntries(BkgDatabase.getDatabase(),"tblDataVideoRcm",
				"idAlbum=?"+(idRcm==0 ? "" : " AND verData=?"),idRcm==0 ?
				new String[]{String.valueOf(verData)} :
				new String[]{String.valueOf(verData),String.valueOf(idRcm)});
		}

		/**
		 * The 21 placeholders here, in this order from idAlbum to isFav, are the contract for
		 * insertVideo's bind indexes, so change both together.
		 */
		public static SQLiteStatement compileInsert()
		{
			return BkgDatabase.getDatabase().compileStatement("INSERT INTO tblDataVideoRcm "+
				"(idAlbum,idData,indexData,typeUrl,server,name,extension,url,serverThumb,nameThumb,"+
				"extensionThumb,urlThumb,type,isDLed,verData,idDb,width,height,length,duration,"+
				"isFav) VALUES "+"(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
		}

		/**
		 * The album id is placed into the SQL text when the statement is compiled, so one
		 * statement serves one album. It pairs with updateRowVerData, which binds type, verData
		 * and idDb in that order. Only rows of that album whose idDb equals the third bind are
		 * changed.
		 */
		public static SQLiteStatement compileUpdateType(int idRcm)
		{
			return BkgDatabase.getDatabase().compileStatement(
				"UPDATE tblDataVideoRcm SET type=?,verData=? WHERE idAlbum="+idRcm+
					" AND idDb=?;");
		}

		/**
		 * Pairs with updateTypeUrl, which binds typeUrl, verData, idDb.
		 */
		public static SQLiteStatement compileUpdateTypeUrl(int idRcm)
		{
			return BkgDatabase.getDatabase().compileStatement(
				"UPDATE tblDataVideoRcm SET typeUrl=?,verData=? WHERE idAlbum="+idRcm+
					" AND idDb=?;");
		}

		/**
		 * Pairs with updateServerThumb, which binds typeUrl, server, serverThumb, verData, idDb.
		 */
		public static SQLiteStatement compileUpdateServer(int idAlbum)
		{
			return BkgDatabase.getDatabase().compileStatement(
				"UPDATE tblDataVideoRcm SET typeUrl=?,server=?,serverThumb=?,verData=? WHERE "+
					"idAlbum="+idAlbum+" AND idDb=?;");
		}

		/**
		 * Pairs with updateServerAndType and its six binds, starting with type.
		 */
		public static SQLiteStatement compileUpdateServerFields(int idRcm)
		{
			return BkgDatabase.getDatabase().compileStatement("UPDATE tblDataVideoRcm SET type=?,"+
				"typeUrl=?,server=?,serverThumb=?,verData=? WHERE idAlbum="+idRcm+" AND idDb=?;");
		}

		/**
		 * typeUrl comes before type here, which matches updateType binding typeUrl first.
		 */
		public static SQLiteStatement compileUpdateUrlType(int idRcm)
		{
			return BkgDatabase.getDatabase().compileStatement(
				"UPDATE tblDataVideoRcm SET typeUrl=?,type=?,verData=? WHERE idAlbum="+idRcm+
					" AND idDb=?;");
		}

		/**
		 * Sorting verData in descending order makes the first row the album's highest verData.
		 * Rows with verData 2, 5 and 3 give 5. The result is 0 when the album has no rows or the
		 * query or read fails.
		 */
		public static int getMaxVerData(int idRcm)
		{
			try
			{
				final Cursor cursor=BkgDatabase.getDatabase().query("tblDataVideoRcm",
					new String[]{"verData"},"idAlbum=?",new String[]{String.valueOf(idRcm)},null,
					null,"verData DESC");
				try
				{
					return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("verData")) :
						0;
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					cursor.close();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return 0;
		}

		/**
		 * Reads one page of an album's visible videos, starting at row currentRow: rows with type
		 * above -1, type at most maxType when maxType is positive, and verData at most
		 * album.getVerData(), ordered by indexData descending. Up to limit rows become VideoEntity
		 * objects in items. When collectBannerList is true, itemsWithBanners gets videoFav first
		 * if it is non-null, then the same videos with banner placeholders between them.
		 * counterBanner, bannerIndex and reachedFirstBannerLimit are the starting state for that
		 * spacing.
		 */
		public static VideoPage loadVideoPage(MainActivity context,VideoRcmItem album,
			int currentRow,int limit,int maxType,int counterBanner,int bannerIndex,
			boolean reachedFirstBannerLimit,boolean collectBannerList,int skipLimit,int bannerLimit,
			int maxBannerRetry,VideoEntity videoFav)
		{
			// A maxType of 0 or less drops the upper type bound; album.id and the verData limit
			// are joined in as numbers.
			final Cursor cursor=BkgDatabase.getDatabase().query("tblDataVideoRcm",columns,
				"type>-1 AND "+(maxType>0 ? "type<="+maxType+" AND " : "")+"idAlbum"+"="+album.id+
					" AND "+"verData"+"<="+album.getVerData(),null,null,null,"indexData DESC");
			try
			{
				final VideoPage videoPage=new VideoPage();
				try
				{
					// When currentRow is at or past the row count, moveToPosition fails and
					// nothing is assigned to items or itemsWithBanners. The cursor then sits after
					// the last row, so reachedEnd becomes true.
					if(cursor.moveToPosition(currentRow))
					{
						final ArrayList<VideoEntity> arrVideo=new ArrayList<>();
						ArrayList<VideoEntity> arrBanner=null;
						if(collectBannerList)
						{
							arrBanner=new ArrayList<>();
							if(videoFav!=null)
								arrBanner.add(videoFav);
						}
						// Counts only real videos, so banner placeholders do not use up the page
						// limit.
						int counter=0;
						do
						{
							final VideoEntity video=new VideoEntity();
							video.id=cursor.getInt(cursor.getColumnIndex("id"));
							video.idAlbum=cursor.getInt(cursor.getColumnIndex("idAlbum"));
							video.idDb=cursor.getInt(cursor.getColumnIndex("idDb"));

							video.idData=cursor.getString(cursor.getColumnIndex("idData"));
							video.indexData=cursor.getInt(cursor.getColumnIndex("indexData"));
							video.typeUrl=cursor.getInt(cursor.getColumnIndex("typeUrl"));
							video.server=cursor.getString(cursor.getColumnIndex("server"));
							video.extension=cursor.getString(cursor.getColumnIndex("extension"));
							video.setName(cursor.getString(cursor.getColumnIndex("name")));
							video.setUrl(context,cursor.getString(cursor.getColumnIndex("url")));
							video.serverThumb=cursor.getString(cursor.getColumnIndex("serverThumb"));
							video.extensionThumb=cursor.getString(cursor.getColumnIndex("extensionThumb"));
							video.setNameThumb(cursor.getString(cursor.getColumnIndex("nameThumb")));
							video.setUrlThumb(context,cursor.getString(cursor.getColumnIndex("urlThumb")));
							video.width=cursor.getInt(cursor.getColumnIndex("width"));
							video.height=cursor.getInt(cursor.getColumnIndex("height"));
							video.length=cursor.getInt(cursor.getColumnIndex("length"));
							video.duration=cursor.getInt(cursor.getColumnIndex("duration"));
							// The download fields are read in their own try block, so a failure
							// there, including in computeDownloadStatus, still keeps the video in
							// the page with its other fields set.
							try
							{
								video.downloaded=cursor.getInt(cursor.getColumnIndex("isDLed"));
								video.indexDownloaded=cursor.getInt(cursor.getColumnIndex("indexDLed"));
								video.saveByPremium=cursor.getInt(cursor.getColumnIndex("saveByPremium"));

								video.downloadStatus=video.computeDownloadStatus();
							}
							catch(Throwable t)
							{
								t.printStackTrace();
							}

							arrVideo.add(video);
							counter++;
							if(collectBannerList)
							{
								arrBanner.add(video);
								// Spacing example from a fresh state with skipLimit 3 and
								// bannerLimit 5: videos 1 to 3, banner, videos 4 to 8, banner,
								// videos 9 to 13, banner. After the first banner only bannerLimit
								// applies.
								counterBanner++;
								// a banner placeholder follows the first skipLimit items, then every bannerLimit items
								if(!reachedFirstBannerLimit&&counterBanner>=skipLimit)
								{
									final VideoEntity videoBanner=new VideoEntity();
									videoBanner.isBanner=true;
									videoBanner.bannerIndex=bannerIndex;
									arrBanner.add(videoBanner);
									// Each banner takes the current bannerIndex, which then steps
									// up and wraps to 0 on reaching maxBannerRetry; with
									// maxBannerRetry 2 the banners get 0, 1, 0, 1.
									if(++bannerIndex>=maxBannerRetry)
										bannerIndex=0;
									reachedFirstBannerLimit=true;
									counterBanner=0;
									// In a do-while, continue jumps to the loop condition, so it
									// only skips the else-if below; the limit check and moveToNext
									// still run.
									continue;
								}
								else if(counterBanner>=bannerLimit)
								{
									final VideoEntity videoBanner=new VideoEntity();
									videoBanner.isBanner=true;
									videoBanner.bannerIndex=bannerIndex;
									arrBanner.add(videoBanner);
									if(++bannerIndex>=maxBannerRetry)
										bannerIndex=0;
									counterBanner=0;
								}
							}
						}
						while(counter<limit&&cursor.moveToNext());

						videoPage.items=arrVideo;
						videoPage.itemsWithBanners=arrBanner;
					}
					// True when moveToNext ran past the last row, or when the start row was
					// already past the end. Stopping at the limit skips moveToNext and leaves the
					// cursor on the last row read. With 10 rows, start 0 and limit 10 this gives
					// false, and only the next call, with start 10, returns true with no items.
					videoPage.reachedEnd=cursor.isAfterLast();
				}
				catch(Exception e)
				{
					// A failure while reading is printed and the partly filled page is still
					// returned; items stays unassigned if the failure came before the assignment
					// above.
					e.printStackTrace();
				}
				return videoPage;
			}
			finally
			{
				try
				{
					// Runs on every exit path, including the return inside the try block.
					cursor.close();
				}
				catch(Throwable t)
				{
					t.printStackTrace();
				}
			}
		}

		/**
		 * Loads the first page: it starts at row 0 with fresh spacing state and adds no favourite
		 * item. Banners are collected only when context.isNativeEnabled() returns false, with
		 * thresholds taken from getItemsBeforeFirstAd, getItemsBetweenAds and getMaxRetry. The
		 * filter, ordering, limit and reachedEnd behave as in loadVideoPage.
		 */
		public static VideoPage loadVideoPageFromStart(MainActivity context,VideoRcmItem album,
			int limit,int maxType,int bannerIndex)
		{
			final Cursor cursor=BkgDatabase.getDatabase().query("tblDataVideoRcm",columns,
				"type>-1 AND "+(maxType>0 ? "type<="+maxType+" AND " : "")+"idAlbum"+"="+album.id+
					" AND "+"verData"+"<="+album.getVerData(),null,null,null,"indexData DESC");
			try
			{
				final VideoPage videoPage=new VideoPage();
				try
				{
					if(cursor.moveToFirst())
					{
						final boolean collectBannerList=!context.isNativeEnabled();
						int counter=0;
						int counterBanner=0;

						final ArrayList<VideoEntity> arrVideo=new ArrayList<>();
						ArrayList<VideoEntity> arrBanner=null;
						if(collectBannerList)
							arrBanner=new ArrayList<>();

						boolean reachedFirstBannerLimit=false;

						final int skipLimit=context.getItemsBeforeFirstAd();
						final int bannerLimit=context.getItemsBetweenAds();
						final int maxBannerRetry=context.getMaxRetry();

						do
						{
							final VideoEntity video=new VideoEntity();
							video.id=cursor.getInt(cursor.getColumnIndex("id"));
							video.idAlbum=cursor.getInt(cursor.getColumnIndex("idAlbum"));
							video.idDb=cursor.getInt(cursor.getColumnIndex("idDb"));

							video.idData=cursor.getString(cursor.getColumnIndex("idData"));
							video.indexData=cursor.getInt(cursor.getColumnIndex("indexData"));
							video.typeUrl=cursor.getInt(cursor.getColumnIndex("typeUrl"));
							video.server=cursor.getString(cursor.getColumnIndex("server"));
							video.extension=cursor.getString(cursor.getColumnIndex("extension"));
							video.setName(cursor.getString(cursor.getColumnIndex("name")));
							video.setUrl(context,cursor.getString(cursor.getColumnIndex("url")));
							video.serverThumb=cursor.getString(cursor.getColumnIndex("serverThumb"));
							video.extensionThumb=cursor.getString(cursor.getColumnIndex("extensionThumb"));

							video.setNameThumb(cursor.getString(cursor.getColumnIndex("nameThumb")));
							video.setUrlThumb(context,cursor.getString(cursor.getColumnIndex("urlThumb")));

							video.width=cursor.getInt(cursor.getColumnIndex("width"));
							video.height=cursor.getInt(cursor.getColumnIndex("height"));
							video.length=cursor.getInt(cursor.getColumnIndex("length"));
							video.duration=cursor.getInt(cursor.getColumnIndex("duration"));
							try
							{
								video.downloaded=cursor.getInt(cursor.getColumnIndex("isDLed"));
								video.indexDownloaded=cursor.getInt(cursor.getColumnIndex("indexDLed"));
								video.saveByPremium=cursor.getInt(cursor.getColumnIndex("saveByPremium"));

								video.downloadStatus=video.computeDownloadStatus();
							}
							catch(Throwable t)
							{
								t.printStackTrace();
							}

							arrVideo.add(video);
							counter++;
							if(collectBannerList)
							{
								arrBanner.add(video);
								counterBanner++;
								if(!reachedFirstBannerLimit&&counterBanner>=skipLimit)
								{
									final VideoEntity videoBanner=new VideoEntity();
									videoBanner.isBanner=true;
									videoBanner.bannerIndex=bannerIndex;
									arrBanner.add(videoBanner);
									if(++bannerIndex>=maxBannerRetry)
										bannerIndex=0;
									reachedFirstBannerLimit=true;
									counterBanner=0;
									continue;
								}
								else if(counterBanner>=bannerLimit)
								{
									final VideoEntity videoBanner=new VideoEntity();
									videoBanner.isBanner=true;
									videoBanner.bannerIndex=bannerIndex;
									arrBanner.add(videoBanner);
									if(++bannerIndex>=maxBannerRetry)
										bannerIndex=0;
									counterBanner=0;
								}
							}
						}
						while(counter<limit&&cursor.moveToNext());

						videoPage.items=arrVideo;
						videoPage.itemsWithBanners=arrBanner;
					}
					videoPage.reachedEnd=cursor.isAfterLast();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				return videoPage;
			}
			finally
			{
				try
				{
					cursor.close();
				}
				catch(Throwable t)
				{
					t.printStackTrace();
				}
			}
		}

		/**
		 * Sets isDLed to 1, stores indexDLed and stores saveByPremium as 1 or 0 on the row with
		 * this primary key. Returns true only if a row changed, so an unknown id or an error gives
		 * false.
		 */
		public static boolean markDownloaded(int idPrimary,int indexPosDLed,boolean byPremium)
		{
			try
			{
				final ContentValues cv=new ContentValues();
				cv.put("isDLed",1);
				cv.put("indexDLed",indexPosDLed);
				cv.put("saveByPremium",byPremium ? 1 : 0);
				return BkgDatabase.getDatabase().update("tblDataVideoRcm",cv,"id="+idPrimary,null)>0;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}

		/**
		 * Binds a statement from compileInsert; each index matches a placeholder there, for
		 * example 13 is type and 16 is idDb. All 21 values are bound on every call, so one
		 * statement can be reused across rows. New rows always start with isDLed and isFav at 0.
		 * Returns the new row id, or -1 on failure.
		 */
		public static long insertVideo(VideoEntity video,SQLiteStatement statement)
		{
			try
			{
				statement.bindLong(1,video.idAlbum);
				statement.bindString(2,BkgDatabase.textOrEmpty(video.idData));
				statement.bindLong(3,video.indexData);
				statement.bindLong(4,video.typeUrl);
				statement.bindString(5,BkgDatabase.textOrEmpty(video.server));
				statement.bindString(6,BkgDatabase.textOrEmpty(video.name));
				statement.bindString(7,BkgDatabase.textOrEmpty(video.extension));
				statement.bindString(8,BkgDatabase.textOrEmpty(video.url));
				statement.bindString(9,BkgDatabase.textOrEmpty(video.serverThumb));
				statement.bindString(10,BkgDatabase.textOrEmpty(video.nameThumb));
				statement.bindString(11,BkgDatabase.textOrEmpty(video.extensionThumb));
				statement.bindString(12,BkgDatabase.textOrEmpty(video.urlThumb));
				statement.bindLong(13,video.type);
				statement.bindLong(14,0); // isDLed
				statement.bindLong(15,video.verData);
				statement.bindLong(16,video.idDb);
				statement.bindLong(17,video.width);
				statement.bindLong(18,video.height);
				statement.bindLong(19,video.length);
				statement.bindLong(20,video.duration);
				statement.bindLong(21,0); // isFav
				return statement.executeInsert();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return -1;
			}
		}

		/**
		 * For a statement from compileUpdateType. Returns the number of changed rows, which is 0
		 * both when no row matched and when an exception was caught.
		 */
		public static int updateRowVerData(VideoEntity video,SQLiteStatement statAtom)
		{
			try
			{
				statAtom.bindLong(1,video.type);
				statAtom.bindLong(2,video.verData);
				statAtom.bindLong(3,video.idDb);
				return statAtom.executeUpdateDelete();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return 0;
			}
		}

		/**
		 * For compileUpdateTypeUrl; returns rows changed, or 0 on error.
		 */
		public static int updateTypeUrl(VideoEntity video,SQLiteStatement statAtom)
		{
			try
			{
				statAtom.bindLong(1,video.typeUrl);
				statAtom.bindLong(2,video.verData);
				statAtom.bindLong(3,video.idDb);
				return statAtom.executeUpdateDelete();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return 0;
			}
		}

		/**
		 * For compileUpdateServer. Null server strings are stored as "" so that bindString accepts
		 * them.
		 */
		public static int updateServerThumb(VideoEntity video,SQLiteStatement statAtom)
		{
			try
			{
				statAtom.bindLong(1,video.typeUrl);
				statAtom.bindString(2,BkgDatabase.textOrEmpty(video.server));
				statAtom.bindString(3,BkgDatabase.textOrEmpty(video.serverThumb));
				statAtom.bindLong(4,video.verData);
				statAtom.bindLong(5,video.idDb);
				return statAtom.executeUpdateDelete();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return 0;
			}
		}

		/**
		 * For compileUpdateServerFields, binding six values in its placeholder order.
		 */
		public static int updateServerAndType(VideoEntity video,SQLiteStatement statAtom)
		{
			try
			{
				statAtom.bindLong(1,video.type);
				statAtom.bindLong(2,video.typeUrl);
				statAtom.bindString(3,BkgDatabase.textOrEmpty(video.server));
				statAtom.bindString(4,BkgDatabase.textOrEmpty(video.serverThumb));
				statAtom.bindLong(5,video.verData);
				statAtom.bindLong(6,video.idDb);
				return statAtom.executeUpdateDelete();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return 0;
			}
		}

		/**
		 * For compileUpdateUrlType, whose SQL lists typeUrl before type, the same order as these
		 * binds.
		 */
		public static int updateType(VideoEntity video,SQLiteStatement statAtom)
		{
			try
			{
				statAtom.bindLong(1,video.typeUrl);
				statAtom.bindLong(2,video.type);
				statAtom.bindLong(3,video.verData);
				statAtom.bindLong(4,video.idDb);
				return statAtom.executeUpdateDelete();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return 0;
			}
		}
	}

	/**
	 * Reads, inserts and updates rows of the tblPhoto table.
	 */
	public static class PhotoTable
	{
		/**
		 * Projection for the photo page readers; readPhoto looks up its columns by name in this
		 * list.
		 */
		public static String[] columns={"id","idPhoto","indexPhoto","isFav","idFav","isDLed","type",
			"verData","idDb","posDL","name","width","height","idAlbumRcm","server","typeUrl",
			"url","serverT","nameThumb","urlThumb","serverO","nameO","urlO","widthO","heightO",
			"int1","int2","int3","int4","int5","txt1","txt2","txt3","txt4","txt5"};

		/**
		 * Finds the highest idFav among all photos and gives this photo that value plus one.
		 * Because loadFavPage orders by idFav descending, the newest favourite is listed first. A
		 * highest value of 7 gives 8, and a table with no rows gives 1. Returns true only if the
		 * target row changed.
		 */
		public static boolean markFavorite(int idPrimary)
		{
			try
			{
				int maxId=0;
				final Cursor cursor=BkgDatabase.getDatabase().query("tblPhoto",new String[]{"idFav"},
					null,null,null,null,"idFav DESC");
				// The cursor is closed on both branches, after the read or straight away when
				// there are no rows.
				if(cursor.moveToFirst())
					try
					{
						maxId=cursor.getInt(cursor.getColumnIndex("idFav"));
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
						cursor.close();
					}
				else
					cursor.close();

				final ContentValues cv=new ContentValues();
				cv.put("isFav",1);
				cv.put("idFav",maxId+1);
				return BkgDatabase.getDatabase().update("tblPhoto",cv,"id=?",
					new String[]{String.valueOf(idPrimary)})>0;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}

		/**
		 * Binds a statement from compileInsertPhoto, whose placeholder order, not the table's
		 * column order, sets these 22 indexes. Unlike insertVideo, isDLed comes from
		 * photo.downloaded. Returns the new row id, or -1 on failure.
		 */
		public static long insertPhoto(ImageItem photo,SQLiteStatement statAtom)
		{
			try
			{
				statAtom.bindLong(1,photo.idAlbumRcm); // idAlbumRcm
				statAtom.bindString(2,BkgDatabase.textOrEmpty(photo.idPhoto)); // idPhoto
				statAtom.bindString(3,BkgDatabase.textOrEmpty(photo.server)); // server
				statAtom.bindLong(4,photo.indexPhoto); // indexPhoto
				statAtom.bindLong(5,photo.typeUrl); //typeUrl
				statAtom.bindString(6,BkgDatabase.textOrEmpty(photo.name)); // name
				statAtom.bindString(7,BkgDatabase.textOrEmpty(photo.url)); // url
				statAtom.bindString(8,BkgDatabase.textOrEmpty(photo.serverThumb)); // serverT
				statAtom.bindString(9,BkgDatabase.textOrEmpty(photo.nameThumb)); // nameThumb
				statAtom.bindString(10,BkgDatabase.textOrEmpty(photo.urlThumb)); // urlThumb
				statAtom.bindString(11,BkgDatabase.textOrEmpty(photo.serverOriginal)); // serverO
				statAtom.bindString(12,BkgDatabase.textOrEmpty(photo.nameOriginal)); // nameO
				statAtom.bindString(13,BkgDatabase.textOrEmpty(photo.urlOriginal));// urlO
				statAtom.bindLong(14,photo.type); // type
				statAtom.bindLong(15,photo.downloaded); // isDLed
				statAtom.bindLong(16,photo.verData); // verData
				statAtom.bindLong(17,photo.idDb); // idDb
				statAtom.bindLong(18,photo.width); // width
				statAtom.bindLong(19,photo.height); // height
				statAtom.bindLong(20,photo.widthOriginal);// widthO
				statAtom.bindLong(21,photo.heightOriginal);// heightO
				statAtom.bindLong(22,photo.posDownload); // posDL
				return statAtom.executeInsert();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return -1;
			}
		}

		public static int countPhotos(int idAlbum,int idVerData)
		{
			return(int)DatabaseUtils.queryNumEntries(BkgDatabase.getDatabase(),"tblPhoto","idAlbumRcm"+
				(idVerData==0 ? "<="+idVerData : "="+idVerData)+(idAlbum==0 ? "" : " AND verData="+idAlbum));
		}

		/**
		 * Returns two ints: [0] is the lowest indexPhoto among the album's downloaded photos and
		 * [1] is 1 if such a photo exists, else 0. The flag lets a real index of 0 be told apart
		 * from no match. Indexes 4, 2 and 9 give {2,1}; no downloaded photos give {0,0}.
		 */
		public static int[] getMinDownloadedIndex(int idAlbum)
		{
			final String whereClause="idAlbumRcm="+idAlbum+" AND isDLed=1";
			final int[] resultArray=new int[2];
			try
			{
				final Cursor cursor=BkgDatabase.getDatabase().query("tblPhoto",
					new String[]{"indexPhoto"},whereClause,null,null,null,"indexPhoto ASC");
				try
				{
					if(cursor.moveToFirst())
					{
						resultArray[0]=cursor.getInt(cursor.getColumnIndex("indexPhoto"));
						resultArray[1]=1;
					}
					else
					{
						resultArray[0]=0;
						resultArray[1]=0;
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					resultArray[0]=0;
					resultArray[1]=0;
				}
				finally
				{
					cursor.close();
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				resultArray[0]=0;
				resultArray[1]=0;
			}
			return resultArray;
		}

		/**
		 * These 22 placeholders, in this order, are the contract for insertPhoto's bind indexes.
		 */
		public static SQLiteStatement compileInsertPhoto()
		{
			return BkgDatabase.getDatabase().compileStatement("INSERT INTO tblPhoto (idAlbumRcm,"+
				"idPhoto,server,indexPhoto,typeUrl,name,url,serverT,nameThumb,urlThumb,serverO,nameO,"+
				"urlO,type,isDLed,verData,idDb,width,height,widthO,heightO,posDL) VALUES (?, ?, ?, ?,"+
				" ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
		}

		/**
		 * The album id is part of the SQL; pairs with updatePhotoIndex, which binds type, verData
		 * and idDb.
		 */
		public static SQLiteStatement compileUpdatePhotoType(int albumId)
		{
			return BkgDatabase.getDatabase().compileStatement(
				"UPDATE tblPhoto SET type=?,verData=? WHERE idAlbumRcm="+albumId+
					" AND idDb=?;");
		}

		/**
		 * Pairs with updateFavIndex: the first placeholder gets the new indexPhoto and the second
		 * the row id, and the row is also marked downloaded.
		 */
		public static SQLiteStatement compileMarkDownloaded()
		{
			return BkgDatabase.getDatabase().compileStatement("UPDATE tblPhoto SET isDLed=1,"+
				"indexPhoto=? WHERE id =?;");
		}

		/**
		 * Same shape as getMinDownloadedIndex but sorted in descending order, so indexes 4, 2 and
		 * 9 give {9,1}.
		 */
		public static int[] getMaxDownloadedIndex(int idRcm)
		{
			final String whereClause="idAlbumRcm="+idRcm+" AND isDLed=1";
			final int[] resultArray=new int[2];
			try
			{
				final Cursor cursor=BkgDatabase.getDatabase().query("tblPhoto",
					new String[]{"indexPhoto"},whereClause,null,null,null,"indexPhoto DESC");
				try
				{
					if(cursor.moveToFirst())
					{
						resultArray[0]=cursor.getInt(cursor.getColumnIndex("indexPhoto"));
						resultArray[1]=1;
					}
					else
					{
						resultArray[0]=0;
						resultArray[1]=0;
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					resultArray[0]=0;
					resultArray[1]=0;
				}
				finally
				{
					cursor.close();
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				resultArray[0]=0;
				resultArray[1]=0;
			}
			return resultArray;
		}

		/**
		 * Highest verData of the album's photos, found as the first row of a descending sort; 0
		 * when there are none or on error.
		 */
		public static int getPhotoMaxVerData(int idRcm)
		{
			try
			{
				final Cursor cursor=BkgDatabase.getDatabase().query("tblPhoto",
					new String[]{"verData"},"idAlbumRcm=?",new String[]{String.valueOf(idRcm)},null,
					null,"verData DESC");
				try
				{
					return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("verData")) :
						0;
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				finally
				{
					cursor.close();
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			return 0;
		}

		/**
		 * Pages through favourite photos across all albums, newest favourite first by idFav,
		 * starting at row viewsRead. Paging, the optional leading videoFav item, banner spacing
		 * and reachedEnd work as in loadVideoPage. readPhoto is called with forFav true so each
		 * item gets its idFav.
		 */
		public static PhotoPage loadFavPage(BaseActivity context,int viewsRead,int perPage,
			int counterBanner,int bannerIndex,boolean hitFirstLimit,boolean withBannerList,
			int skipLimit,int bannerLimit,int maxBannerRetry,ImageItem videoFav)
		{
			final Cursor cursor=BkgDatabase.getDatabase().query("tblPhoto",columns,"isFav=1",null,
				null,null,"idFav DESC");
			try
			{
				final PhotoPage photoPage=new PhotoPage();
				try
				{
					if(cursor.moveToPosition(viewsRead))
					{
						final ArrayList<ImageItem> arrPhoto=new ArrayList<>();
						ArrayList<ImageItem> arrBanner=null;
						if(withBannerList)
						{
							arrBanner=new ArrayList<>();
							if(videoFav!=null)
								arrBanner.add(videoFav);
						}
						int counter=0;
						do
						{
							final ImageItem photo=BkgDatabase.PhotoTable.readPhoto(context,cursor,true);
							arrPhoto.add(photo);
							counter++;
							if(withBannerList)
							{
								arrBanner.add(photo);
								counterBanner++;
								if(!hitFirstLimit&&counterBanner>=skipLimit)
								{
									final ImageItem videoBanner=new ImageItem();
									videoBanner.isBanner=true;
									videoBanner.bannerIndex=bannerIndex;
									arrBanner.add(videoBanner);
									if(++bannerIndex>=maxBannerRetry)
										bannerIndex=0;
									hitFirstLimit=true;
									counterBanner=0;
									continue;
								}
								else if(counterBanner>=bannerLimit)
								{
									final ImageItem videoBanner=new ImageItem();
									videoBanner.isBanner=true;
									videoBanner.bannerIndex=bannerIndex;
									arrBanner.add(videoBanner);
									if(++bannerIndex>=maxBannerRetry)
										bannerIndex=0;
									counterBanner=0;
								}
							}
						}
						while(counter<perPage&&cursor.moveToNext());
						photoPage.items=arrPhoto;
						photoPage.itemsWithBanners=arrBanner;
					}
					photoPage.reachedEnd=cursor.isAfterLast();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				return photoPage;
			}
			finally
			{
				cursor.close();
			}
		}

		/**
		 * Collects up to limit ids of the album's visible photos that are not downloaded, in id
		 * order. The result is null when no row matches or on error. The do-while with ++counter
		 * means a limit of 0 or 1 still returns one id, while a limit of 3 over five matching rows
		 * returns the first three.
		 */
		public static ArrayList<Integer> listUndownloadedIds(int idRcm,int revisionDate,
			int limit,int maxType)
		{
			ArrayList<Integer> arrIds=null;
			final String strTypeQuery=maxType>0 ? "type<="+maxType+" AND " : "";
			final Cursor cursor=BkgDatabase.getDatabase().query("tblPhoto",columns,
				"type>-1 AND "+strTypeQuery+"idAlbumRcm"+(idRcm==0 ? "<=" : "=")+idRcm+
					" AND verData"+"<="+revisionDate+" AND "+"isDLed"+"=0",null,null,null,
				"id ASC,posDL DESC");
			try
			{
				if(cursor.moveToFirst())
				{
					arrIds=new ArrayList<>();
					int counter=0;
					do
					{
						arrIds.add(cursor.getInt(cursor.getColumnIndex("id")));
					}
					while(++counter<limit&&cursor.moveToNext());
					return arrIds;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				cursor.close();
			}
			return arrIds;
		}

		/**
		 * Pages through the downloaded visible photos, filtered like listUndownloadedIds but with
		 * isDLed=1 and ordered by indexPhoto ascending, from row viewsRead. Paging and banner
		 * spacing follow loadVideoPage.
		 */
		public static PhotoPage loadDownloadedPage(BaseActivity context,int idRcm,int revisionDate,
			int viewsRead,int perPage,int maxType,int counterBanner,int bannerIndex,
			boolean hitFirstLimit,boolean withBannerList,int skipLimit,int bannerLimit,
			int maxBannerRetry,ImageItem videoFav)
		{
			final String strTypeQuery=maxType>0 ? "type<="+maxType+" AND " : "";
			final Cursor cursor=BkgDatabase.getDatabase().query("tblPhoto",columns,"type>-1 AND "+
				strTypeQuery+"idAlbumRcm"+(idRcm==0 ? "<=" : "=")+idRcm+" AND verData<="+revisionDate+
				" AND isDLed=1",null,null,null,"indexPhoto ASC");
			try
			{
				final PhotoPage photoPage=new PhotoPage();
				try
				{
					if(cursor.moveToPosition(viewsRead))
					{
						final ArrayList<ImageItem> arrPhoto=new ArrayList<>();
						ArrayList<ImageItem> arrBanner=null;
						if(withBannerList)
						{
							arrBanner=new ArrayList<>();
							if(videoFav!=null)
								arrBanner.add(videoFav);
						}
						int counter=0;
						do
						{
							final ImageItem photo=BkgDatabase.PhotoTable.readPhoto(context,cursor,false);
							arrPhoto.add(photo);
							counter++;
							if(withBannerList)
							{
								arrBanner.add(photo);
								counterBanner++;
								if(!hitFirstLimit&&counterBanner>=skipLimit)
								{
									final ImageItem imgItem=new ImageItem();
									imgItem.isBanner=true;
									imgItem.bannerIndex=bannerIndex;
									arrBanner.add(imgItem);
									if(++bannerIndex>=maxBannerRetry)
										bannerIndex=0;
									hitFirstLimit=true;
									counterBanner=0;
									continue;
								}
								else if(counterBanner>=bannerLimit)
								{
									final ImageItem imgItem=new ImageItem();
									imgItem.isBanner=true;
									imgItem.bannerIndex=bannerIndex;
									arrBanner.add(imgItem);
									if(++bannerIndex>=maxBannerRetry)
										bannerIndex=0;
									counterBanner=0;
								}
							}
						}
						while(counter<perPage&&cursor.moveToNext());
						photoPage.items=arrPhoto;
						photoPage.itemsWithBanners=arrBanner;
					}
					photoPage.reachedEnd=cursor.isAfterLast();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				return photoPage;
			}
			finally
			{
				try
				{
					cursor.close();
				}
				catch(Throwable t)
				{
					t.printStackTrace();
				}
			}
		}

		/**
		 * Returns the first perPage downloaded photos without banners; null when none match or on
		 * error. Because of the do-while, a perPage of 1 or less still gives one photo.
		 */
		public static ArrayList<ImageItem> loadDownloadedList(BaseActivity context,int idRcm,
			int revisionDate,int perPage,int maxType)
		{
			final String strTypeQuery=maxType>0 ? "type<="+maxType+" AND " : "";
			final Cursor cursor=BkgDatabase.getDatabase().query("tblPhoto",columns,"type>-1 AND "+
				strTypeQuery+"idAlbumRcm"+(idRcm==0 ? "<=" : "=")+idRcm+" AND verData<="+revisionDate+
				" AND isDLed=1",null,null,null,"indexPhoto ASC");
			ArrayList<ImageItem> arrPhoto=null;
			try
			{
				if(cursor.moveToFirst())
				{
					arrPhoto=new ArrayList<>();
					int counterBanner=0;
					do
						arrPhoto.add(BkgDatabase.PhotoTable.readPhoto(context,cursor,false));
					while(++counterBanner<perPage&&cursor.moveToNext());
					return arrPhoto;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				cursor.close();
			}
			return arrPhoto;
		}

		/**
		 * Loads the first page of downloaded photos: it starts at row 0 with fresh spacing state
		 * and no leading item. Banner settings come from the activity, as in
		 * loadVideoPageFromStart.
		 */
		public static PhotoPage loadDownloadedPageRcm(BaseActivity context,int idRcm,int revisionDate,
			int perPage,int maxType,int bannerIndex)
		{
			final String strTypeQuery=maxType>0 ? "type<="+maxType+" AND " : "";
			final Cursor cursor=BkgDatabase.getDatabase().query("tblPhoto",columns,
				"type>-1 AND "+strTypeQuery+"idAlbumRcm"+(idRcm==0 ? "<=" : "=")+idRcm+
					" AND verData<="+revisionDate+" AND isDLed=1",null,null,null,"indexPhoto ASC");

			try
			{
				final PhotoPage photoPage=new PhotoPage();
				try
				{
					if(cursor.moveToFirst())
					{
						final boolean withBannerList=!context.isNativeEnabled();
						int counterBanner=0;
						final ArrayList<ImageItem> arrPhoto=new ArrayList<>();
						ArrayList<ImageItem> arrBanner=null;
						if(withBannerList)
							arrBanner=new ArrayList<>();

						boolean hitFirstLimit=false;
						final int skipLimit=context.getItemsBeforeFirstAd();
						final int bannerLimit=context.getItemsBetweenAds();
						final int maxBannerRetry=context.getMaxRetry();

						int counter=0;
						do
						{
							final ImageItem photo=BkgDatabase.PhotoTable.readPhoto(context,cursor,false);
							arrPhoto.add(photo);
							counter++;
							if(withBannerList)
							{
								arrBanner.add(photo);
								counterBanner++;
								if(!hitFirstLimit&&counterBanner>=skipLimit)
								{
									final ImageItem imgItem=new ImageItem();
									imgItem.isBanner=true;
									imgItem.bannerIndex=bannerIndex;
									arrBanner.add(imgItem);
									if(++bannerIndex>=maxBannerRetry)
										bannerIndex=0;
									hitFirstLimit=true;
									counterBanner=0;
									continue;
								}
								else if(counterBanner>=bannerLimit)
								{
									final ImageItem imgItem=new ImageItem();
									imgItem.isBanner=true;
									imgItem.bannerIndex=bannerIndex;
									arrBanner.add(imgItem);
									if(++bannerIndex>=maxBannerRetry)
										bannerIndex=0;
									counterBanner=0;
								}
							}
						}
						while(counter<perPage&&cursor.moveToNext());

						photoPage.items=arrPhoto;
						photoPage.itemsWithBanners=arrBanner;
					}
					photoPage.reachedEnd=cursor.isAfterLast();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				return photoPage;
			}
			finally
			{
				try
				{
					cursor.close();
				}
				catch(Throwable t)
				{
					t.printStackTrace();
				}
			}
		}

		/**
		 * Builds an item from the cursor's current row without moving the cursor. forFav picks
		 * whether idFav or isFav is read. When typeUrl is 1, server, serverT, nameThumb and
		 * urlThumb are skipped and keep the ImageItem defaults. url is always passed through
		 * setUrl with the context.
		 */
		public static ImageItem readPhoto(BaseActivity context,Cursor cursor,boolean forFav)
		{
			final ImageItem photo;
			photo=new ImageItem();
			photo.idAlbumRcm=cursor.getInt(cursor.getColumnIndex("idAlbumRcm"));
			photo.id=cursor.getInt(cursor.getColumnIndex("id"));
			photo.idPhoto=cursor.getString(cursor.getColumnIndex("idPhoto"));
			photo.indexPhoto=cursor.getInt(cursor.getColumnIndex("indexPhoto"));
			photo.typeUrl=cursor.getInt(cursor.getColumnIndex("typeUrl"));
			photo.name=cursor.getString(cursor.getColumnIndex("name"));
			if(forFav)
				photo.idFav=cursor.getInt(cursor.getColumnIndex("idFav"));
			else
				photo.isFav=cursor.getInt(cursor.getColumnIndex("isFav"));
			if(photo.typeUrl!=1)
			{
				photo.server=cursor.getString(cursor.getColumnIndex("server"));
				photo.serverThumb=cursor.getString(cursor.getColumnIndex("serverT"));
				photo.nameThumb=cursor.getString(cursor.getColumnIndex("nameThumb"));
				photo.setUrlThumb(context,cursor.getString(cursor.getColumnIndex("urlThumb")));
			}
			photo.setUrl(context,cursor.getString(cursor.getColumnIndex("url")));
			return photo;
		}

		/**
		 * Uses the same filter as listUndownloadedIds without its limit, so the count is the full
		 * pool those ids are taken from.
		 */
		public static int countUndownloaded(int idRcm,int revisionDate,int maxType)
		{
			final String strTypeQuery=maxType>0 ? "type<="+maxType+" AND " : "";
			return(int)DatabaseUtils.queryNumEntries(BkgDatabase.getDatabase(),"tblPhoto",
				"type>-1 AND "+strTypeQuery+"idAlbumRcm"+(idRcm==0 ? "<=" : "=")+idRcm+" AND "+
					"verData"+"<="+revisionDate+" AND "+"isDLed"+"=0");
		}

		/**
		 * Sets isFav and idFav back to 0; other favourites keep their idFav, so their relative
		 * order in loadFavPage does not change.
		 */
		public static boolean clearFavorite(int idPrimary)
		{
			try
			{
				final ContentValues cv=new ContentValues();
				cv.put("isFav",0);
				cv.put("idFav",0);
				return BkgDatabase.getDatabase().update("tblPhoto",cv,"id=?",
					new String[]{String.valueOf(idPrimary)})>0;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}

		/**
		 * For compileUpdatePhotoType; returns rows changed, or 0 on error.
		 */
		public static int updatePhotoIndex(ImageItem photo,SQLiteStatement statAtom)
		{
			try
			{
				statAtom.bindLong(1,photo.type);
				statAtom.bindLong(2,photo.verData);
				statAtom.bindLong(3,photo.idDb);
				return statAtom.executeUpdateDelete();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return 0;
			}
		}

		/**
		 * For compileMarkDownloaded: slot becomes indexPhoto and idPos picks the row id. Returns
		 * -1 on error, where the other update methods return 0.
		 */
		public static int updateFavIndex(int idPos,int slot,SQLiteStatement statAtom)
		{
			try
			{
				statAtom.bindLong(1,slot);
				statAtom.bindLong(2,idPos);
				return statAtom.executeUpdateDelete();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return-1;
			}
		}
	}
}
