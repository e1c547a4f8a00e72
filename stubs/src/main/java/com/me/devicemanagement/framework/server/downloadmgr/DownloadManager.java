/* Stand-in for the host server's DownloadManager: downloads a URL into a file with java.net.http. The body is written
 * to a temporary file next to the destination and moved into place only when the download (and, where asked, its
 * SHA-256 check) succeeded, so a failed download never leaves a partial or unverified file behind. */
package com.me.devicemanagement.framework.server.downloadmgr;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DownloadManager {

    private static final Logger logger = Logger.getLogger(DownloadManager.class.getName());
    private static final DownloadManager INSTANCE = new DownloadManager();

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    public DownloadStatus downloadFile(String url, String destinationPath, SSLValidationType[] sslValidation) {
        return download(url, destinationPath, null);
    }

    /**
     * Downloads the URL into the destination file and accepts it only when its SHA-256 equals the expected checksum
     * (hex, any case). An empty checksum is refused. Headers, proxy and TLS choices are the host's defaults (callers pass none).
     */
    public DownloadStatus downloadSHA256FileWithCheckSumValidation(String url, String destinationPath, String checksum,
            Map<String, String> headers, Properties proxyProperties, SSLValidationType[] sslValidation) {
        if (checksum == null || checksum.isBlank()) {
            return new DownloadStatus(DownloadStatus.CHECKSUM_MISMATCH, "No SHA-256 checksum to check " + url + " against");
        }
        return download(url, destinationPath, checksum.trim());
    }

    private DownloadStatus download(String url, String destinationPath, String checksum) {
        Path destination = Paths.get(destinationPath).toAbsolutePath();
        Path temporary = null;
        try {
            Files.createDirectories(destination.getParent());
            temporary = Files.createTempFile(destination.getParent(), destination.getFileName().toString(), ".part");
            HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).followRedirects(HttpClient.Redirect.NORMAL).build();
            HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(30)).GET().build();
            HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream body = new DigestInputStream(response.body(), digest);
                 OutputStream out = Files.newOutputStream(temporary)) {
                if (response.statusCode() / 100 != 2) {
                    return new DownloadStatus(DownloadStatus.FAILED, "GET " + url + " answered HTTP " + response.statusCode());
                }
                body.transferTo(out);
            }
            if (checksum != null) {
                String actual = HexFormat.of().formatHex(digest.digest());
                if (!actual.equalsIgnoreCase(checksum)) {
                    return new DownloadStatus(DownloadStatus.CHECKSUM_MISMATCH,
                            "SHA-256 of " + url + " is " + actual + ", expected " + checksum);
                }
            }
            Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            temporary = null;
            return new DownloadStatus(DownloadStatus.SUCCESS, null);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Download of " + url + " failed", ex);
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return new DownloadStatus(DownloadStatus.FAILED, ex.toString());
        } finally {
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (Exception ex) {
                    logger.log(Level.WARNING, "Could not delete " + temporary, ex);
                }
            }
        }
    }
}
