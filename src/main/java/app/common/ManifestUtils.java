package app.common;

import app.download.Manifest;
import app.sessions.SwitchLambda;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.sequences.SequencesKt;

import org.json.JSONObject;

/**
 * The moderation manifest: {"release": "...", "items": {"<kind>": {url, sha256, size, version,
 * minAppVersion, wifiOnly}}}, each entry checked by SwitchLambda case 6.
 */
public final class ManifestUtils {

    /**
     * Returns null when the text is not a manifest. Entries that fail validation are left out.
     */
    public static Manifest parseManifest(String text) {
        try {
            JSONObject root = new JSONObject(text);
            JSONObject items = root.getJSONObject("items");
            Map map = MapsKt.toMap(SequencesKt.mapNotNull(SequencesKt.asSequence(items.keys()), new SwitchLambda(items, 6)));
            return new Manifest(root.optString("release"), map);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Lowercase hex sha256 of the file's content.
     */
    public static String checksum(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            sb.append(String.format("%02x", b & 255));
        }
        return sb.toString();
    }

    /**
     * True when appVersion is at least minAppVersion, compared part by part as numbers
     * ("1.10.0" is newer than "1.9"); the digits leading each part count, a missing part is 0.
     */
    public static boolean isCompatible(String appVersion, String minAppVersion) {
        String[] have = appVersion.split("\\.");
        String[] need = minAppVersion.split("\\.");
        for (int i = 0; i < Math.max(have.length, need.length); i++) {
            long a = i < have.length ? leadingNumber(have[i]) : 0;
            long b = i < need.length ? leadingNumber(need[i]) : 0;
            if (a != b) {
                return a > b;
            }
        }
        return true;
    }

    private static long leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }
}
