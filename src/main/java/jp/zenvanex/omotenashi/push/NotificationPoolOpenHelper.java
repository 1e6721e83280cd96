/*
 * Opens the SQLite file of scheduled local notifications, creating on first use one table whose
 * rows hold label, schedule, message, image, priority, time, expiry and a JSON column.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Opens the database of scheduled local notifications, with the "notification" table. */
class NotificationPoolOpenHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "omotenashi_notification.db";
    private static final int DATABASE_VERSION = 1;

    NotificationPoolOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE notification ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, label_id TEXT, schedule_at TEXT, schedule_id TEXT, "
                + "message_title TEXT, message_text TEXT, notification_id INTEGER, image_path TEXT, "
                + "extra_text TEXT, priority INTEGER, time_in_millis INTEGER, expires_at INTEGER, json TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A raised DATABASE_VERSION lands here: the table and all stored notifications are
        // dropped, not migrated, and an empty table is made.
        db.execSQL("DROP TABLE IF EXISTS notification");
        onCreate(db);
    }
}
