package com.albenex.pss.manager.logic.filestore;

/**
 * Receives the files found by a tree walk; returning false ends the walk.
 */
@FunctionalInterface
public interface FileStoreFileVisitor<T extends FileStoreFile> {

	boolean visitFile(T file);
}
