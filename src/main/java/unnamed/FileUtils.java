/*
 * Small file helpers that resolve a child name under a directory, read a whole file as UTF-8, and
 * write a string's bytes to a stream.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;

public final class FileUtils {
    private FileUtils() {
    }

    public static File resolve(File directory, String name) {
        return new File(directory, name);
    }

    /** The file's text, read as UTF-8. */
    public static String readText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), TextEncoding.charset);
    }

    public static void writeText(OutputStream stream, String text, Charset charset) throws IOException {
        // The stream is neither flushed nor closed here, so the caller stays responsible for it.
        stream.write(text.getBytes(charset));
    }
}
