/*
 * Copies a map's entries into a new HashMap of strings and leaves the source unchanged.
 */
package ecg.analysis;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns a decoded result map into a map of strings for the listeners.
 */
public class MapConverter {

    /**
     * Each value becomes its String.valueOf text; null values stay null.
     */
    public Map<String, String> convert(Map<String, Object> source) {
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            Object value = entry.getValue();
            // For example, an Integer 72 becomes "72", and a List becomes its toString text such
            // as "[1, 2]".
            result.put(entry.getKey(), value == null ? null : String.valueOf(value));
        }
        return result;
    }
}
