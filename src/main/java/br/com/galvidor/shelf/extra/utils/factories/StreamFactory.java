/*
 * Injectable singleton that opens a file as a buffered input stream, so reads are batched instead
 * of hitting the file one byte at a time.
 */
package br.com.galvidor.shelf.extra.utils.factories;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StreamFactory {

    @Inject
    public StreamFactory() {
    }

    /**
     * FileInputStream throws FileNotFoundException when the file is missing or unreadable. The
     * caller owns the returned stream, and closing it also closes the file.
     */
    public InputStream createFileInputStream(File file) throws FileNotFoundException {
        return new BufferedInputStream(new FileInputStream(file));
    }
}
