/*
 * Loads the firmware catalogue bundled in the app's assets into a map keyed by product id.
 * loadFirmware reads one of two JSON files as text, chosen by useGoMode, logs the text and parses
 * it. Every product shares the root "ver" value, and outside go mode it also shares the root
 * "path". A read failure propagates as the original throwable. A parse failure is only logged and
 * yields the entries parsed before it, possibly none.
 */
package app.firmware;

import android.content.Context;
import android.util.Log;

import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;

import kotlin.jvm.internal.Intrinsics;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FirmwareLoader {
    public static final FirmwareLoader instance = new FirmwareLoader();

    private FirmwareLoader() {
    }

    public final Map<String, FirmwareInfo> loadFirmware(Context context, boolean useGoMode) {
        Intrinsics.checkNotNullParameter(context, "context");
        
        String jsonText = readJsonText(context, useGoMode);
        Log.d("FirmwareLoader", "Read JSON " + jsonText);
        
        Map<String, FirmwareInfo> firmwareData = parseFirmware(jsonText, useGoMode);
        Log.d("FirmwareLoader", "Read FirmwareData " + firmwareData);
        
        return firmwareData;
    }

    private final String readJsonText(Context context, boolean useGoMode) {
        try {
            // The go file is not read for a root path; see parseFirmware.
            String fileName = useGoMode ? "firmware/go_metadata.json" : "firmware/metadata.json";
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName)));
            
            String result;
            try {
                StringBuilder builder = new StringBuilder();
                // Lines are appended without separators. JSON parsing tolerates this because line
                // breaks only appear as whitespace between tokens.
                Iterator<String> lines = TextStreamsKt.lineSequence(reader).iterator();
                
                while (lines.hasNext()) {
                    String line = lines.next();
                    builder.append(line);
                }
                
                result = builder.toString();
            } catch (Throwable e) {
                // closeFinally closes the reader and attaches any close error to the original as
                // suppressed before the original is rethrown.
                CloseableKt.closeFinally(reader, e);
                throw e;
            }
            // On success the reader is closed with no pending cause, so a close failure is itself
            // thrown.
            CloseableKt.closeFinally(reader, null);
            Intrinsics.checkNotNullExpressionValue(result, "BufferedReader(InputStre\u2026.toString()\n            }");
            return result;
        } catch (Throwable undeclared) {
            // An IOException from opening or reading, such as a missing asset, is rethrown
            // unchanged and unchecked through sneakyThrow.
            throw FirmwareLoader.<RuntimeException>sneakyThrow(undeclared);
        }
    }

    private final Map<String, FirmwareInfo> parseFirmware(String jsonText, boolean useGoMode) {
        // LinkedHashMap keeps products in file order. A repeated productId keeps its first
        // position but takes the later entry's values.
        Map<String, FirmwareInfo> firmwareMap = new LinkedHashMap<>();
        
        try {
            JSONObject root = new JSONObject(jsonText);
            String version = root.getString("ver");
            
            String rootPath;
            if (useGoMode) {
                // In go mode every entry gets an empty path, and "path" is never read.
                rootPath = "";
            } else {
                rootPath = root.getString("path");
            }
            
            JSONArray products = root.getJSONArray("products");
            int length = products.length();
            
            for (int i = 0; i < length; i++) {
                JSONObject product = products.getJSONObject(i);
                String description = product.getString("desc");
                String productId = product.getString("productId");
                
                Intrinsics.checkNotNullExpressionValue(productId, "productId");
                Intrinsics.checkNotNullExpressionValue(version, "ver");
                Intrinsics.checkNotNullExpressionValue(rootPath, "path");
                Intrinsics.checkNotNullExpressionValue(description, "desc");
                
                firmwareMap.put(productId, new FirmwareInfo(version, productId, rootPath, description));
            }
        } catch (Exception e) {
            Log.e("FirmwareLoader", "Cannot parse JSON!", e);
        }
        
        return firmwareMap;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so it never throws ClassCastException. The
        // RuntimeException return type lets callers write throw in front of the call.
        throw (T) thrown;
    }
}
