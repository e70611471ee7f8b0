/*
 * Maps each bundle URL path to a folder under the root: get only checks that the folder exists,
 * and put unpacks a gzip-compressed tar into a sibling ".new" folder, deletes the old folder and
 * renames the new one into place. The tar reader walks 512-byte headers, rebuilds each entry name
 * from its prefix and name fields, rejects names that resolve outside the target folder, writes
 * files and folders, and skips other entry types together with their padding.
 */
package com.midavel.android.cache;

import android.support.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;

/**
 * Unpacked web bundles (.tar.gz archives of a web page's files), one folder per bundle URL path
 * under the cache root. A page shows a bundle by loading "&lt;path&gt;/__bundle__/index.html",
 * whose files the web view client serves from the bundle's folder.
 */
public class WebBundleCache {

    public static class BundleDescriptor {
        private final File sourceDir;
        private final String urlPath;

        BundleDescriptor(File sourceDir, String urlPath) {
            this.sourceDir = sourceDir;
            this.urlPath = urlPath;
        }

        public File getSourceDir() {
            return sourceDir;
        }

        /** The URL path that opens the bundle's start page. */
        public String getUrlPath() {
            // For example, path "/mobile/app" gives "/mobile/app/__bundle__/index.html".
            return urlPath + "/__bundle__/index.html";
        }
    }

    private final File root;

    WebBundleCache(File root) {
        this.root = root;
    }

    private File dir(String urlPath) {
        // Leading and trailing slashes are stripped, so "/mobile/app/" maps to the folder
        // "mobile/app" under the root.
        return new File(root, urlPath.replaceAll("^/+|/+$", ""));
    }

    @Nullable
    BundleDescriptor get(String urlPath) {
        final File dir = dir(urlPath);
        // Existence of the folder is the only test; its contents are not checked.
        return dir.isDirectory() ? new BundleDescriptor(dir, urlPath) : null;
    }

    /** Unpacks the archive, replacing what was kept for the path. */
    BundleDescriptor put(String urlPath, File archive) throws IOException {
        final File dir = dir(urlPath);
        final File unpacking = new File(dir.getPath() + ".new");
        // Clears any staging folder left behind by an earlier unpack that did not finish.
        FileUtils.deleteDirectory(unpacking);
        try (InputStream in = new GZIPInputStream(new BufferedInputStream(new FileInputStream(archive)))) {
            untar(in, unpacking);
        }
        // If unpacking throws, control never gets here, so the folder kept for the path stays as
        // it was.
        FileUtils.deleteDirectory(dir);
        // A failed rename throws after the old folder is already deleted, so get then returns null
        // for this path.
        if (!unpacking.renameTo(dir)) {
            throw new IOException("cannot move bundle to " + dir);
        }
        return new BundleDescriptor(dir, urlPath);
    }

    /** Reads ustar entries: 512-byte headers, regular files and folders only. */
    private static void untar(InputStream in, File target) throws IOException {
        // The trailing separator keeps a sibling such as "bundle2" from passing the prefix test
        // for "bundle".
        final String targetPath = target.getCanonicalPath() + File.separator;
        final byte[] header = new byte[512];
        // Stops at a short read or at a header whose first byte is zero, as the zero blocks at a
        // tar's end are.
        while (IOUtils.read(in, header) == 512 && header[0] != 0) {
            String name = text(header, 0, 100);
            final String prefix = text(header, 345, 155);
            // Long ustar names are split, the prefix at offset 345 being joined in front with a
            // slash.
            if (!prefix.isEmpty()) name = prefix + "/" + name;
            final String sizeText = text(header, 124, 12).trim();
            // The size field is octal text, for example "00000001750" is 1000 bytes.
            final long size = sizeText.isEmpty() ? 0 : Long.parseLong(sizeText, 8);
            final char type = (char) header[156];
            final File file = new File(target, name);
            // A name such as "../x" resolves outside the target, and the exception aborts the
            // whole put.
            if (!file.getCanonicalPath().startsWith(targetPath)) {
                throw new IOException("entry outside the bundle: " + name);
            }
            if (type == '5') {
                file.mkdirs();
            } else if (type == '0' || type == 0) {
                file.getParentFile().mkdirs();
                final BoundedInputStream entry = new BoundedInputStream(in, size);
                // Stops closing the entry stream from closing the whole archive stream, which the
                // loop still reads.
                entry.setPropagateClose(false);
                FileUtils.copyInputStreamToFile(entry, file);
            } else {
                IOUtils.skipFully(in, size);
            }
            // Data is padded to 512 bytes, for example size 1000 skips 24 bytes and size 1024
            // skips none.
            IOUtils.skipFully(in, (512 - size % 512) % 512);
        }
    }

    /**
     * Reads a field up to its first NUL or its full length, whichever comes first.
     */
    private static String text(byte[] header, int offset, int length) {
        int end = offset;
        while (end < offset + length && header[end] != 0) end++;
        return new String(header, offset, end - offset, StandardCharsets.UTF_8);
    }
}
