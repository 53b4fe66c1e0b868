/*
 * Stand-in for the APICloud engine, which no registry serves: one JavaScript call to a module.
 * Written from TtcBleManager's calls only. It holds the JSON arguments the page passed, and hands
 * each reply to the Reply the host code gave it, where the engine would call the page's function.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONArray;
import org.json.JSONObject;

public class UZModuleContext {

    /**
     * The JavaScript function given with the call: err is null for a success.
     */
    public interface Reply {
        void reply(JSONObject ret, JSONObject err);
    }

    private final JSONObject mArgs;
    private final Reply mReply;

    public UZModuleContext(JSONObject args, Reply reply) {
        mArgs = args;
        mReply = reply;
    }

    public String optString(String name) {
        return mArgs.optString(name);
    }

    public boolean optBoolean(String name) {
        return mArgs.optBoolean(name);
    }

    public boolean optBoolean(String name, boolean fallback) {
        return mArgs.optBoolean(name, fallback);
    }

    public int optInt(String name) {
        return mArgs.optInt(name);
    }

    public JSONArray optJSONArray(String name) {
        return mArgs.optJSONArray(name);
    }

    /**
     * @param delete false keeps the function for later replies, as events need
     */
    public void success(JSONObject ret, boolean delete) {
        mReply.reply(ret, null);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        mReply.reply(ret, err);
    }
}
