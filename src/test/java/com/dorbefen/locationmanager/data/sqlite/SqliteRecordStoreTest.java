/*
 * Pins how SqliteRecordStore behaves against a real Robolectric SQLite database: the helper
 * creates an empty locations table, yet every store call fails, insert by returning false and the
 * reads, count and deletes by throwing.
 */
package com.dorbefen.locationmanager.data.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SqliteRecordStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storeOpensTheDatabaseButItsHiddenTableNameLeavesEverySqlUnreadable() throws Exception {
        SqliteRecordStore store = new SqliteRecordStore(app);
        // A second helper opens the same database file, which shows the table exists and is empty.
        assertEquals(0, DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(app).getReadableDatabase(), "locations"));

        assertFalse(store.insert(new JSONObject("{\"\":\"uuid\"}")));
        // The reads throw IllegalStateException, while count and deleteBatch throw
        // SQLiteException, the latter even with an empty list.
        assertThrows(IllegalStateException.class, store::getAllRecords);
        assertThrows(IllegalStateException.class, store::fetchAndMarkSent);
        assertThrows(SQLiteException.class, store::count);
        assertThrows(SQLiteException.class, () -> store.deleteBatch(new ArrayList()));
        store.close();
    }
}
