/*
 * Converts a record's course-to-holes map to one JSON string and back with org.json. Each course
 * becomes a key whose value is an array of objects with course, hole, par and score strings.
 * stringToMap reads those same four keys, so both methods must change together. JSON errors in
 * either direction reach the caller as IllegalArgumentException.
 */
package com.solronix.finecaddie.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The text form of a record's clubDetailsMap in the club_details_map column: a JSON object from
 * each course name to its holes, in the map's order.
 */
public class RecordJson {

    public static String mapToString(Map<String, List<RecordDetails>> map) {
        // A null map gives null text, not an empty object.
        if (map == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, List<RecordDetails>> entry : map.entrySet()) {
                JSONArray holes = new JSONArray();
                for (RecordDetails hole : entry.getValue()) {
                    holes.put(new JSONObject()
                            .put("course", hole.getCourseName())
                            .put("hole", hole.getHoleNumber())
                            .put("par", hole.getPar())
                            .put("score", hole.getScore()));
                }
                json.put(entry.getKey(), holes);
            }
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static Map<String, List<RecordDetails>> stringToMap(String text) {
        // LinkedHashMap keeps courses in the order keys() yields them.
        Map<String, List<RecordDetails>> map = new LinkedHashMap<>();
        try {
            // Text that is not a JSON object throws here, and a hole missing any of the four keys
            // throws at getString; both are rethrown as IllegalArgumentException.
            JSONObject json = new JSONObject(text);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray holes = json.getJSONArray(key);
                List<RecordDetails> list = new ArrayList<>();
                for (int i = 0; i < holes.length(); i++) {
                    JSONObject hole = holes.getJSONObject(i);
                    list.add(new RecordDetails(hole.getString("course"), hole.getString("hole"),
                            hole.getString("par"), hole.getString("score")));
                }
                map.put(key, list);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return map;
    }
}
