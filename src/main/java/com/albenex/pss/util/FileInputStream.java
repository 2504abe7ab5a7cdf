package com.albenex.pss.util;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The input stream of a file, as the project opens files for reading.
 */
public class FileInputStream extends java.io.FileInputStream {

    public FileInputStream(File file) throws FileNotFoundException {
        super(file);
    }

    public FileInputStream(String name) throws FileNotFoundException {
        super(name);
    }
}
