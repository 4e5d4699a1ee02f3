package br.com.galvidor.shelf.extra.utils;

import android.os.Environment;
import android.util.Pair;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Purgeable;
import br.com.galvidor.shelf.extra.model.vo.Resource;

import com.google.common.io.Files;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.util.Collection;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * File system helpers; going through an injected instance keeps file access replaceable.
 */
@Singleton
public class FileUtils {
    private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB" };

    @Inject
    public FileUtils() {
    }

    public File createFile(String path) {
        return new File(path);
    }

    public File createFile(File parent, String child) {
        return new File(parent, child);
    }

    public File appendPathToFile(File file, String path) {
        return new File(file, path);
    }

    /**
     * For example buildPath(root, "Android", "data") gives root/Android/data.
     */
    public File buildPath(File base, String... segments) {
        File result = base;
        for (String segment : segments) {
            result = new File(result, segment);
        }
        return result;
    }

    /**
     * Creates the folder and its parents when missing and returns it.
     */
    public File ensureDirExists(File dir) {
        // isDirectory is checked first because mkdirs also returns false when the folder already
        // exists. A failure is only logged, so the returned folder may still be missing.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            DpsLog.w(DpsLogCategory.UTILS, "Unable to create folder %s", dir);
        }
        return dir;
    }

    /**
     * File.canWrite is not reliable for removable storage on every device, so this writes and
     * removes a probe file instead.
     */
    public boolean canWriteCompat(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return false;
        }
        try {
            // createTempFile picks a unique name, so no existing file is touched. If the probe is
            // created but cannot be deleted, the answer is false.
            return File.createTempFile("probe", null, dir).delete();
        } catch (IOException e) {
            return false;
        }
    }

    public String readFirstLine(File file, Charset charset) throws IOException {
        return Files.readFirstLine(file, charset);
    }

    public void write(byte[] data, File file) throws IOException {
        Files.write(data, file);
    }

    public void touch(File file) throws IOException {
        Files.touch(file);
    }

    /**
     * Deletes the file or folder with all it holds and returns the number of bytes freed. With a
     * filter only the files it accepts are deleted; folders are removed once they are empty.
     */
    public long recursiveDelete(File file, FileFilter filter) {
        long bytes = 0;
        if (file.isDirectory()) {
            // listFiles gives null when the folder cannot be read. Its contents are then kept, and
            // the delete below fails.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    bytes += recursiveDelete(child, filter);
                }
            }
            // The folder is only removed once it is empty. It stays while it holds files the
            // filter rejected or could not be deleted. Its own size is never counted.
            file.delete();
        } else if (filter == null || filter.accept(file)) {
            // The length is read before the delete, since a deleted file reports 0. It counts only
            // when the delete succeeds.
            long length = file.length();
            if (file.delete()) {
                bytes += length;
            }
        }
        return bytes;
    }

    public long getAvailableSpaceOnSdCard() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }

    /**
     * Splits a byte count into a number and its unit, e.g. 1536 gives ("1.5", "KB").
     */
    public Pair<String, String> getReadableFileSize(long bytes) {
        double size = bytes;
        int unit = 0;
        // The loop stops at TB so the index stays inside SIZE_UNITS. Larger sizes stay in TB, e.g.
        // 2048 TB gives ("2,048", "TB").
        while (size >= 1024 && unit < SIZE_UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        // At most one decimal, with grouping in the default locale's symbols, e.g. 1000 gives
        // ("1,000", "B") and 1126 gives ("1.1", "KB").
        return new Pair<String, String>(new DecimalFormat("#,##0.#").format(size), SIZE_UNITS[unit]);
    }

    /**
     * File names are stored in composed (NFC) form, while paths from content may use decomposed
     * characters.
     */
    public String normalizeUnicodeInFilePath(String path) {
        return Normalizer.normalize(path, Normalizer.Form.NFC);
    }

    /**
     * Copies into destination every resource whose md5 matches a resource already stored by
     * source, so it need not be downloaded again. Each href is made relative to its root by
     * dropping its first FrontTrim characters. Returns true when at least one file was copied.
     */
    public boolean copyMatchingResourcesBetweenPurgeables(Purgeable source, Map<String, Resource> sourceResourcesByMd5,
            int hrefSourceFrontTrim, Purgeable destination, Collection<Resource> destinationResources,
            int hrefDestinationFrontTrim) throws IOException {
        boolean wasFileCopied = false;
        for (Resource resource : destinationResources) {
            // Several destination resources with the same md5 each get their own copy of the one
            // source file.
            Resource sourceResource = sourceResourcesByMd5.get(resource.md5);
            if (sourceResource == null) {
                continue;
            }
            // An href shorter than its trim throws StringIndexOutOfBoundsException and stops the
            // whole copy.
            File sourceFile = new File(source.getRoot(), sourceResource.href.substring(hrefSourceFrontTrim));
            File destinationFile = new File(destination.getRoot(), resource.href.substring(hrefDestinationFrontTrim));
            // Destination files that exist are never overwritten, and a source that is missing is
            // skipped.
            if (sourceFile.isFile() && !destinationFile.exists()) {
                // Missing parent folders under the destination root are created before the copy.
                Files.createParentDirs(destinationFile);
                Files.copy(sourceFile, destinationFile);
                wasFileCopied = true;
            }
        }
        return wasFileCopied;
    }
}
