/* Stand-in for the host server's file-access API (ApiFactoryProvider.getFileAccessAPI()): files and directories on
 * the local disk through java.nio; writes create the missing parent directories. */
package com.me.devicemanagement.framework.server.fileaccess;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

public class FileAccessAPI {

    public boolean isFileExists(String path) {
        return path != null && Files.exists(Paths.get(path));
    }

    public boolean isDirectory(String path) {
        return path != null && Files.isDirectory(Paths.get(path));
    }

    /** Creates the directory and its missing parents; true when it exists afterwards. */
    public boolean createDirectory(String path) throws IOException {
        return Files.isDirectory(Files.createDirectories(Paths.get(path)));
    }

    /** Creates an empty file (and its missing parents); false when the file was already there. */
    public boolean createNewFile(String path) throws IOException {
        Path file = Paths.get(path);
        if (Files.exists(file)) {
            return false;
        }
        createParents(file);
        Files.createFile(file);
        return true;
    }

    /** Deletes a directory with everything in it (or a single file); false when nothing was there. */
    public boolean deleteDirectory(String path) throws IOException {
        Path root = Paths.get(path);
        if (!Files.exists(root)) {
            return false;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path entry : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(entry);
            }
        }
        return true;
    }

    public String readFileIntoString(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /** Writes the bytes as the whole content of the file, creating the file and its parents when missing. */
    public void writeFile(String path, byte[] content) throws IOException {
        Path file = Paths.get(path);
        createParents(file);
        Files.write(file, content);
    }

    private static void createParents(Path file) throws IOException {
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
    }
}
