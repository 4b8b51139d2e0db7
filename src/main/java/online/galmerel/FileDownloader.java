/*
 * Downloads a URL into a file, replacing any existing file. A failed attempt is retried until the
 * retries extra attempts are spent, and then its IOException is thrown.
 */
package online.galmerel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileDownloader {

    /** Fetches url into target, trying again up to retries times; IOException when it cannot. */
    public static void download(String url, File target, int retries) throws IOException {
        for (int attempt = 0; ; attempt++) {
            try (InputStream in = new URL(url).openStream()) {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return;
            } catch (IOException e) {
                // With retries 2 there are at most three attempts (0, 1 and 2), and the third
                // failure is rethrown; with retries 0 the first failure is rethrown.
                if (attempt >= retries) {
                    throw e;
                }
            }
        }
    }
}
