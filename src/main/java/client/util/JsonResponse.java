/*
 * Parses a JSON text with Gson into a generic map and exposes its "message", "result" and "data"
 * fields. Each accessor returns null or false when the parse produced no map.
 */
package client.util;

import com.google.gson.Gson;

import java.util.Map;

/**
 * Json Response RestAPI Message Class for Client(STClient.jar)
 */
public class JsonResponse {
    private final Map<String, Object> map;

    public JsonResponse(String json)
    {
        Gson gson = new Gson();
        map = gson.fromJson(json, Map.class);
    }

    public String getMessage() {
        if(map != null) {
            return (String) map.get("message");
        }
        return null;
    }

    /**
     * Returns false when there is no map or the "result" key is absent, so a missing flag counts
     * as failure.
     */
    public boolean isOk() {
        if(map != null) {
            Boolean result =(Boolean) map.get("result");
            if(result != null) {
                return result;
            }
        }
        return false;
    }


    public Map<String, Object> getData() {
        if(map != null) {
            // The nested "data" object is itself a Gson-built map, so callers read fields such as
            // "targetEnv" from it by key.
            return (Map<String, Object>)map.get("data");
        }
        return null;
    }


    public Map<String, Object> getResult() {
        return map;
    }
}
