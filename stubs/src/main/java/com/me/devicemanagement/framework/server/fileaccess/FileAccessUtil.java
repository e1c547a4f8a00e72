/* Stand-in for the host server's FileAccessUtil: reads properties files, and reads a text file only when it lies
 * inside the server's home directory (the "secure" read refuses any other path). */
package com.me.devicemanagement.framework.server.fileaccess;

import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class FileAccessUtil {

    public static Properties readProperties(String path) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            properties.load(in);
        }
        return properties;
    }

    public static String secureReadFileToString(String path) throws IOException {
        Path home = Paths.get(SyMUtil.getInstallationDir()).toRealPath();
        Path file = Paths.get(path).toRealPath();
        if (!file.startsWith(home)) {
            throw new IOException("Refused to read " + path + ": it is outside the server home " + home);
        }
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }
}
