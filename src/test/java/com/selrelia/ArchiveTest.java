/*
 * Builds zip archives with java.util.zip and checks how they are unpacked, both by the main method
 * of com.selrelia.Test, which works on a fixed folder, and by ExtractItemsStandard.extract, which
 * returns the folder it unpacked into or null. The extract tests vary the bean's md5, unzip type
 * and version ids to decide between skipping, reusing a folder and opening a new one. Damaged data
 * and a device that refuses writes check that failures come back as null or as a
 * SevenZipException.
 */
package com.selrelia;

import com.selrelia.model.InstallTaskBean;
import com.selrelia.service.AppSdkService;
import com.selrelia.utils.ExtractItemsStandard;
import org.apache.commons.io.FileUtils;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.SevenZipException;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/** 7-Zip extraction by the archive tool Test and by ExtractItemsStandard. */
class ArchiveTest {

    /**
     * Entries that end in "/" are folders with no data; every other entry holds its own name as
     * bytes, so "docs/a.txt" unpacks to a file whose text is "docs/a.txt".
     */
    static void zip(File file, String... entries) throws Exception {
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file.toPath()))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                if (!entry.endsWith("/")) {
                    zip.write(entry.getBytes());
                }
                zip.closeEntry();
            }
        }
    }

    @Test
    void archiveToolExtractsItsArchive() throws Exception {
        // The folder is cleared first, so the only "docs_" folder afterwards is the one this run
        // made; the archive name has non-ASCII characters in it.
        File target = new File("/home/appuser/test");
        FileUtils.deleteDirectory(target);
        zip(new File(target, "test中文.zip"), "docs/", "docs/a.txt");
        com.selrelia.Test.main(new String[0]);
        // always into a new folder named after the top folder and the time
        File[] made = target.listFiles((d, name) -> name.startsWith("docs_"));
        assertEquals(1, made.length);
        assertEquals("docs/a.txt", Files.readString(new File(made[0], "docs/a.txt").toPath()));
    }

    @Test
    void singleFolderKeptAndLooseFilesGetArchiveNamedFolder() throws Exception {
        Stubs.program(); // ArchiveInstall.file in the program's directory
        File dir = Files.createTempDirectory("extract").toFile();
        File single = new File(dir, "one.zip");
        zip(single, "tool/", "tool/run.sh");
        InstallTaskBean bean = new InstallTaskBean();
        bean.setSoftwareId(5);
        bean.setSoftwareVersionId(50);
        bean.setMd5("m1");
        bean.setFile(single.getPath());
        bean.setTargetUnzipDirectory(dir.getPath() + "/out");
        // The archive holds one top folder, so the result is out/tool and not a folder named after
        // one.zip.
        assertEquals(dir.getPath() + "/out/tool", ExtractItemsStandard.extract(bean, 2));
        // run.sh is deleted so that the next extract shows whether unpacking really happened.
        assertTrue(new File(dir, "out/tool/run.sh").delete());

        // recorded with the same md5: skipped; with another md5: into a new folder
        bean.setUnzipFolderPath(dir.getPath() + "/out/tool");
        // Records the archive as unpacked at out/tool with md5 m1.
        AppSdkService.insertArchiveBean(bean);
        bean.setUnzipType(null); // checkToUnzip keeps its answer on the bean
        assertEquals(dir.getPath() + "/out/tool", ExtractItemsStandard.extract(bean, 2));
        // The same md5 returns the recorded folder without unpacking, so run.sh stays gone.
        assertFalse(new File(dir, "out/tool/run.sh").exists());
        bean.setMd5("m2");
        bean.setUnzipType(null);
        // A different md5 unpacks beside the recorded folder, into one whose name starts with
        // "tool_".
        assertTrue(ExtractItemsStandard.extract(bean, 2).startsWith(dir.getPath() + "/out/tool_"));
        // A new version id keeps the next archive from matching the record made above.
        bean.setSoftwareVersionId(51);
        bean.setUnzipType(null);

        File loose = new File(dir, "two.zip");
        zip(loose, "a.txt", "b.txt");
        bean.setFile(loose.getPath());
        // Files with no common top folder go into a folder named after the archive, here "two".
        assertEquals(dir.getPath() + "/out/two", ExtractItemsStandard.extract(bean, 2));
        assertTrue(new File(dir, "out/two/b.txt").exists());

        bean.setFile(dir.getPath() + "/missing.zip");
        // An archive that does not exist gives null.
        assertNull(ExtractItemsStandard.extract(bean, 2));
    }

    @Test
    void repeatedFailedOrUnwrittenExtraction() throws Exception {
        File dir = Files.createTempDirectory("again").toFile();
        File zip = new File(dir, "again.zip");
        zip(zip, "again/", "again/a.txt");
        InstallTaskBean bean = new InstallTaskBean();
        bean.setFile(zip.getPath());
        bean.setTargetUnzipDirectory(dir.getPath() + "/out");
        // The unzip type is set once and never reset, so both extracts below run with the same
        // type.
        bean.setUnzipType(1);
        ExtractItemsStandard.extract(bean, 2);
        // a second unzip into the same folder replaces the files
        assertEquals(dir.getPath() + "/out/again", ExtractItemsStandard.extract(bean, 2));
        assertEquals("again/a.txt", Files.readString(new File(dir, "out/again/a.txt").toPath()));

        // an entry whose data is damaged
        byte[] bytes = Files.readAllBytes(zip.toPath());
        // ISO-8859-1 maps each byte to one character, so the index is a byte offset. Thirteen
        // bytes on from the first appearance of the 11-character name lands in the entry's data,
        // and XOR with 0x55 changes that byte.
        bytes[new String(bytes, "ISO-8859-1").indexOf("again/a.txt") + 13] ^= 0x55;
        Files.write(zip.toPath(), bytes);
        assertNull(ExtractItemsStandard.extract(bean, 2));

        // /dev/full fails every write as a full disk does
        zip(zip, "full");
        try (RandomAccessFile raf = new RandomAccessFile(zip, "r");
                IInArchive in = SevenZip.openInArchive(null, new RandomAccessFileInStream(raf))) {
            // Both callbacks must let the write failure out as a SevenZipException rather than
            // finish quietly.
            assertThrows(SevenZipException.class,
                    () -> in.extract(new int[] {0}, false, new com.selrelia.Test.MyExtractCallback(in, "/dev", 1)));
            assertThrows(SevenZipException.class,
                    () -> in.extract(new int[] {0}, false, new ExtractItemsStandard.MyExtractCallback(in, "/dev", 1)));
        }
    }
}
