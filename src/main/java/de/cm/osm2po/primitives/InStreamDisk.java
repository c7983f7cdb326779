/*
 * Opens a file as the byte source of InStreamAdapter; a missing or unreadable file throws a
 * RuntimeException that wraps the original exception.
 */
package de.cm.osm2po.primitives;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Buffered InStream on a file.
 */
public class InStreamDisk extends InStreamAdapter {

    public InStreamDisk(File file) {
        super(open(file));
    }

    /**
     * A static helper lets the constructor open the file inside the super call and turn the
     * checked exception into an unchecked one.
     */
    private static InputStream open(File file) {
        try {
            return new FileInputStream(file);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
