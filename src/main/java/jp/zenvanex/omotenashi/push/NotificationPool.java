/*
 * Stores scheduled local notifications as rows of a SQLite "notification" table opened through
 * NotificationPoolOpenHelper. add turns the caller's values into a PushLocalDataModel by building
 * a JSON object and parsing it. It then deletes any rows already holding that label, inserts the
 * new row and deletes every row whose time_in_millis is before now, so labels stay unique. Reads
 * go back through the same JSON path, rebuilding each model from the row's columns, and
 * NotificationPoolIterator walks a cursor over all rows. When a row cannot be read because a
 * column is missing, recreateDB deletes the database file and replaces _helper, so every later
 * call works on a fresh, empty database.
 */
package jp.zenvanex.omotenashi.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Calendar;
import java.util.Iterator;
import java.util.UUID;

import jp.zenvanex.omotenashi.core.OmoteLog;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationPool {
    private final Context _context;
    private final long _defaultExpireDateMilliSecond;
    /**
     * Not final because recreateDB swaps in a new helper after deleting the database file; read it
     * on each use rather than caching it.
     */
    private NotificationPoolOpenHelper _helper;

    NotificationPool(@NonNull Context context) {
        _helper = new NotificationPoolOpenHelper(context);
        _context = context;
        // Computed once per pool, so every row this instance inserts gets the same far-future
        // expires_at value.
        _defaultExpireDateMilliSecond = getMaxCalendarMilliseconds();
    }

    /**
     * Writes one row; label_id takes the model's id, and time_in_millis is the value the past-row
     * purge compares against the current time.
     */
    private void addPushLocalDataModelToDB(@NonNull PushLocalDataModel pushLocalDataModel) {
        ContentValues values = new ContentValues();
        values.put("label_id", pushLocalDataModel.getId());
        values.put("schedule_at",
                UtilDataModelHelper.getFormattedDate(pushLocalDataModel.getScheduledAt()));
        values.put("schedule_id", pushLocalDataModel.getScheduledId());
        values.put("message_title", pushLocalDataModel.getTitle());
        values.put("message_text", pushLocalDataModel.getMessage());
        values.put("notification_id", pushLocalDataModel.getNotificationId());
        values.put("image_path", pushLocalDataModel.getImagePath());
        values.put("extra_text", pushLocalDataModel.getExtraString());
        values.put("priority", pushLocalDataModel.getLocalNotificationPriority().getPriorityValue());
        values.put("time_in_millis", pushLocalDataModel.getTimeInMillis());
        // expires_at is always the fixed far-future value from the constructor, never a
        // per-notification expiry.
        values.put("expires_at", _defaultExpireDateMilliSecond);
        // The full JSON is stored as well, but reads rebuild the model from the separate columns
        // instead.
        values.put("json", pushLocalDataModel.getJsonData().toString());
        SQLiteDatabase db = _helper.getWritableDatabase();
        db.insert("notification", null, values);
    }

    /**
     * Moves a calendar in the default time zone toward the end of its range: the last year whose
     * whole span fits in a long of milliseconds (the least maximum), then the last month of that
     * year, the last day of that month and the largest HOUR and SECOND values, and returns that
     * instant in milliseconds.
     */
    private long getMaxCalendarMilliseconds() {
        Calendar calendar = Calendar.getInstance();
        // Resetting to January 1 first keeps the day valid while the year and month change, so a
        // current date such as the 31st cannot roll into another month.
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.YEAR, calendar.getLeastMaximum(Calendar.YEAR));
        calendar.set(Calendar.MONTH, calendar.getActualMaximum(Calendar.MONTH));
        // The actual maximum day is read only after year and month are set, so it reflects the
        // target month's length.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.HOUR,  calendar.getActualMaximum(Calendar.HOUR));
        calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
        return calendar.getTimeInMillis();
    }

    /**
     * Reads the row the cursor is on, so the caller must have positioned it. The schedule time
     * comes from time_in_millis, not from the formatted schedule_at text. A missing column makes
     * getColumnIndexOrThrow throw IllegalArgumentException, which is logged and becomes a null
     * return that callers treat as a damaged database.
     */
    private PushLocalDataModel getPushLocalDataModelFromCursor(Cursor cursor) {
        PushLocalDataModel pushLocalDataModel = null;
        try {
            String title = cursor.getString(cursor.getColumnIndexOrThrow("message_title"));
            String message = cursor.getString(cursor.getColumnIndexOrThrow("message_text"));
            long timeInMillis = cursor.getLong(cursor.getColumnIndexOrThrow("time_in_millis"));
            Calendar dateInput = Calendar.getInstance();
            dateInput.setTimeInMillis(timeInMillis);

            long expiresAt = cursor.getLong(cursor.getColumnIndexOrThrow("expires_at"));
            Calendar expiresAtDate = Calendar.getInstance();
            expiresAtDate.setTimeInMillis(expiresAt);
            String label = cursor.getString(cursor.getColumnIndexOrThrow("label_id"));
            int priority = cursor.getInt(cursor.getColumnIndexOrThrow("priority"));
            LocalNotificationPriority localNotificationPriority = LocalNotificationPriority.PRIORITY_FROM_VALUE(priority);
            int notificationId = cursor.getInt(cursor.getColumnIndexOrThrow("notification_id"));
            String imagePath = cursor.getString(cursor.getColumnIndexOrThrow("image_path"));
            String extraText = cursor.getString(cursor.getColumnIndexOrThrow("extra_text"));
            String scheduleId = cursor.getString(cursor.getColumnIndexOrThrow("schedule_id"));
            pushLocalDataModel = getPushLocalDataModelFromData(title, message, dateInput, label, localNotificationPriority, notificationId, imagePath, extraText, scheduleId);
        } catch (IllegalArgumentException exception) {
            OmoteLog.e("in-app local notification db : cursor may be broken");
            OmoteLog.printStackTrace(exception);
        }
        return pushLocalDataModel;
    }

    /**
     * Fills a JSON object with the LOCAL_DATA_KEY_* entries and parses it with
     * PushLocalDataModel.fromJson, so new rows and rows read back share one parsing path. Any
     * JSONException while building or parsing is logged and yields null.
     */
    @Nullable
    private PushLocalDataModel getPushLocalDataModelFromData(String title, String message, Calendar dateInput, String label,
                                                             LocalNotificationPriority localNotificationPriority,
                                                             int notificationId, String imagePath, String extraString, String scheduleId) {
        JSONObject json = new JSONObject();
        try {
            json.put(PushLocalDataModel.LOCAL_DATA_KEY_LABEL, label);
            json.put(PushLocalDataModel.LOCAL_DATA_KEY_SCHEDULED_AT, UtilDataModelHelper.getFormattedDate(dateInput));
            json.put(PushLocalDataModel.LOCAL_DATA_KEY_SCHEDULED_ID, scheduleId);
            json.put(PushLocalDataModel.LOCAL_DATA_KEY_TITLE, title);
            json.put(PushLocalDataModel.LOCAL_DATA_KEY_MESSAGE, message);
            json.put(PushLocalDataModel.LOCAL_DATA_KEY_NOTIFICATION_ID, notificationId);
            json.put(PushLocalDataModel.LOCAL_DATA_KEY_IMAGE_PATH, imagePath);
            json.put(PushLocalDataModel.LOCAL_DATA_KEY_EXTRA, extraString);
            json.put(PushLocalDataModel.LOCAL_DATA_KEY_PRIORITY, localNotificationPriority.getPriorityValue());
            // WHEN carries the same instant as SCHEDULED_AT, but as epoch milliseconds rather than
            // formatted text.
            json.put(PushLocalDataModel.LOCAL_DATA_KEY_WHEN, dateInput.getTimeInMillis());
            return PushLocalDataModel.fromJson(json);
        } catch (JSONException exception) {
            OmoteLog.e("in-app local notification db : Invalid Parameter");
            return null;
        }
    }

    /**
     * Matches rows on label_id. Only the first matching row is parsed. If that parse fails, the
     * database is recreated and false is returned, so add skips the label delete, which the now
     * empty database no longer needs.
     */
    private boolean isExistSameLabelInDB(@NonNull String label) {
        try (SQLiteDatabase db = _helper.getReadableDatabase();
             Cursor cursor = db.query(
                "notification",
                null,
                "label_id = ?",
                new String[] {label},
                null,
                null,
                null
        )) {
            if (cursor.getCount() > 0) {
                if (!cursor.moveToFirst()) {
                    OmoteLog.e("in-app local notification db : failed cursor.moveToFirst().");
                    return false;
                }
                PushLocalDataModel pushLocalDataModel = getPushLocalDataModelFromCursor(cursor);
                if (pushLocalDataModel == null) {
                    OmoteLog.e("in-app local notification db may be broken.");
                    recreateDB();
                    return false;
                }
                OmoteLog.d(pushLocalDataModel.getJsonData().toString());
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes every row whose time_in_millis is earlier than now, one row at a time by id while
     * the cursor is still open. With now at 1,000,000 ms, a row at 999,999 is removed and a row at
     * exactly 1,000,000 stays. A missing column recreates the database and stops the loop, because
     * the rows it would walk are gone with the deleted file.
     */
    private void removePassedNotificationFromDB() {
        long currentTimeMilliseconds = Calendar.getInstance().getTimeInMillis();
        try (SQLiteDatabase db = _helper.getWritableDatabase();
             Cursor cursor = db.query(
                "notification",
                new String[] {
                        "id",
                        "time_in_millis",
                        "message_text"
                },
                "time_in_millis < ?",
                new String[] {Long.toString(currentTimeMilliseconds)},
                null,
                null,
                null)) {
            if (cursor.moveToFirst()) {
                do {
                    try {
                        long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                        long timeInMillis = cursor.getLong(cursor.getColumnIndexOrThrow("time_in_millis"));
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(timeInMillis);
                        String messageText = cursor.getString(cursor.getColumnIndexOrThrow("message_text"));
                        OmoteLog.d("remove passed push data : id : " + id + " : " + UtilDataModelHelper.getFormattedDate(cal) + " : " + messageText);
                        String selection = "id = ?";
                        String[] selectionArgs = {String.valueOf(id)};
                        db.delete("notification", selection, selectionArgs);
                    } catch (IllegalArgumentException exception) {
                        OmoteLog.e("in-app local notification db : fatal error in database");
                        recreateDB();
                        break;
                    }
                } while (cursor.moveToNext());
            }
        }
    }

    /**
     * Returns null with nothing written when the model cannot be built. Every call takes a fresh
     * random UUID as schedule id, so rescheduling the same label yields a new schedule id.
     */
    public PushLocalDataModel add(String title, String message, Calendar dateInput, String label, LocalNotificationPriority localNotificationPriority,
                                  int notificationId, String imagePath, String extra) {
        String uuid = UUID.randomUUID().toString();
        PushLocalDataModel pushLocalDataModel = getPushLocalDataModelFromData(title, message, dateInput, label, localNotificationPriority,
                notificationId, imagePath, extra, uuid);
        if (pushLocalDataModel == null) {
            // Invalid Parameter
            return null;
        }
        if (isExistSameLabelInDB(label)) {
            removeNotificationFromDB(label);
        }
        addPushLocalDataModelToDB(pushLocalDataModel);
        OmoteLog.d(pushLocalDataModel.getJsonData().toString());
        // Purging runs after the insert, so a dateInput already in the past is inserted and at
        // once deleted, yet the model is still returned. Scheduling for one minute ago, for
        // example, leaves no row but gives back a non-null model.
        removePassedNotificationFromDB();
        return pushLocalDataModel;
    }

    /**
     * Concatenates every row's JSON, indented by two spaces and each followed by the platform line
     * separator. A row that fails to parse ends the listing, so later rows are left out, and JSON
     * that cannot be printed adds "JSON ERROR" in its place.
     */
    String getAllDBDescription() {
        StringBuilder checkedString = new StringBuilder();
        NotificationPoolIterator newIterator = new NotificationPoolIterator();
        while (newIterator.hasNext()) {
            PushLocalDataModel pushLocalDataModel = newIterator.next();
            if (pushLocalDataModel == null) {
                break;
            }
            try {
                checkedString.append(pushLocalDataModel.getJsonData().toString(2));
            } catch (JSONException e) {
                checkedString.append("JSON ERROR");
            }
            checkedString.append(System.lineSeparator());
        }
        return checkedString.toString();
    }

    Iterator<PushLocalDataModel> getNotificationObjectListIterator() {
        return new NotificationPoolIterator();
    }

    void printAllDB() {
        OmoteLog.d("Print All Notification DB");
        OmoteLog.d(getAllDBDescription());
    }

    /**
     * Deletes the whole database file and builds a new helper, which creates the file again on its
     * next database request, so all stored notifications are lost.
     */
    void recreateDB() {
        _context.deleteDatabase(_helper.getDatabaseName());
        _helper = new NotificationPoolOpenHelper(_context);
    }

    /**
     * Empties the table but keeps the database file, unlike recreateDB.
     */
    void removeAllNotification() {
        SQLiteDatabase db = _helper.getWritableDatabase();
        db.delete("notification", null, null);
    }

    /**
     * Deletes every row carrying the label, by id, while walking the matching cursor; a label with
     * no rows leaves the table unchanged. A missing id column recreates the database and stops.
     */
    void removeNotificationFromDB(@NonNull String label) {
        String[] projection = {
                "id",
                "label_id"
        };
        String selection = "label_id = ?";
        String[] selectionArgs = {label};

        try (SQLiteDatabase db = _helper.getReadableDatabase();
             Cursor cursor = db.query(
                "notification",
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null)) {
            if (cursor.moveToFirst()) {
                do {
                    try {
                        long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                        String deleteSelection = "id = ?";
                        String[] deleteSelectionArgs = {String.valueOf(id)};
                        db.delete("notification", deleteSelection, deleteSelectionArgs);
                    } catch (IllegalArgumentException exception) {
                        OmoteLog.e("in-app local notification db : fatal error in database");
                        recreateDB();
                        break;
                    }
                } while (cursor.moveToNext());
            }
        }
    }

    /**
     * Purges past rows first, then rows whose label equals the model's id; a null model only
     * purges.
     */
    void removePassedAndSameNotificationFromDB(@Nullable PushLocalDataModel pushLocalDataModel) {
        removePassedNotificationFromDB();
        if (pushLocalDataModel != null) {
            removeNotificationFromDB(pushLocalDataModel.getId());
        }
    }

    /**
     * Removes by the model's id only, with no purge and no null check, so the model must be
     * non-null.
     */
    void removeSameNotification(PushLocalDataModel pushLocalDataModel) {
        removeNotificationFromDB(pushLocalDataModel.getId());
    }

    /**
     * Walks a cursor over every row, opened when the iterator is created, so it shows the table as
     * it was then. next may return null for a row that cannot be parsed, and it still advances.
     * With three rows, positions 0, 1 and 2 each yield one model; the position is then 3 and
     * hasNext returns false.
     */
    private class NotificationPoolIterator implements Iterator<PushLocalDataModel> {
        private final Cursor _cursor;

        NotificationPoolIterator() {
            SQLiteDatabase db = _helper.getReadableDatabase();
            _cursor = db.query("notification",
                    null, null, null, null, null, null, null);
            _cursor.moveToFirst();
        }

        @Override
        public boolean hasNext() {
            boolean hasNext = _cursor.getCount() > _cursor.getPosition();
            // The cursor is closed once every row has been walked.
            if (!hasNext) {
                _cursor.close();
            }
            return hasNext;
        }

        @Override
        @Nullable
        public PushLocalDataModel next() {
            PushLocalDataModel pushLocalDataModel = getPushLocalDataModelFromCursor(_cursor);
            _cursor.moveToNext();
            return pushLocalDataModel;
        }
    }
}
