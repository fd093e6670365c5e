/*
 * Checked exception for JSON failures, built from either a cause or a message.
 */
package com.bradero.analytics.implementation.util.json;

@SuppressWarnings("serial")
public class JSONException extends Exception {
    public JSONException(Throwable throwable) {
        super(throwable);
    }

    public JSONException(String string) {
        super(string);
    }
}
