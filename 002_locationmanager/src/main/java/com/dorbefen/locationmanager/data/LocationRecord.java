/*
 * Holds one stored location row: the constructor keeps the id and uuid as given and parses the
 * JSON text, and on malformed text it prints the stack trace and leaves json null.
 */
package com.dorbefen.locationmanager.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stored location: its row id, uuid and JSON.
 */
public class LocationRecord {
    public Integer id;
    public String uuid;
    public JSONObject json;
    public boolean sent;

    public LocationRecord(LocationDatabase database, int id, String json, String uuid) {
        this.id = id;
        this.uuid = uuid;
        try {
            this.json = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
