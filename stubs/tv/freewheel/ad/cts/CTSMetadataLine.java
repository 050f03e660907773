// Stand-in for FreeWheel AdManager's CTS metadata line (one record of the stand-in's line format, see below).
package tv.freewheel.ad.cts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's metadata format: one record a line, a type then key=value pairs, e.g.
 * "SLOT id=mid1 class=MIDROLL time=60 ads=15,15" or "CONTENT duration=600"; blank lines and lines starting with '#' are skipped.
 */
public class CTSMetadataLine {
    public final String type;
    private final Map<String, String> attributes = new HashMap<String, String>();

    private CTSMetadataLine(String type) {
        this.type = type;
    }

    public String getAttribute(String key) {
        return attributes.get(key);
    }

    public static List<CTSMetadataLine> createLineArrayFromMetadata(String[] lines) {
        List<CTSMetadataLine> result = new ArrayList<CTSMetadataLine>();
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            String[] tokens = trimmed.split("\\s+");
            CTSMetadataLine metadataLine = new CTSMetadataLine(tokens[0]);
            for (int i = 1; i < tokens.length; i++) {
                int equals = tokens[i].indexOf('=');
                if (equals > 0) {
                    metadataLine.attributes.put(tokens[i].substring(0, equals), tokens[i].substring(equals + 1));
                }
            }
            result.add(metadataLine);
        }
        return result;
    }
}
