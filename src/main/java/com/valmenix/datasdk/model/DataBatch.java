/*
 * Holds one batch of sensor records for a trip and turns it into JSON with Gson. The fields map to
 * the keys "TripID", "PartID" and "sensor", and the transient dataJson string is left out of the
 * output.
 */
package com.valmenix.datasdk.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Modifier;
import java.util.HashMap;

public class DataBatch {
    @SerializedName("TripID")
    private String tripId;

    @SerializedName("PartID")
    private int batchId;

    @SerializedName("sensor")
    private HashMap[] data;

    /**
     * Because it is transient, getJson never serializes it; it only holds text passed to
     * setDataJson.
     */
    private transient String dataJson;

    /**
     * Builds a new Gson on each call that skips transient fields; by Gson's default, a null tripId
     * or data is omitted rather than written as null.
     */
    public static String getJson(DataBatch dataBatch) {
        Gson gson = new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.TRANSIENT)
                .create();
        return gson.toJson(dataBatch);
    }

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public int getBatchId() {
        return batchId;
    }

    public void setBatchId(int batchId) {
        this.batchId = batchId;
    }

    public HashMap[] getData() {
        return data;
    }

    public void setData(HashMap[] data) {
        this.data = data;
    }

    public String getDataJson() {
        return dataJson;
    }

    public void setDataJson(String dataJson) {
        this.dataJson = dataJson;
    }
}
