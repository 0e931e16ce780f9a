package a.a.a;

import a.a.a.e.i;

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
    private ZipFile zipFile;

    public a_2(String path) {
        this.path = path;
    }

    /**
     * Lists the entries; a failure is thrown unchecked.
     */
    public List a() {
        try {
            zipFile = new ZipFile(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<i> entries = new ArrayList<>();
        for (ZipEntry entry : Collections.list(zipFile.entries())) {
            entries.add(new i(entry));
        }
        return entries;
    }

    /**
     * Opens an entry listed by a().
     */
    public InputStream a(i entry) throws IOException {
        return zipFile.getInputStream(entry);
    }
}
