/*
 * Stores the user's favourite videos in a single SQLite table keyed by video id. Each static
 * helper creates its own DatabaseHelper, opens a writable database, runs one insert, delete or
 * query, and closes the database before returning, so callers never open or close anything.
 * getAllFavorites rebuilds Video objects from the rows and marks them as favourites, while
 * checkFavorite and hasEntries only count rows.
 */
package bbbb.aaaa.youtubeapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {

	public static final String TABLE_FAVORITES = "favorites";
    public static final String ID = "id";
    public static final String COL_TITLE = "title";
    public static final String COL_DESCRIPTION = "des";
    public static final String COL_ETAG = "etag";
	public static final String COL_IMAGE = "image";
    /**
     * id is the primary key, so the same video cannot be stored twice; only title must be
     * non-null.
     */
    private static final String CREATE_TABLE_POSTS = "CREATE TABLE " + TABLE_FAVORITES +
            " (" + ID + " TEXT PRIMARY KEY, " +
            COL_TITLE + " TEXT NOT NULL, " +
            COL_DESCRIPTION + " TEXT, " +
            COL_ETAG + " TEXT, " + COL_IMAGE + " TEXT);";
    private static final String DB_NAME = "hem";
    /**
     * Raising DB_VERSION runs onUpgrade, which drops and recreates the table and so deletes all
     * stored favourites.
     */
    private static final int DB_VERSION = 1;
    
    public DatabaseHelper(Context context) { 
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_POSTS);
    }
   
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITES);
        onCreate(db);
    }
   
    /** Insert a video to Database */
    public static void addVideo(Context context,Video video) {
    	DatabaseHelper DB = new DatabaseHelper(context);
    	SQLiteDatabase sqlDB = DB.getWritableDatabase();
        
        ContentValues values = new ContentValues();
        values.put(ID, video.getVideoId());
        values.put(COL_TITLE, video.getTitle());
        values.put(COL_DESCRIPTION, video.getDescription());
        values.put(COL_ETAG, video.getETag());
        values.put(COL_IMAGE, video.getImagePath());
        sqlDB.insert(TABLE_FAVORITES, null, values);
        sqlDB.close();
    }
    
    /** Remove a video from Database */
    public static void removeVideo(Context context,String videoId) {
    	DatabaseHelper DB = new DatabaseHelper(context);
    	SQLiteDatabase sqlDB = DB.getWritableDatabase();
    	String selection = ID + " = ?";
        String[] selectionArgs = { videoId };
        sqlDB.delete(TABLE_FAVORITES, selection, selectionArgs);
        sqlDB.close();
    }
    
    /** Load all favorites in Database */
    public static ArrayList<Video> getAllFavorites(Context context)
    {
    	ArrayList<Video> videos = new ArrayList<Video>();
    	DatabaseHelper DB = new DatabaseHelper(context);
    	SQLiteDatabase sqlDB = DB.getWritableDatabase();
    	
        Cursor cursor = sqlDB.rawQuery("SELECT * FROM "+ TABLE_FAVORITES, null);
        if (cursor != null  && cursor.moveToFirst()) {
            while (cursor.isAfterLast() == false) {
                
            	//Get data from the cursor column
            	String id = cursor.getString(cursor.getColumnIndex(ID));
            	String title = cursor.getString(cursor.getColumnIndex(COL_TITLE));
                String description = cursor.getString(cursor.getColumnIndex(COL_DESCRIPTION));
                String etag = cursor.getString(cursor.getColumnIndex(COL_ETAG));
                String image = cursor.getString(cursor.getColumnIndex(COL_IMAGE));
            	
                //Create video object 
                Video video = new Video(id, title, description, etag, image);
                // Every stored row is a favourite, so the flag is set directly rather than looked
                // up.
                video.isFavorite = true;   
                videos.add(video);                
                cursor.moveToNext();
            }
        }
        cursor.close();
        sqlDB.close();
        return videos;
    }
    
    /** check if a video is already favourite */
    public static boolean checkFavorite(Context context,String videoId)
    {
    	boolean result = false;
		
    	DatabaseHelper DB = new DatabaseHelper(context);
    	SQLiteDatabase sqlDB = DB.getWritableDatabase();
    	Cursor cursor = sqlDB.rawQuery("SELECT * FROM " + TABLE_FAVORITES + " WHERE " + ID + " = ?",
                            new String[]{videoId});
	    if(cursor.getCount() > 0)
	    {
	        result = true;
	        cursor.close();
	        sqlDB.close();
	    }
	    else
	    {
	    	cursor.close();
	    	sqlDB.close();
	    }
		
		return result;
    }
    
    /**check if db has elements**/
    public static boolean hasEntries(Context context) 
    {
    	boolean result = false;
    	
    	DatabaseHelper DB = new DatabaseHelper(context);
    	SQLiteDatabase sqlDB = DB.getWritableDatabase();
    	Cursor cursor = sqlDB.rawQuery("SELECT * FROM "+ TABLE_FAVORITES, null);
        // Both branches close the cursor and the database, so nothing stays open whichever result
        // is returned.
        if(cursor.getCount() > 0)
	    {
	        result = true;
	        cursor.close();
	        sqlDB.close();
	    }
	    else
	    {
	    	cursor.close();
	    	sqlDB.close();
	    }
	    return result;
    }

}
