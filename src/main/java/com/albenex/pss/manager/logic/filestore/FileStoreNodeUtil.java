/*
 * Builds a standalone FileStoreController around a single driver. Its owner opts out of grid fs,
 * store checks on missing files, validation and upgrades, ignores broken warnings, and has no
 * context or tmp dir. The owner's factory hands back the same driver for every request. The
 * controller is bound to a fixed temporary footage FileSpace and checked before it is returned.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.monitor.Warning;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;

public class FileStoreNodeUtil {
	/**
	 * A single FileSpace instance, in the FOOTAGE category and named "temp", shared by every
	 * controller built here.
	 */
	private static final FileSpace TMP_FS = new FileSpace("",Filesystem.FileSpaceCategory.FOOTAGE,"temp",0,null,null);

	public static FileStoreController makeServiceForLocal(File root, ExecutorService executor) {
		// Wraps a filesystem driver rooted at the given directory with a write buffer of 32*1024 =
		// 32768 bytes.
		return makeServiceForDriver(new FileStoreFileSystemDriver(root, executor, 32*1024, true), executor);
	}

	public static FileStoreController makeServiceForDriver(final FileStoreDriver driver, final ExecutorService executor) {
		FileStoreController controller = new FileStoreController(new FileStoreController.FileStoreControllerOwner() {
			@Override public boolean useGridFs() { return false; }
			@Override public boolean checkFileStoreOnFileNotFound() { return false; }
			@Override public void addBrokenWarning(Warning w) { }
			@Override public void clearBrokenWarning(Warning w) { }
			@Override public void notifyServiceBroken() { }
			@Override public FileStoreDriverFactory getFactory() {
				return  new FileStoreDriverFactory() {
					// Ignores the settings and error listener, so each call returns the one driver
					// passed in.
					@Override public FileStoreDriver createDriver(FileStoreDriverSettings settings, FileStoreAsyncErrorListener errorListener) throws IOException {
						return driver;
					}
					@Override public ExecutorService getExecutorService() {
						return executor;
					}
				};
			}
			@Override public PssHibernateThreadContext getContext() {
				return null;
			}
			@Override public boolean upgradeFileSpace(FileSpace toUpgrade) throws IOException {
				return false;
			}
			@Override public File getTmpDir() throws IOException {
				// Any controller work that needs a tmp dir fails with this exception.
				throw new IOException("No tmp dir available");
			}
			@Override public boolean shouldValidateDriver() {
				return false;
			}			
		},0);
		controller.setFileSpace(TMP_FS);
		controller.check(false);
		return controller;
	}

}
