/*
 * Keeps location records as rows of one SQLite table and implements LocationDatabase over it.
 * Every public method gets the writable connection through getDatabase, which opens it again if it
 * was closed, and then synchronizes on that connection object so callers on different threads take
 * turns. Incoming JSON becomes a row through toContentValues, and rows come back as LocationRecord
 * objects through toRecord. fetchAndMarkSent writes 1 into a column of the rows it returns, and
 * the markUnsent methods write 0 into a column.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.dorbefen.locationmanager.data.LocationDatabase;
import com.dorbefen.locationmanager.data.LocationRecord;
import com.dorbefen.locationmanager.data.sqlite.DatabaseHelper.Strings;

public class SqliteRecordStore implements LocationDatabase {
    private static final String TABLE_NAME = Strings.decode("");

    /**
     * Opened lazily and reopened on demand; the same object is the lock for every synchronized
     * block in this class.
     */
    private SQLiteDatabase database;
    private Context context;

    public SqliteRecordStore(Context context) {
        super();
        this.context = context;
        // Opening here means a failure to open is logged when the store is constructed rather than
        // on the first query.
        getDatabase();
    }

    private SQLiteDatabase getDatabase() {
        // When SQLiteCantOpenDatabaseException is caught it is only logged, so the field keeps
        // whatever value it had before and that value is returned.
        if (database == null || !database.isOpen()) {
            try {
                // The helper comes from a shared instance keyed on the context, and
                // getWritableDatabase creates or upgrades the schema as needed.
                DatabaseHelper helper = DatabaseHelper.getInstance(context);
                database = helper.getWritableDatabase();

                Log.i(Strings.decode(""), Strings.decode(""));
            } catch (SQLiteCantOpenDatabaseException e) {
                Log.w(Strings.decode(""), Strings.decode(""));
                e.printStackTrace();
            }
        }
        return database;
    }

    @Override
    public List getAllRecords() {
        Cursor cursor = null;
        List records = new ArrayList();
        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            try {
                // Passing null for every clause returns all columns of all rows, with no filter or
                // ordering.
                cursor = db.query(false, TABLE_NAME, null, null, null, null, null, null, null);

                while (cursor.moveToNext()) {
                    records.add(toRecord(cursor));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return records;
    }

    @Override
    public List fetchAndMarkSent() {
        Cursor cursor = null;
        List records = new ArrayList();
        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            try {
                // Only a selection clause is given, so the rows come back with all columns in the
                // order SQLite chooses.
                cursor = db.query(false,
                        TABLE_NAME,
                        null,
                        Strings.decode(""),
                        null,
                        null,
                        null,
                        null,
                        null
                );

                List<Integer> locationIds = new ArrayList<>();
                while(cursor.moveToNext()) {
                    // The id is read from column 0 by position, while toRecord finds its columns
                    // by name, so this relies on the id being the first column of the table.
                    locationIds.add(cursor.getInt(0));
                    LocationRecord record = toRecord(cursor);
                    records.add(record);
                }

                // Flag every fetched row in a single update
                ContentValues values = new ContentValues();
                values.put(Strings.decode(""), 1);

                // The collected ids are joined into the SQL text itself, so ids 4, 7 and 9 end up
                // in one clause and no selection arguments are needed.
                String sql = Strings.decode("")+TextUtils.join(Strings.decode(""), locationIds)+Strings.decode("");
                // The update runs under the same lock as the query, so no other call through this
                // store can change these rows between the read and the flag write.
                int affected = db.update(TABLE_NAME, values, sql, null);
                Log.i(Strings.decode(""), Strings.decode("")+affected+Strings.decode(""));

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return records;
    }

    @Override
    public boolean markUnsent(LocationRecord record) {
        boolean result = false;
        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            // Calling setTransactionSuccessful before endTransaction is what makes the update
            // commit.
            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put(Strings.decode(""), 0);

            // The id is passed as a bound argument, and the method returns true only when exactly
            // one row changed.
            int affected = db.update(TABLE_NAME, values, Strings.decode(""), new String[] {record.id.toString()});
            db.setTransactionSuccessful();
            db.endTransaction();

            Log.i(Strings.decode(""), Strings.decode("")+record.uuid);
            result = (affected == 1);
        }
        return result;
    }

    @Override
    public boolean markUnsentBatch(List records) {
        SQLiteDatabase db = getDatabase();
        // The ids are collected before taking the lock, so only the update itself runs while the
        // lock is held.
        List<Integer> locationIds = new ArrayList<>();
        Iterator it = records.iterator();
        while (it.hasNext()) {
            LocationRecord record = (LocationRecord) it.next();
            locationIds.add(record.id);
        }
        ContentValues values = new ContentValues();
        values.put(Strings.decode(""), 0);
        boolean result = false;
        synchronized (db) {
            db.beginTransaction();
            Integer affected = db.update(TABLE_NAME,
                    values,
                    Strings.decode("")+TextUtils.join(Strings.decode(""), locationIds)+Strings.decode(""),
                    null
            );
            // With 3 records and 3 rows updated the result is true. If one id appears twice in the
            // list, only 2 distinct rows change and 2 is not equal to 3, so the result is false.
            result = affected == records.size();
            if (result) {
                Log.i(Strings.decode(""), Strings.decode("")+affected+Strings.decode(""));
            } else {
                Log.i(Strings.decode(""), Strings.decode("")+affected+Strings.decode(""));
            }
            // The transaction commits whether or not the counts matched.
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return result;
    }

    @Override
    public boolean markAllUnsent() {
        boolean result = false;
        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put(Strings.decode(""), 0);

            // A null where clause updates every row, and the result is true only when that update
            // touched exactly one row.
            int affected = db.update(TABLE_NAME, values, null, null);
            db.setTransactionSuccessful();
            db.endTransaction();

            result = (affected == 1);
        }
        return result;
    }

    @Override
    public boolean insert(JSONObject data) {
        long result = 0;
        SQLiteDatabase db = getDatabase();
        // The conversion happens outside the lock, since it does not touch the database.
        ContentValues values = toContentValues(data);
        synchronized (db) {
            db.beginTransaction();
            // SQLiteDatabase.insert returns -1 on failure and the new row id otherwise, which is
            // why any value above -1 counts as success.
            result = db.insert(TABLE_NAME, null, values);
            try {
                // The uuid is read only for the log line, so a JSONException here is printed and
                // does not undo the insert.
                String uuid = data.getString(Strings.decode(""));
                Log.d(Strings.decode(""), Strings.decode("")+uuid);
            } catch (JSONException e) {
               e.printStackTrace();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return (result > -1);
    }

    @Override
    public void deleteById(int locationId) {
        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            db.beginTransaction();
            Log.i(Strings.decode(""), Strings.decode("")+locationId+Strings.decode(""));
            // The int id is concatenated straight into the where clause, so the clause text only
            // ever contains digits and an optional minus sign.
            db.delete(TABLE_NAME, Strings.decode("")+locationId+Strings.decode(""), null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    @Override
    public boolean delete(LocationRecord record) {
        boolean result = false;
        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            db.beginTransaction();

            // The id is bound as an argument, and the result is true only when exactly one row was
            // deleted.
            int affected = db.delete(TABLE_NAME, Strings.decode(""), new String[] {record.id.toString()});
            if (affected == 1) {
                Log.i(Strings.decode(""), Strings.decode("")+record.uuid);
            } else {
                Log.i(Strings.decode(""), Strings.decode("")+record.uuid);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            result = (affected == 1);
        }
        return result;
    }

    @Override
    public void deleteBatch(List records) {
        SQLiteDatabase db = getDatabase();
        List<Integer> locationIds = new ArrayList<>();
        Iterator it = records.iterator();
        while (it.hasNext()) {
            LocationRecord record = (LocationRecord) it.next();
            locationIds.add(record.id);
        }
        synchronized (db) {
            db.beginTransaction();
            Integer affected = db.delete(
                    TABLE_NAME,
                    Strings.decode("")+TextUtils.join(Strings.decode(""), locationIds)+Strings.decode(""),
                    null
            );
            // The sent field of every passed record is set to true only when the delete count
            // equals the list size; on a mismatch the records are left unchanged, but the deletes
            // still commit.
            if( affected == records.size() ) {
                Log.i(Strings.decode(""), Strings.decode("")+affected+Strings.decode(""));
                Iterator it2 = records.iterator();
                while (it2.hasNext()) {
                    LocationRecord record = (LocationRecord) it2.next();
                    record.sent = true;
                }
            } else {
                Log.i(Strings.decode(""), Strings.decode("")+affected+Strings.decode(""));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    @Override
    public boolean deleteAll() {
        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            db.beginTransaction();
            // A null where clause deletes every row, and the method returns true no matter how
            // many rows that was.
            db.delete(TABLE_NAME, null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return true;
    }

    @Override
    public int count() {
        int count;
        Cursor cursor = null;
        SQLiteDatabase db = getDatabase();
        String sql = Strings.decode("");
        synchronized (db) {
            try {
                // The raw query's first column of its first row is taken as the count, so the
                // query must return at least one row.
                cursor = db.rawQuery(sql, null);
                cursor.moveToFirst();
                count = cursor.getInt(0);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return count;
    }

    @Override
    public void close() {

        // Only an open connection is closed, and a later call to getDatabase will open a new one.
        if (database != null) {
            if (database.isOpen()) {
                Log.i(Strings.decode(""), Strings.decode(""));
                database.close();
            }
        }
    }

    private LocationRecord toRecord(Cursor cursor) {
        // The record receives this store, plus one int and two strings that are each looked up by
        // column name.
        LocationRecord location = new LocationRecord(
                this,
                cursor.getInt(cursor.getColumnIndex(Strings.decode(""))),
                cursor.getString(cursor.getColumnIndex(Strings.decode(""))),
                cursor.getString(cursor.getColumnIndex(Strings.decode("")))
        );
        return location;
    }

    private ContentValues toContentValues(JSONObject data) {
        ContentValues values = new ContentValues();
        try {
            // The row stores the whole JSON text, one string field taken from it and a column set
            // to 0. If getString throws, the later puts are skipped and the ContentValues holds
            // only the JSON text.
            values.put(Strings.decode(""), data.toString());
            values.put(Strings.decode(""), data.getString(Strings.decode("")));
            values.put(Strings.decode(""), 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return values;
    }
}
