/*
 * Stores video records and their A/B scrap entries in the SQLite database VideoManager, whose
 * three tables (VideoFile, Scrap, Bookmark) are created together and dropped together on a version
 * change. Each public method opens the database, runs one insert, query, update or delete, and
 * closes it in a finally block, so no connection is held between calls. A SQLException is caught
 * and ignored, so a failed call shows up as a null item, an empty list or a zero result. Read
 * methods rebuild VideoFile and VideoScrap objects by cursor column index, and scrap rows refer to
 * a video only through a matching VideoId value.
 */
package com.pribenix.iduplayer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DBVideoHelper extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "VideoManager";

    // Table Names
    private static final String TABLE_VIDEOFILE = "VideoFile";
    private static final String TABLE_SCRAP = "Scrap";
    private static final String TABLE_BOOKMARK = "Bookmark";

    // Common column names
    private static final String KEY_ID = "id";

    // Video files Table - column names
    private static final String COLUM_VIDEO_ID = "VideoId";
    /**
     * The VideoId column name above is shared by all three tables, so one selection such as
     * VideoId=? works on VideoFile and Scrap alike.
     */
    private static final String COLUM_FILE_PATH = "FilePath";
    private static final String COLUM_FILE_NAME = "FileName";
    private static final String COLUM_THUMBNAIL_NAME = "ThumbnailName";
    private static final String COLUM_BOOKMARK_COUNT = "BookmarkCount";
    private static final String COLUM_SCRAP_COUNT = "ScrapCount";

    // Scrap table - column names
    private static final String COLUM_TIME_A = "TimeA";
    private static final String COLUM_TIME_B = "TimeB";
    private static final String COLUM_POS_ICON_A = "PosIconA";
    private static final String COLUM_POS_ICON_B = "PosIconB";

    // Bookmark table - column names
    private static final String COLUM_BOOKMARK_TIME = "BookmarkTime";
    private static final String COLUM_ICON_POSITION = "IconPosition";

    // Table Create Statements
    // Videofile table create statement
    private static final String CREATE_VIDEOFILE_TABLE = "CREATE TABLE " + TABLE_VIDEOFILE + "("
            + COLUM_VIDEO_ID + " INTEGER PRIMARY KEY," + COLUM_FILE_PATH + " TEXT NOT NULL,"
            + COLUM_FILE_NAME + " TEXT NOT NULL," + COLUM_THUMBNAIL_NAME + " TEXT,"
            + COLUM_BOOKMARK_COUNT + " INTEGER,"
            + COLUM_SCRAP_COUNT + " INTEGER" + ")";

    // Scrap table create statement
    private static final String CREATE_SCRAP_TABLE = "CREATE TABLE " + TABLE_SCRAP + "("
            + KEY_ID + " INTEGER PRIMARY KEY,"
            + COLUM_VIDEO_ID + " INTEGER,"
            + COLUM_TIME_A + " INTEGER," + COLUM_TIME_B + " INTEGER,"
            + COLUM_POS_ICON_A + " INTEGER," + COLUM_POS_ICON_B + " INTEGER" + ")";

    // Bookmark table create statement
    private static final String CREATE_BOOKMARK_TABLE = "CREATE TABLE " + TABLE_BOOKMARK + "("
            + KEY_ID + " INTEGER PRIMARY KEY,"
            + COLUM_VIDEO_ID + " INTEGER,"
            + COLUM_BOOKMARK_TIME + " INTEGER," + COLUM_ICON_POSITION + " INTEGER" + ")";

    /**
     * No database is opened here; the first getReadableDatabase or getWritableDatabase call
     * creates the file and runs onCreate.
     */
    public DBVideoHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    /**
     * VideoId is the INTEGER PRIMARY KEY of VideoFile, while Scrap and Bookmark hold it as a plain
     * column beside their own id key, so many scrap or bookmark rows can point at one video.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // creating required tables
        db.execSQL(CREATE_VIDEOFILE_TABLE);
        db.execSQL(CREATE_SCRAP_TABLE);
        db.execSQL(CREATE_BOOKMARK_TABLE);

    }

    /**
     * Ignores both version numbers: any version change drops all three tables and recreates them
     * empty, so every stored row is lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // on upgrade drop older tables
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_VIDEOFILE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SCRAP);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BOOKMARK);

        // create new tables
        onCreate(db);
    }

    /*
     * Create operations
     */
    public void addVideoFile(VideoFile videoFile) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            // VideoId comes from the caller, not from SQLite; because it is the primary key,
            // inserting an id that already exists adds no row, and insert reports this by
            // returning -1 rather than throwing.
            values.put(COLUM_VIDEO_ID, videoFile.getVideoId());           // VideoId
            values.put(COLUM_FILE_PATH, videoFile.getFilePath());         // FilePath
            values.put(COLUM_FILE_NAME, videoFile.getFileName());         // FileName
            values.put(COLUM_THUMBNAIL_NAME, videoFile.getThumbnailName());   // ThumbnailName
            values.put(COLUM_BOOKMARK_COUNT, videoFile.getBookmarkCount());     // BookmarkCount
            values.put(COLUM_SCRAP_COUNT, videoFile.getScrapCount());       // ScrapCount

            // inserting row
            db.insert(TABLE_VIDEOFILE, null, values);
        } catch(SQLException e) {
        } finally {
            db.close();
        }
    }

    /*
     * Read operation
     * Get one item.
     */
    public VideoFile getVideoFile(int nVideoId) {
        SQLiteDatabase db = this.getReadableDatabase();
        VideoFile videoFile = null;

        try {
            // Selects by VideoId with a bound argument; since VideoId is the key, at most one row
            // comes back.
            Cursor cursor = db.query(TABLE_VIDEOFILE, new String[] { COLUM_VIDEO_ID, COLUM_FILE_PATH,
                            COLUM_FILE_NAME, COLUM_THUMBNAIL_NAME, COLUM_BOOKMARK_COUNT, COLUM_SCRAP_COUNT },
                            COLUM_VIDEO_ID + "=?",
                            new String[] { String.valueOf(nVideoId) }, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();

                // An empty cursor skips construction, so for example getVideoFile(7) with no
                // stored id 7 returns null.
                if (cursor.getCount() > 0) {
                    // Indexes follow the projection order, 0 VideoId to 5 ScrapCount; integer
                    // columns are fetched as text and parsed back.
                    videoFile = new VideoFile(Integer.parseInt(cursor.getString(0)),
                            cursor.getString(1), cursor.getString(2),
                            cursor.getString(3), Integer.parseInt(cursor.getString(4)),
                            Integer.parseInt(cursor.getString(5)));
                }
            }

            cursor.close();

        } catch (SQLException e) {
        } finally {
            db.close();
        }

        return videoFile;
    }

    /*
     * Read operation
     * Get all items
     */
    public ArrayList<VideoFile> getAllVideoFile() {
        ArrayList<VideoFile> videoList = new ArrayList<VideoFile>();

        // SELECT * yields columns in the order of CREATE_VIDEOFILE_TABLE, which the indexes 0 to 5
        // below rely on.
        String query = "SELECT * FROM " + TABLE_VIDEOFILE;

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            Cursor cursor = db.rawQuery(query, null);

            if (cursor != null) {
                // moveToFirst is false on an empty table, so the list comes back empty, never
                // null.
                if (cursor.moveToFirst()) {
                    do {
                        VideoFile videoFile = new VideoFile();
                        videoFile.setVideoId(Integer.parseInt(cursor.getString(0)));
                        videoFile.setFilePath(cursor.getString(1));
                        videoFile.setFileName(cursor.getString(2));
                        videoFile.setThumbnailName(cursor.getString(3));
                        videoFile.setBookmarkCount(Integer.parseInt(cursor.getString(4)));
                        videoFile.setScrapCount(Integer.parseInt(cursor.getString(5)));

                        videoList.add(videoFile);
                    } while (cursor.moveToNext());
                }
            }

            cursor.close();

        } catch (SQLException e) {
        } finally {
            db.close();
        }

        return videoList;
    }

    /*
     * Update a single stored item
     */
    public int updateVideoFile(VideoFile videoFile) {
        // Returned only when a SQLException is caught; otherwise the try returns update's
        // changed-row count, and the finally block still closes the database after that value is
        // computed.
        int nResult = 0;

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            // The row is found by the object's VideoId, and VideoId is written back with that same
            // value, so this call cannot move a record to another id.
            ContentValues values = new ContentValues();
            values.put(COLUM_VIDEO_ID, videoFile.getVideoId());           // VideoId
            values.put(COLUM_FILE_PATH, videoFile.getFilePath());         // FilePath
            values.put(COLUM_FILE_NAME, videoFile.getFileName());         // FileName
            values.put(COLUM_THUMBNAIL_NAME, videoFile.getThumbnailName());   // ThumbnailName
            values.put(COLUM_BOOKMARK_COUNT, videoFile.getBookmarkCount());     // BookmarkCount
            values.put(COLUM_SCRAP_COUNT, videoFile.getScrapCount());       // ScrapCount

            // updating row
            return db.update(TABLE_VIDEOFILE, values, COLUM_VIDEO_ID + " = ?",
                    new String[]{String.valueOf(videoFile.getVideoId())});
        } catch (SQLException e) {
        } finally {
            db.close();
        }

        return nResult;
    }

    /*
     * Delete a single stored item
     */
    public void deleteVideoFile(VideoFile videoFile) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            // Only the VideoFile row is removed; scrap rows carrying the same VideoId stay until
            // deleteScrap(int) is called with that id.
            db.delete(TABLE_VIDEOFILE, COLUM_VIDEO_ID + " = ?",
                    new String[] { String.valueOf(videoFile.getVideoId()) });

        } catch (SQLException e) {
        } finally {
            db.close();
        }
    }

    /*
     * Get the size of stored items.
     */
    public int getVideoFileCount() {
        int nResult = 0;

        // The count comes from fetching every row and reading the cursor's size.
        String countQuery = "SELECT  * FROM " + TABLE_VIDEOFILE;
        SQLiteDatabase db = this.getReadableDatabase();

        try {
            Cursor cursor = db.rawQuery(countQuery, null);
            nResult = cursor.getCount();
            cursor.close();

        }  catch (SQLException e) {
        } finally {
            db.close();
        }

        // return count
        return nResult;
    }

    /*
     * Scrap DB operations
     * Create operations for scrapping
     */
    public void addScrap(VideoScrap scrap) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            // The id column is left out, so SQLite assigns it and the scrap's own id is ignored;
            // e.g. one built with the five-argument constructor (id 0) still gets a fresh key,
            // known only by reading the row back.
            ContentValues values = new ContentValues();
            values.put(COLUM_VIDEO_ID, scrap.getVideoId());        // VideoId
            values.put(COLUM_TIME_A, scrap.getTimeA());            // TimeA
            values.put(COLUM_TIME_B, scrap.getTimeB());            // TimeB
            values.put(COLUM_POS_ICON_A, scrap.getPosIconA());    // PosIconA
            values.put(COLUM_POS_ICON_B, scrap.getPosIconB());    // PosIconB

            // inserting row
            db.insert(TABLE_SCRAP, null, values);
        } catch(SQLException e) {
        } finally {
            db.close();
        }
    }

    /*
     * Read operation
     * Get one item.
     */
    public VideoScrap getScrap(int nVideoId) {
        VideoScrap scrap = null;

        SQLiteDatabase db = this.getReadableDatabase();

        try {
            // Scrap rows are not unique per VideoId, and the query sets no order; only the first
            // row returned is built into the result.
            Cursor cursor = db.query(TABLE_SCRAP, new String[] { KEY_ID, COLUM_VIDEO_ID,
                            COLUM_TIME_A, COLUM_TIME_B, COLUM_POS_ICON_A, COLUM_POS_ICON_B },
                    COLUM_VIDEO_ID + "=?", new String[] { String.valueOf(nVideoId) }, null, null, null, null);

            if (cursor != null) {
                cursor.moveToFirst();

                if (cursor.getCount() > 0) {
                    // Indexes follow the projection: 0 id, 1 VideoId, 2 TimeA, 3 TimeB, 4
                    // PosIconA, 5 PosIconB, the same order as the six-argument VideoScrap
                    // constructor.
                    scrap = new VideoScrap(Integer.parseInt(cursor.getString(0)),
                            Integer.parseInt(cursor.getString(1)),
                            Integer.parseInt(cursor.getString(2)),
                            Integer.parseInt(cursor.getString(3)),
                            Integer.parseInt(cursor.getString(4)),
                            Integer.parseInt(cursor.getString(5)));
                }
            }

            cursor.close();
        } catch (SQLException e) {
        } finally {
            db.close();
        }

        return scrap;
    }

    /*
     * Read operation
     * Get all items
     */
    public ArrayList<VideoScrap> getAllScrap() {
        ArrayList<VideoScrap> scrapList = new ArrayList<VideoScrap>();

        // SELECT * returns columns in CREATE_SCRAP_TABLE order, matching indexes 0 to 5 below; an
        // empty table gives an empty list.
        String query = "SELECT * FROM " + TABLE_SCRAP;

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            Cursor cursor = db.rawQuery(query, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        VideoScrap scrap = new VideoScrap();
                        scrap.setId(Integer.parseInt(cursor.getString(0)));
                        scrap.setVideoId(Integer.parseInt(cursor.getString(1)));
                        scrap.setTimeA(Integer.parseInt(cursor.getString(2)));
                        scrap.setTimeB(Integer.parseInt(cursor.getString(3)));
                        scrap.setPosIconA(Integer.parseInt(cursor.getString(4)));
                        scrap.setPosIconB(Integer.parseInt(cursor.getString(5)));

                        scrapList.add(scrap);
                    } while (cursor.moveToNext());
                }
            }

            cursor.close();
        } catch (SQLException e) {
        } finally {
            db.close();
        }

        return scrapList;
    }

    /*
     * Update a single stored item
     */
    public int updateScrap(VideoScrap scrap) {
        int nResult = 0;

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            // The row is matched on the scrap's id, so other scraps of the same video keep their
            // values. Returns the number of rows changed.
            ContentValues values = new ContentValues();
            values.put(COLUM_VIDEO_ID, scrap.getVideoId());        // VideoId
            values.put(COLUM_TIME_A, scrap.getTimeA());            // TimeA
            values.put(COLUM_TIME_B, scrap.getTimeB());            // TimeB
            values.put(COLUM_POS_ICON_A, scrap.getPosIconA());    // PosIconA
            values.put(COLUM_POS_ICON_B, scrap.getPosIconB());    // PosIconB

            // updating row
            return db.update(TABLE_SCRAP, values, KEY_ID + " = ?",
                    new String[]{String.valueOf(scrap.getId())});
        } catch (SQLException e) {
        } finally {
            db.close();
        }

        return nResult;
    }

    /*
     * Delete a single stored item
     */
    public void deleteScrap(VideoScrap scrap) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            // Removes only the row with scrap's id.
            db.delete(TABLE_SCRAP, KEY_ID + " = ?",
                    new String[] {String.valueOf(scrap.getId())});

        } catch (SQLException e) {
        } finally {
            db.close();
        }
    }

    /*
     * Delete a single stored item
     */
    public void deleteScrap(int nVideoId) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            // Removes every scrap of this video.
            db.delete(TABLE_SCRAP, COLUM_VIDEO_ID + " = ?",
                    new String[] {String.valueOf(nVideoId)});

        } catch (SQLException e) {
        } finally {
            db.close();
        }
    }

    /*
     * Get the size of stored items.
     */
    public int getScrapCount() {
        int nResult = 0;

        // Counts all scrap rows of every video, not those of one video.
        String countQuery = "SELECT  * FROM " + TABLE_SCRAP;
        SQLiteDatabase db = this.getReadableDatabase();

        try {
            Cursor cursor = db.rawQuery(countQuery, null);
            nResult = cursor.getCount();
            cursor.close();

        }  catch (SQLException e) {
        } finally {
            db.close();
        }

        // return count
        return nResult;
    }
}
