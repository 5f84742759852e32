/*
 * Removes files left by a run by starting a second JVM that runs this class's main.
 * startFileRemover copies this class's own class files from the classpath into a temp folder and
 * adds that folder to the child's classpath. It then passes that folder as the first argument,
 * followed by the paths to delete. The child deletes those paths, retrying a failed file delete
 * once after five seconds, and its shutdown hook then removes the extracted class folder.
 */
package cz.galriza.java.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PostRunFileRemover
{
    /**
     * Deletes contents depth-first, then the directory itself; returns false for a non-directory
     * or missing path, or as soon as a plain file cannot be deleted.
     */
    public static boolean deleteDirectory(Path path) {
        File fileDir = path.toFile();
        if (!fileDir.isDirectory()) {
            return false;
        }

        if (fileDir.exists()) {
            for (File file : fileDir.listFiles()) {
                if (file.isDirectory()) {
                    deleteDirectory(file.toPath());
                } else {
                    boolean deleted = file.delete();
                    if (!deleted) {
                        return false;
                    }
                }
            }
        }
        return path.toFile().delete();
    }

    public static Path getTempFolder(String packageName) {
        return new File(System.getProperty("java.io.tmpdir")).toPath().resolve(packageName + "/");
    }

    /**
     * Copies the class files into tmpdir/packageName/PostRunFileRemover/cz/galriza/java/utils/, so
     * the returned root works as a classpath entry.
     */
    public static String extractUtilsClassFile(String packageName) throws IOException {
        Path extractedFilePath = getTempFolder(packageName).resolve("PostRunFileRemover");
        Package pkg = PostRunFileRemover.class.getPackage();
        String pkgName = pkg.getName();
        String resourcePathRel = pkgName.replace(".", "/");
        String resourcePath = "/" + resourcePathRel + "/";

        Path extractPath = extractedFilePath.resolve(resourcePathRel);
        extractPath.toFile().mkdirs();

        List<String> classNames = new LinkedList<String>();  // Must list every class file of PostRunFileRemover
        classNames.add("PostRunFileRemover.class");
        // The anonymous Runnable created in main compiles to this file, and the child JVM needs it
        // to install its hook.
        classNames.add("PostRunFileRemover$1.class");

        for (String classFilename : classNames) {
            String resourceClassPath = resourcePath + classFilename;
            try (InputStream resourceStream = PostRunFileRemover.class.getResourceAsStream(resourceClassPath)) {
                Path filePath = extractPath.resolve(classFilename);
                // Replaces a copy left over from an earlier run or written by another instance.
                Files.copy(resourceStream, filePath, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return extractedFilePath.toString();
    }

    /**
     *
     * @param args  First string is the folder with the extracted class files of this class,
     *              it is deleted on exit. Next strings are paths of files to delete.
     */
    public static void main(String[] args) {
        // Requires the class folder plus at least one path; otherwise it does nothing.
        if (args.length < 2) {
            return;
        }

        String utilsClassPath = args[0];
        String[] filesToRemove = Arrays.copyOfRange(args, 1, args.length);

        // Captured so the hook can join the thread running main.
        final Thread mainThread = Thread.currentThread();
        // Make files deletion hook
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                // Joining ensures the class folder is removed only after the deletion loop has
                // finished.
                try {   // Wait until main thread finishes
                    mainThread.join();
                } catch (InterruptedException e) {
                    System.err.println("Error joining main thread during finalization.");
                }

                File file = new File(utilsClassPath);
                PostRunFileRemover.deleteDirectory(file.toPath());
            }
        }));

        for (int i = 0; i < filesToRemove.length; ++i) {
            String filePath = filesToRemove[i];
            File file = new File(filePath);
            // Paths that no longer exist are skipped.
            if (file.exists()) {
                if (file.isDirectory()) {
                    deleteDirectory(file.toPath());
                } else {
                    boolean deleted = file.delete();
                    if (!deleted) {
                        // A single retry after five seconds covers a file still held open
                        // elsewhere; the result of the second delete is not checked.
                        try {   // Wait some time and try it again
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {}
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Launches "java -classpath <current classpath><separator><extracted folder>
     * cz.galriza.java.utils.PostRunFileRemover <extracted folder> <files...>" using the java found
     * on PATH, without waiting for the child process.
     */
    public static void startFileRemover(String packageName, String[] filesToRemove) throws IOException {
        String classpath = System.getProperty("java.class.path");

        String additionalClasspath = extractUtilsClassFile(packageName);
        if (!additionalClasspath.isEmpty()) {
            classpath += File.pathSeparatorChar + additionalClasspath;
        }

        List<String> cmdList = new LinkedList<String>();
        String[] runtimeCmd = new String[]{
                "java",
                "-classpath", classpath,
                PostRunFileRemover.class.getName(),
        };
        Collections.addAll(cmdList, runtimeCmd);
        // Becomes the child's args[0], the folder its shutdown hook deletes.
        cmdList.add(additionalClasspath);
        Collections.addAll(cmdList, filesToRemove);

        // Run new JVM + instance of this class (with filesToRemove as args)
        String[] runtimeCmdWithArgs = cmdList.toArray(new String[cmdList.size()]);
        Runtime.getRuntime().exec(runtimeCmdWithArgs);
    }
}
