package a.a.a;

import a.a.a.e.i;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the zip library that the APK bundled under this name: it hands the work to
 * java.util.zip.
 */
public class a_2 {
    private final String path;

    public a_2(String path) {
        this.path = path;
    }

    /**
     * Lists the entries and closes the zip again; a failure is thrown unchecked.
     */
    public List a() {
        try (ZipFile zipFile = new ZipFile(path)) {
            List<i> entries = new ArrayList<>();
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                entries.add(new i(entry));
            }
            return entries;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Opens an entry listed by a(); closing the stream closes the zip that it opened.
     */
    public InputStream a(i entry) throws IOException {
        ZipFile zipFile = new ZipFile(path);
        return new FilterInputStream(zipFile.getInputStream(entry)) {
            @Override
            public void close() throws IOException {
                zipFile.close();
            }
        };
    }
}
