package com.evsaro.counting.util;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public final class CsvWriter {
    /**
     * Escape CSV string
     *
     * @param s String
     * @return Escaped string
     */
    public static String escapeCsv(String s) {
        // Doubles each quote, e.g. a"b becomes a""b. No surrounding quotes are added, so commas or
        // line breaks are written as they are.
        if (s.contains("\"")) {
            s = s.replace("\"", "\"\"");
        }
        return s;
    }

    /**
     * Write row
     *
     * @param w  Writer
     * @param vs Values
     * @throws IOException
     */
    public static void writeCsvRow(Writer w, List<String> vs) throws IOException {
        // Each row ends with \n; an empty list writes only the line break.
        boolean first = true;
        StringBuilder builder = new StringBuilder();

        for (String value : vs) {
            if (!first) {
                builder.append(',');
            }
            builder.append(escapeCsv(value));
            first = false;
        }

        builder.append("\n");
        w.append(builder.toString());
    }
}
