package app.pelvatra.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Local store of received keyword notifications. MyFirebaseMessagingService adds rows through
 * MessageDbTask; ObdeNiaFragment lists them and ObdeNiaAdapter marks them read.
 */
public class NotificationDatabase extends SQLiteOpenHelper implements AutoCloseable {
    private static final String DB_NAME = "notification.db";
    private static final String TABLE = "notifications";

    public NotificationDatabase(Context context) {
        // Version 1: onCreate runs only when the file is first created, and onUpgrade never runs.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // is_readed starts at 0, and a read is stored by writing a value through
        // updateTimestampByUrl.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, message_id TEXT, title TEXT, body TEXT, keyword TEXT, url TEXT, ntype TEXT, etc TEXT, topic TEXT, raw_data TEXT, created_at INTEGER, updated_at INTEGER, is_readed INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores one message; created_at and updated_at are now, is_readed starts at 0.
     */
    public long insertNotification(Map<String, Object> values) {
        ContentValues row = new ContentValues();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // Map keys must be column names of the table. Every value is stored as its String
            // form, and null stays null.
            row.put(entry.getKey(), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
        }
        // These are put after the loop, so they replace any created_at, updated_at or is_readed in
        // the map.
        long now = System.currentTimeMillis();
        row.put("created_at", now);
        row.put("updated_at", now);
        row.put("is_readed", 0);
        // Returns the new row id, or -1 when the insert fails, for example on an unknown column.
        return getWritableDatabase().insert(TABLE, null, row);
    }

    /**
     * The newest rows first, every column as a string; null columns are left out of the map.
     */
    public List<HashMap<String, Object>> getRecentNotifications(int limit) {
        List<HashMap<String, Object>> rows = new ArrayList<>();
        // id DESC breaks ties between rows stored in the same millisecond, so the order stays
        // fixed.
        try (Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, "created_at DESC, id DESC", String.valueOf(limit))) {
            while (cursor.moveToNext()) {
                HashMap<String, Object> row = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Null columns are skipped, so readers get null from get() for them rather
                    // than an empty value.
                    if (!cursor.isNull(i)) {
                        row.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Sets column to value on the rows with this url and stamps their updated_at.
     */
    public int updateTimestampByUrl(String column, Long value, String url) {
        ContentValues row = new ContentValues();
        // column names a column, not a value. If it is updated_at, the next line overwrites it.
        row.put(column, value);
        row.put("updated_at", System.currentTimeMillis());
        // Returns how many rows changed; a url that is in no row gives 0.
        return getWritableDatabase().update(TABLE, row, "url = ?", new String[]{url});
    }
}
