/*
 * Stand-in for the engine's result builder: collects the values of a module's callback.
 */
package com.uzmap.pkg.uzcore.external;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultMap {

    private final JSONObject result = new JSONObject();

    public void put(String key, Object value) {
        try {
            result.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public JSONObject build() {
        return result;
    }
}
