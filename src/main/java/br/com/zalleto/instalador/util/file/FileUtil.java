/*
 * Creates directories and extracts zip archives. Each entry's bytes are copied with fastCopy, and
 * progress is reported through InstaladorProgress as entries are written.
 */
package br.com.zalleto.instalador.util.file;

import br.com.zalleto.instalador.business.InstaladorProgress;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class FileUtil {

    /**
     * Returns true when the path already exists, even as a regular file, or when mkdirs creates it
     * together with any missing parents.
     */
    public static boolean buildDirectory(File file) {
        if (!file.exists()) {
            if (!file.mkdirs()) {
                return false;
            }
        }
        return true;
    }

    public static File UnzipArchive(File theFile, File targetDir, InstaladorProgress progress) throws IOException {
        if (!theFile.exists()) {
            throw new IOException(theFile.getAbsolutePath() + " does not exist");
        }
        if (!buildDirectory(targetDir)) {
            throw new IOException("Could not create directory: " + targetDir);
        }
        // The trailing separator makes the prefix check exact: with target /tmp/out, an entry
        // resolving to /tmp/out2/x does not pass.
        String targetPath = targetDir.getCanonicalPath() + File.separator;
        try (ZipFile zipFile = new ZipFile(theFile)) {
            List<? extends ZipEntry> zipEntries = Collections.list(zipFile.entries());
            for (int i = 0; i < zipEntries.size(); i++) {
                ZipEntry entry = zipEntries.get(i);
                File file = new File(targetDir, File.separator + entry.getName());
                // reject entries that would be written outside the target directory
                if (!file.getCanonicalPath().startsWith(targetPath)) {
                    throw new IOException("Entry outside target directory: " + entry.getName());
                }
                // Parent directories are created for every entry, so files extract correctly even
                // when the archive has no directory entries or lists them after their files.
                if (!buildDirectory(file.getParentFile())) {
                    throw new IOException("Could not create directory: " + file.getParentFile());
                }
                if (!entry.isDirectory()) {
                    fastCopy(zipFile.getInputStream(entry), new BufferedOutputStream(new FileOutputStream(file)));
                } else {
                    if (!buildDirectory(file)) {
                        throw new IOException("Could not create directory: " + file);
                    }
                }
                // Progress is set before the current entry is counted, so four entries report 0,
                // 0.25, 0.5 and 0.75, then 1 after the loop; an empty archive reports only 1.
                progress.setProgress((float) i / zipEntries.size());
            }
            progress.setProgress(1F);
        }
        // Returns the archive itself, not the extraction directory.
        return theFile;
    }

    /**
     * Copies through a 16 KiB direct buffer and closes both streams when done, because closing a
     * channel from Channels.newChannel closes its stream.
     */
    public static void fastCopy(InputStream input, OutputStream output) throws IOException {
        try (ReadableByteChannel src = Channels.newChannel(input);
                WritableByteChannel dest = Channels.newChannel(output)) {
            ByteBuffer buffer = ByteBuffer.allocateDirect(16 * 1024);
            while (src.read(buffer) != -1) {
                buffer.flip();
                dest.write(buffer);
                // compact keeps any bytes a partial write left behind, so none are lost before the
                // next read.
                buffer.compact();
            }
            // After end of input, switch the buffer back to draining and write out whatever is
            // still held.
            buffer.flip();
            while (buffer.hasRemaining()) {
                dest.write(buffer);
            }
        }
    }

}
