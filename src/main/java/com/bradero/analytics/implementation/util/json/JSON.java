package com.bradero.analytics.implementation.util.json;

import java.util.Iterator;

/**
 * Thin wrapper over an org.json object whose getters return a fallback rather than throwing.
 */
public class JSON {
    private org.json.JSONObject jsonObject;

    public JSON(org.json.JSONObject jsonObject) throws IllegalArgumentException {
        if(jsonObject == null) {
            throw new IllegalArgumentException("JSon object is null");
        }

        this.jsonObject = jsonObject;
    }

    public Iterator<String> keys() {
        return jsonObject.keys();
    }

    /**
     * The fallback is returned unless the value is a string; numbers are not converted.
     */
    public String stringForKey(String key, String fallback) {
        Object value = jsonObject.opt(key);
        return value instanceof String ? (String) value : fallback;
    }

    @Override
    public String toString() {
        return jsonObject.toString();
    }
}
