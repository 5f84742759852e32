/*
 * Checks that PostRunFileRemover, started with a list of paths, deletes a file, a folder tree and
 * its own temp folder of extracted classes. The test polls for up to 30 seconds because the
 * deletion happens after the start call returns.
 */
package cz.galriza.java.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PostRunFileRemoverTest
{
	@Test
	void removerDeletesTheGivenPathsAndItsOwnClasses(@TempDir Path dir) throws Exception
	{
		String packageName = "ef-java-sdk-remover-test";
		Path file = Files.write(dir.resolve("lib.so.0"), new byte[] { 1 });
		Path folder = Files.createDirectories(dir.resolve("folder/sub"));
		Files.write(folder.resolve("file"), new byte[] { 1 });
		Path tempFolder = PostRunFileRemover.getTempFolder(packageName);
		// Extracting first places the helper class in the temp folder, so the remover must delete
		// its own class files as well.
		PostRunFileRemover.extractUtilsClassFile(packageName);  // left over from an earlier run

		PostRunFileRemover.startFileRemover(packageName,
				new String[] { file.toString(), folder.getParent().toString(), tempFolder.toString() });

		// Checks every 100 ms, at most 300 times, until all three paths are gone.
		for (int i = 0; i < 300 && (Files.exists(file) || Files.exists(folder) || Files.exists(tempFolder)); i++) {
			Thread.sleep(100);
		}
		assertFalse(Files.exists(file));
		assertFalse(Files.exists(folder.getParent()));
		assertFalse(Files.exists(tempFolder));
	}
}
