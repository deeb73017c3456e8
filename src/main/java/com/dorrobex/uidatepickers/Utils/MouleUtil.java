package com.dorrobex.uidatepickers.Utils;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 回调脚本
 */
public class MouleUtil {

    /** Calls back {"status": true} once. */
    public static void succes(UZModuleContext moduleContext) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("status", true);
        succes(moduleContext, result, true);
    }

    /** Calls back the values as a JSON object; with delete false the callback stays usable. */
    public static void succes(UZModuleContext moduleContext, HashMap<String, Object> values, boolean delete) {
        moduleContext.success(new JSONObject(values), delete);
    }
}
