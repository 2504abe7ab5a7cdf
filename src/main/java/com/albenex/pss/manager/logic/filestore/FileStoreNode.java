package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.model.filesystem.FileSpace;

/**
 * A file or directory in a file space, named by its path from the file space root.
 */
public abstract class FileStoreNode {

    protected final FileStoreController store;
    public final String name;

    protected FileStoreNode(FileStoreController store, String name) {
        this.store = store;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The last element of the path.
     */
    public String getFileName() {
        String n = name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
        int slash = n.lastIndexOf('/');
        return slash < 0 ? n : n.substring(slash + 1);
    }

    public FileStoreController getStore() {
        return store;
    }

    public long getFileSpaceId() {
        return store == null ? 0 : store.getFileSpaceId();
    }

    public FileSpace getFileSpace() {
        return store == null ? null : store.getFileSpace();
    }

    public void checkFileSpaceAvailable() throws FileStoreUnavailableException {
        if (store == null) {
            throw new FileStoreUnavailableException(FileStoreUnavailableException.Reason.BROKEN, "No file space for " + name);
        }
        store.checkAvailable();
    }

    /**
     * A reference that FileStoreFileRefResolver turns back into a node: the file space id and the
     * path.
     */
    public String toRef() {
        return getFileSpaceId() + ":" + name;
    }

    /**
     * Splits a reference made by toRef into its file space id and path.
     */
    static Object[] parseRef(String ref) {
        int colon = ref.indexOf(':');
        if (colon < 0) {
            throw new IllegalArgumentException("Invalid file store reference " + ref);
        }
        return new Object[] { Long.parseLong(ref.substring(0, colon)), ref.substring(colon + 1) };
    }

    @Override
    public String toString() {
        return store + "/" + name;
    }
}
