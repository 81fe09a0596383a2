// Part of the host stand-in: the attachment file service's storage, a temporary folder. A download
// of a stored file prints the file, and for a zip each entry with its text (GBK, as written).
package kd.bos.stub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

import kd.bos.fileservice.FileItem;

public final class AttachmentFiles {
    public static final File ROOT = new File(System.getProperty("java.io.tmpdir"), "stub-attachments");

    private AttachmentFiles() {
    }

    /** Stores the item's content under its path and returns the path. */
    public static String store(FileItem item) {
        File f = new File(ROOT, item.getPath());
        try (InputStream in = item.getInputStream()) {
            f.getParentFile().mkdirs();
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("upload " + item.getPath(), e);
        }
        return item.getPath();
    }

    /** The stored file a download url names (path=...), or null. */
    public static File file(String url) {
        int i = url.indexOf("path=");
        File f = i < 0 ? null : new File(ROOT, url.substring(i + 5));
        return f != null && f.isFile() ? f : null;
    }

    /** The lines describing a downloaded file: a zip's entries and their text lines. */
    public static List<String> describe(String url) {
        List<String> lines = new ArrayList<>();
        File f = file(url);
        if (f == null || !f.getName().endsWith(".zip")) {
            return lines;
        }
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(f.toPath()))) {
            for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry()) {
                lines.add("file " + e.getName());
                for (String l : new String(IOUtils.toByteArray(zin), Charset.forName("GBK")).split("\\r?\\n")) {
                    lines.add("  " + l);
                }
            }
        } catch (IOException e) {
            lines.add("unreadable: " + e);
        }
        return lines;
    }
}
