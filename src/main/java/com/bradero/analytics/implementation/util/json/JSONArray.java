/*
 * Wraps a non-null org.json array with index reads that yield null rather than throwing.
 */
package com.bradero.analytics.implementation.util.json;

public class JSONArray {
    private org.json.JSONArray jsonArray;

    protected JSONArray(org.json.JSONArray jsonArray) throws IllegalArgumentException {
        if(jsonArray == null) {
            throw new IllegalArgumentException("JSon array is null");
        }

        this.jsonArray = jsonArray;
    }

    /**
     * Any exception from the lookup, such as an out-of-range index or a non-object element,
     * becomes null; otherwise the object is wrapped in JSON.
     */
    public JSON getJSON(int index) {
        try {
            return new JSON(jsonArray.getJSONObject(index));
        }
        catch (Exception e) {
            return null;
        }
    }

    public String getString(int index) {
        try {
            return jsonArray.getString(index);
        }
        catch (Exception e) {
            return null;
        }
    }

    public int length() {
        return jsonArray.length();
    }
}
