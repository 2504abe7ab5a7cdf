package com.albenex.pss.manager.logic.filestore;

/**
 * Abstract base class for file store directory nodes.
 */
public abstract class BaseFileStoreDir extends FileStoreNode {

    protected BaseFileStoreDir(FileStoreController store, String name) {
        super(store, name);
    }

    /**
     * Strips at most one leading and one trailing slash. "/a/b/" gives "a/b", "//a" gives "/a",
     * and "/" gives "". The original string is returned when nothing was stripped.
     */
    protected static String trimSeparators(String s) {
        int start = 0;
        int end = s.length();

        if (s.startsWith("/"))
            ++start;
        if (s.endsWith("/") && start < end)
            --end;

        if (start == 0 && end == s.length())
            return s;
        else
            return s.substring(start, end);
    }

    /**
     * An empty name stays empty, so joining the result to a child name never produces a leading
     * slash.
     */
    protected String nameWithSlash() {
        if (name.length() == 0)
            return "";
        else if (name.endsWith("/"))
            return name;
        else
            return name + "/";
    }

    /**
     * Assumes the file name begins with this directory's name. A non-empty name without a trailing
     * slash also skips the separator, so "dir" with "dir/x" gives "x".
     */
    public String getRelativePath(final FileStoreFile file) {
        if (name.length() == 0 || name.endsWith("/"))
            return file.name.substring(name.length());
        else
            return file.name.substring(name.length() + 1);
    }

    @Override
    public String toString() {
        return store + "/" + name + "/";
    }

}
