/*
 * Checks two FileNames helpers against files that a JUnit TemporaryFolder creates and removes for
 * each test. getExtension takes only the text after the final dot of the last path segment. unzip
 * writes a zip's entries into a folder it returns and does not write an entry whose path climbs
 * out of that folder.
 */
package com.evsaro.counting.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileNamesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void extensionIsAfterTheLastDotOfTheFileName() {
        assertEquals("dv2", FileNames.getExtension("pipes.v2.dv2"));
        assertEquals("", FileNames.getExtension("temp"));
        // A dot inside a directory name, as in user.name, gives no extension, because only the
        // last segment is looked at.
        assertEquals("", FileNames.getExtension("/data/user.name/temp"));
    }

    @Test
    public void unzipStopsAtAnEntryThatLeavesTheFolder() throws Exception {
        File cnt = tmp.newFile("a.cnt");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(cnt));
        zip.putNextEntry(new ZipEntry("data"));
        zip.write("tags".getBytes());
        zip.putNextEntry(new ZipEntry("../evil"));
        zip.write("x".getBytes());
        zip.close();

        File folder = FileNames.unzip(tmp.getRoot(), cnt);

        assertEquals("tags", FileNames.readFile(new File(folder, "data").getPath()));
        assertFalse(new File(tmp.getRoot(), "evil").exists());
    }
}
