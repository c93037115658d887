/*
 * Checks one CsvWriter.writeCsvRow call. Plain cells stay bare, a cell holding a comma, quote or
 * line break is wrapped in quotes with inner quotes doubled, and the row ends with "\n".
 */
package com.evsaro.counting.util;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;
import java.util.Arrays;

import org.junit.Test;

public class CsvWriterTest {

    @Test
    public void rowKeepsCommasQuotesAndLineBreaksInTheirColumn() throws Exception {
        StringWriter out = new StringWriter();
        CsvWriter.writeCsvRow(out, Arrays.asList("pipes", "12", "Lot 4, bay \"B\"", "a\nb"));
        assertEquals("pipes,12,\"Lot 4, bay \"\"B\"\"\",\"a\nb\"\n", out.toString());
    }
}
