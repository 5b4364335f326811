// Stand-in for the Umeng push SDK's com.umeng.message.entity.UMessage (not served): a push message
// parsed from the JSON the push server sends:
//   {"display_type": "notification" | "custom",
//    "body": {"title": "...", "text": "...", "after_open": "go_app" | "go_url" | "go_activity" | "go_custom",
//             "url": "...", "activity": "...", "custom": "..."},
//    "extra": {"key": "value", ...}}
// Missing members stay null.
package com.umeng.message.entity;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UMessage {

    public String display_type;
    public String title;
    public String text;
    public String after_open;
    public String url;
    public String activity;
    public String custom;
    public Map<String, String> extra;

    private final JSONObject raw;

    public UMessage(JSONObject json) {
        raw = json;
        display_type = str(json, "display_type");
        JSONObject body = json.optJSONObject("body");
        if (body != null) {
            title = str(body, "title");
            text = str(body, "text");
            after_open = str(body, "after_open");
            url = str(body, "url");
            activity = str(body, "activity");
            custom = str(body, "custom");
        }
        JSONObject extraJson = json.optJSONObject("extra");
        if (extraJson != null) {
            extra = new HashMap<>();
            Iterator<String> keys = extraJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                extra.put(key, extraJson.optString(key));
            }
        }
    }

    /** The JSON this message was parsed from. */
    public JSONObject getRaw() {
        return raw;
    }

    private static String str(JSONObject json, String name) {
        return json.isNull(name) ? null : json.optString(name);
    }
}
