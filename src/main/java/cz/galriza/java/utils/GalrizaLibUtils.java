/*
 * Extracts a native JNI library bundled as a classpath resource under /lib/ into a temp folder and
 * loads it with System.load. The library file name is built from the OS name and the JVM data
 * model. The resource is compared by MD5 with any existing copy, which is rewritten under a file
 * lock only when the checksums differ. If an existing copy cannot be rewritten or loaded, numbered
 * file names are tried in turn, and each loaded path plus the temp folder are appended to a
 * caller-supplied list for later deletion.
 */
package cz.galriza.java.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

public class GalrizaLibUtils {
    /**
     * Chunk size shared by the checksum and copy loops.
     */
    private static final int READ_BUFFER_SIZE = 32768;  // 2^15

    /**
     * Maps a base name to the platform file name, e.g. "foo" on 64-bit Windows gives "foo_x64.dll"
     * and on 32-bit Linux gives "libfoo_i686.so"; any other OS or data model throws
     * RuntimeException.
     */
    private static String getJNILibraryName(String jniLibName) {
        String osArch = System.getProperty("sun.arch.data.model");
        String osName = System.getProperty("os.name");
        // The trailing space means only names such as "Windows 10" match, while the Linux branch
        // matches any name starting with "Linux".
        if (osName.startsWith("Windows ")) {
            if (osArch.equals("64")) {
                return jniLibName + "_x64.dll";
            } else if (osArch.equals("32")) {
                return jniLibName + "_Win32.dll";
            } else {
                throw new RuntimeException("System architecture " + osArch + " is not supported!");
            }
        } else if (osName.startsWith("Linux")) {
            if (osArch.equals("64")) {
                return "lib" + jniLibName + "_x86_64.so";
            } else if (osArch.equals("32")) {
                return "lib" + jniLibName + "_i686.so";
            } else {
                throw new RuntimeException("System architecture " + osArch + " is not supported!");
            }
        } else {
            throw new RuntimeException("Operating system " + osName + " is not supported!");
        }
    }

    /**
     * Returns the MD5 of every byte read until read returns 0 or -1, or null for a null stream;
     * the stream is left open for the caller to close.
     */
    private static byte[] getStreamChecksum(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return null;
        }
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("Error during file checksum running.");
        }

        byte[] buffer = new byte[READ_BUFFER_SIZE];
        int len = 0;
        while ((len = inputStream.read(buffer)) > 0) {
            md.update(buffer, 0, len);
        }

        return md.digest();
    }

    /**
     * Digests the channel from its current position onward, then rewinds it to 0 so the caller can
     * overwrite the file from its start.
     */
    private static byte[] getFileChannelChecksum(FileChannel fileChannel) throws IOException {
        if (fileChannel == null) {
            return null;
        }

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("Error during file checksum running.");
        }

        byte[] buffer = new byte[READ_BUFFER_SIZE];
        ByteBuffer bb = ByteBuffer.wrap(buffer);

        int len = 0;
        while ((len = fileChannel.read(bb)) > 0) {
            md.update(buffer, 0, len);
            // Resets the position so the next read fills the array from index 0, matching the
            // offset passed to update.
            bb.position(0);
        }
        fileChannel.position(0);

        return md.digest();
    }

    /**
     * Rewrites the destination only when its content differs from the resource. The file is
     * created first because FileChannel.open is called without CREATE. The resource is opened
     * twice because the checksum pass consumes the first stream.
     */
    private static void extractResourceFile(String resourcePath, Path destinationFile) throws IOException {
        if (!destinationFile.toFile().exists()) {
            destinationFile.toFile().createNewFile();
        }

        InputStream resourceStream = GalrizaLibUtils.class.getResourceAsStream(resourcePath);
        byte[] resourceChecksum = getStreamChecksum(resourceStream);
        resourceStream.close();

        resourceStream = GalrizaLibUtils.class.getResourceAsStream(resourcePath);
        FileChannel fileChannel = null;
        boolean error = false;
        try {
            fileChannel = FileChannel.open(destinationFile, StandardOpenOption.READ, StandardOpenOption.WRITE);
            // Takes an exclusive whole-file lock that blocks until acquired and is released when
            // the channel is closed, so concurrent extractions of the same file do not interleave.
            fileChannel.lock();

            byte[] destinationChecksum = getFileChannelChecksum(fileChannel);

            // A freshly created empty file has the MD5 of zero bytes, which differs from that of
            // any non-empty resource, so the resource gets written.
            if (!Arrays.equals(resourceChecksum, destinationChecksum)) {
                byte[] buffer = new byte[READ_BUFFER_SIZE];
                ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
                byteBuffer.position(0);

                int bytesRead = 0;
                int bytesWritten = 0;
                while ((bytesRead = resourceStream.read(buffer)) > 0) {
                    byteBuffer.position(0);
                    // Limits the write to the bytes read in this chunk.
                    byteBuffer.limit(bytesRead);
                    bytesWritten = fileChannel.write(byteBuffer);
                    // A short write stops the copy and skips truncation; the IOException is thrown
                    // only after the channel and stream are closed.
                    if (bytesRead != bytesWritten) {
                        error = true;
                        break;
                    }
                }
                if (!error) {
                    // Drop leftover bytes of a previously longer file
                    fileChannel.truncate(fileChannel.position());
                }
            }
        } finally {
            if (fileChannel != null) {
                fileChannel.close();
            }
            resourceStream.close();
        }

        if (error) {
            throw new IOException();
        }
    }

    /**
     * Tries file names libraryFileName + "." + n, starting at n = 0, e.g. "libfoo_x86_64.so.0". If
     * extraction or loading fails and that file already existed, n is incremented and ".1" is
     * tried next; if the file was newly created, a RuntimeException ends the loop. Each attempt is
     * serialised on synchronizationObject.
     */
    private static void extractAndLoadLibrary(String libraryResourceDir, String libraryFileName,
                                              Path destinationDirPath, List<String> pathsToDeleteOnExit,
                                              Object synchronizationObject) {
        // Ensures a separator, e.g. "/lib" becomes "/lib/".
        if (!libraryResourceDir.endsWith("/")) {
            libraryResourceDir += "/";
        }

        String libraryResource = libraryResourceDir + libraryFileName;
        int initTrial = 0;
        while (true) {
            synchronized (synchronizationObject) {
                Path destinationFilePath = destinationDirPath.resolve(libraryFileName + "." + initTrial);
                // Captured before extractResourceFile creates the file, so a failure can be told
                // apart between an unusable existing copy and a fresh extraction.
                boolean fileAlreadyExists = destinationFilePath.toFile().exists();
                try {
                    extractResourceFile(libraryResource, destinationFilePath);
                    // Try to load library
                    System.load(destinationFilePath.toString());
                } catch (IOException | UnsatisfiedLinkError e) {
                    if (fileAlreadyExists) {
                        // Existing file could not be used, try the next file name
                        ++initTrial;
                    } else {
                        throw new RuntimeException("Unable to extract " + libraryFileName + " library!");
                    }
                    continue;
                }
                System.out.println("Library loaded: " + destinationFilePath);

                // Only the file that actually loaded is recorded for deletion.
                pathsToDeleteOnExit.add(destinationFilePath.toString());
                break;  // Library was successfully loaded
            }
        }
    }

    /**
     * Creates tmpdir/packageName, resolves the platform library name, then extracts and loads it.
     * The folder is appended to the list after the library path, so the files come before their
     * directory in list order.
     */
    public static void preloadLibraries(String packageName, String jniLibName, Object synchronizationObject,
                                        List<String> pathsToDeleteOnExit) {
        String libraryResourceDir = "/lib/";
        Path extractDirPath = PostRunFileRemover.getTempFolder(packageName);
        extractDirPath.toFile().mkdirs();
        String libraryNameJNI = getJNILibraryName(jniLibName);

        extractAndLoadLibrary(libraryResourceDir, libraryNameJNI, extractDirPath,
                pathsToDeleteOnExit, synchronizationObject);

        // Remove new folders in the temp folder on exit
        pathsToDeleteOnExit.add(PostRunFileRemover.getTempFolder(packageName).toString());
    }

    /**
     * Treats null or an all-zero array as a null pointer; an empty array also returns true because
     * the loop never runs.
     */
    public static boolean cPointerIsNull(byte[] pointer) {
        if (pointer == null) {
            return true;
        }

        for (int i = 0; i < pointer.length; ++i) {
            if (pointer[i] != 0) {
                return false;
            }
        }
        return true;
    }
}
