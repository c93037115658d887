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
        // Doubles each quote, e.g. a"b becomes "a""b"; a value with a quote, comma or line break is
        // wrapped in quotes so that it stays one column.
        if (s.contains("\"")) {
            s = s.replace("\"", "\"\"");
        }
        if (s.contains("\"") || s.contains(",") || s.contains("\n") || s.contains("\r")) {
            s = "\"" + s + "\"";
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
