package com.zenraro.radio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/** The favourite stations, one row per station link. */
public class RadioDatabase extends SQLiteOpenHelper {
    private static final String TABLE = "favourites";
    private static RadioDatabase instance;
    private SQLiteDatabase database;

    private RadioDatabase(Context context) {
        super(context, "radio.db", null, 1);
    }

    public static synchronized RadioDatabase getInstance(Context context) {
        if (instance == null) instance = new RadioDatabase(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (link TEXT PRIMARY KEY, favourite INTEGER NOT NULL DEFAULT 1)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void openDatabase() {
        database = getWritableDatabase();
    }

    public synchronized void closeDatabase() {
        close();
        database = null;
    }

    public ArrayList<String> getFavouriteLinks() {
        ArrayList<String> links = new ArrayList<String>();
        try (Cursor cursor = database.query(TABLE, new String[]{"link"}, "favourite = ?", new String[]{"1"}, null, null, null)) {
            while (cursor.moveToNext()) links.add(cursor.getString(0));
        }
        return links;
    }

    public void insertFavourite(String link) {
        ContentValues values = new ContentValues();
        values.put("link", link);
        values.put("favourite", 1);
        database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteFavourite(String link) {
        database.delete(TABLE, "link = ?", new String[]{link});
    }

    public void updateFavourite(String link, int favourite) {
        ContentValues values = new ContentValues();
        values.put("favourite", favourite);
        database.update(TABLE, values, "link = ?", new String[]{link});
    }
}
