/*
 * Copies nine fields of one ApplicationExitInfo into a map keyed by field name, for sending to
 * Dart.
 */
package app.common;

import android.app.ApplicationExitInfo;

import java.util.LinkedHashMap;
import java.util.Map;

/** Turns an ApplicationExitInfo record into the map sent to Dart. */
public final class ExitInfoMapper {
    private ExitInfoMapper() {
    }

    public static Map<String, Object> toMap(ApplicationExitInfo info) {
        // Insertion order is kept; reason and importance stay raw int codes, timestamp is in epoch
        // milliseconds, and pss and rss are in kilobytes.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("timestamp", info.getTimestamp());
        map.put("pid", info.getPid());
        map.put("processName", info.getProcessName());
        map.put("reason", info.getReason());
        map.put("status", info.getStatus());
        map.put("importance", info.getImportance());
        map.put("pss", info.getPss());
        map.put("rss", info.getRss());
        map.put("description", info.getDescription());
        return map;
    }
}
