/*
 * Holds a remote file's name, size and modification time in seconds, with helpers that give the
 * time as a Date and order files by the number at the end of the name.
 */
package com.albenex.pss.manager.ssh;

import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.ObjectUtil;

import java.util.Comparator;
import java.util.Date;

public class FileInfo {
    public final String name;
    public final int size;
    public final int mtime;

    public FileInfo(int size, int mtime, String name) {
        this.size = size;
        this.mtime = mtime;
        this.name = name;
    }

    public Date getLastModifiedTime() {
        // Seconds are widened with 1000L before multiplying, since 2,000,000,000 s times 1000
        // overflows int; zero or negative gives null.
        return mtime > 0 ? new Date(mtime * 1000L) : null;
    }

    @Override
    public String toString() {
        return String.format("FileInfo[name=%s, size=%s, mtime=%s]", name, size, mtime);
    }

    public Integer parseSuffixNumber(Integer defaultIfNone) {
        return FileUtil.parseSuffixToInt(name, defaultIfNone, false);
    }

    /**
     * Passes 0 as the default, so names without a suffix number sort as 0.
     */
    public static final Comparator<FileInfo> SUFFIX_NUMBER_COMPARATOR = new Comparator<FileInfo>() {
        @Override
        public int compare(FileInfo f1, FileInfo f2) {
            return ObjectUtil.compare(FileUtil.parseSuffixToInt(f1.name, 0, false),
                                      FileUtil.parseSuffixToInt(f2.name, 0, false));
        }
    };
}
