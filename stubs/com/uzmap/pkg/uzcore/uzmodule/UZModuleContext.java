/*
 * Stand-in for the engine's call context: the JSON arguments of one script call, and the script's
 * callback, here handed to the host as a consumer of each result.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.function.Consumer;

public class UZModuleContext {

    private final JSONObject arguments;
    private final Context context;
    private Consumer<JSONObject> callback;

    public UZModuleContext(String arguments, Context context, Consumer<JSONObject> callback) {
        try {
            this.arguments = new JSONObject(arguments);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        this.context = context;
        this.callback = callback;
    }

    public int optInt(String name) {
        return arguments.optInt(name);
    }

    public JSONObject optJSONObject(String name) {
        return arguments.optJSONObject(name);
    }

    public Context getContext() {
        return context;
    }

    /** Hands the result to the callback; with delete set, the callback is dropped after it. */
    public void success(JSONObject result, boolean delete) {
        Consumer<JSONObject> target = callback;
        if (delete) {
            callback = null;
        }
        if (target != null) {
            target.accept(result);
        }
    }
}
