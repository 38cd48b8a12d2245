/*
 * Contract for the store of recorded locations, with no behaviour of its own. In the service test,
 * a successful upload leads to delete or deleteBatch and a failed one to markUnsent or
 * markUnsentBatch.
 */
package com.dorbefen.locationmanager.data;

import java.util.List;

import org.json.JSONObject;

/**
 * Store of recorded locations waiting to be synced.
 */
public interface LocationDatabase {
    List getAllRecords();

    List fetchAndMarkSent();

    boolean markUnsent(LocationRecord record);

    boolean markUnsentBatch(List records);

    boolean markAllUnsent();

    boolean insert(JSONObject data);

    void deleteById(int locationId);

    boolean delete(LocationRecord record);

    void deleteBatch(List records);

    boolean deleteAll();

    int count();

    void close();
}
