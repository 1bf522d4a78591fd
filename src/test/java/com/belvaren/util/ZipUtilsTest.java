package com.belvaren.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** The diagnostics report zips the app's folders as collected a moment before. */
@RunWith(RobolectricTestRunner.class)
public class ZipUtilsTest {

    @Test
    public void aFileGoneBeforeZippingLeavesTheFilesAfterItInTheReport() throws Exception {
        File root = new File((String) ReflectionHelpers.getStaticField(ZipUtils.class, "storageRoot"));
        File folder = new File(root, "forms");
        folder.mkdirs();
        File gone = new File(folder, "draft.xml");
        File kept = new File(folder, "catch.xml");
        Files.write(gone.toPath(), "draft".getBytes(StandardCharsets.UTF_8));
        Files.write(kept.toPath(), "40 kg tuna".getBytes(StandardCharsets.UTF_8));
        ZipUtils zipUtils = new ZipUtils();
        zipUtils.collectFiles(gone);
        zipUtils.collectFiles(kept);
        gone.delete();

        File reports = new File(root, "thorium" + File.separator + "Reports");
        reports.mkdirs();
        File report = new File(reports, "Report_599999.zip");
        zipUtils.zipReports(report.getPath());
        try (ZipFile zip = new ZipFile(report)) {
            ZipEntry entry = zip.getEntry("Report_599999/forms/catch.xml");
            assertNotNull(entry);
            assertEquals("40 kg tuna", IOUtils.toString(zip.getInputStream(entry), StandardCharsets.UTF_8));
        }
    }
}
