package com.albenex.pss.util;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The output stream of a file, as the project opens files for writing.
 */
public class FileOutputStream extends java.io.FileOutputStream {

    public FileOutputStream(File file) throws FileNotFoundException {
        super(file);
    }

    public FileOutputStream(File file, boolean append) throws FileNotFoundException {
        super(file, append);
    }

    public FileOutputStream(String name) throws FileNotFoundException {
        super(name);
    }

    public FileOutputStream(String name, boolean append) throws FileNotFoundException {
        super(name, append);
    }
}
