package a.a.a.e;

import java.util.zip.ZipEntry;

/**
 * Stand-in for the bundled zip library's entry: a java.util.zip entry.
 */
public class i extends ZipEntry {
    public i(ZipEntry entry) {
        super(entry);
    }

    /**
     * The entry's path in the zip.
     */
    public String h() {
        return getName();
    }
}
