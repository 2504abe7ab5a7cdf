/*
 * Wraps a file-store directory and hands out UTF-8 writers that check for cancellation on every
 * write and flush. When a file is closed, the space it consumed is added to a running total.
 * Stores made with `createSubdir` share the parent's total through the same one-element array, so
 * `getTotalSizeOnDisk` on any of them covers the whole tree. The BOM flag is carried unchanged
 * into subdirectories and exposed for callers.
 */
package com.albenex.pss.manager.model.reports.devices;

import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreDir;
import com.albenex.pss.manager.logic.filestore.FileStoreOutputStream;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.util.IoUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Wrapper for {@link ExclusiveFileStoreDir} that track space
 * used and indicates if we use BOM in UTF8 output files.
 */
public class ReportFileStore {
	
	private ExclusiveFileStoreDir reportDir;
	/**
	 * A one-element array so that a parent and all its subdirectory stores can share and update
	 * one counter by reference.
	 */
	private long[] total = {0};
	private boolean useUtf8Bom;
	
	public ReportFileStore(ExclusiveFileStoreDir reportDir, boolean useUtf8Bom){
		this.reportDir = reportDir;
		this.useUtf8Bom = useUtf8Bom;
	}

    public Writer getUtf8Writer(String fileName) throws IOException {
    	ReportHandler.checkCancelled();
		// Cancellation is checked before the file is opened, and again on each write through the
		// counting stream.
		return IoUtil.utf8Writer(new TotalCountingOutputStream(reportDir.file(fileName).write()));    	
    }
	
    public ReportFileStore createSubdir(String dirName){
    	ReportFileStore subDirStore = new ReportFileStore(reportDir.subdir(dirName), useUtf8Bom);
    	// Shares the array itself, not a copy, so files in the subdirectory add to the parent's
    	// total.
    	subDirStore.total = this.total;
    	return subDirStore;
    }
    
    public Long getTotalSizeOnDisk(){
    	return total[0];
    }
    
    public boolean getUseUtf8Bom(){
    	return useUtf8Bom;
    }
    
	/**
	 * Keeps a running total of all data written to this directory.
	 * 
	 * We only track complete file writes.
	 */
	private class TotalCountingOutputStream extends OutputStream {
		FileStoreOutputStream os;
		
		public TotalCountingOutputStream(FileStoreOutputStream os){
			this.os = os;
		}
		
		@Override public void write(int b) throws IOException{
			ReportHandler.checkCancelled();
			os.write(b);
		}
		@Override public void write(byte[] b) throws IOException{
			ReportHandler.checkCancelled();
			os.write(b);
		}
		@Override public void write(byte[] b,int off,int len) throws IOException{
			ReportHandler.checkCancelled();
			os.write(b, off, len);
		}
		
		@Override public void flush() throws IOException{
			ReportHandler.checkCancelled();
			os.flush();
		}
		/**
		 * Closing does not check for cancellation first, and the size is added only after
		 * `os.close()` returns; a stream that is never closed adds nothing to the total.
		 */
		@Override public void close() throws IOException{
			os.close();	
			//update only if the file is completely written out
			total[0] += os.getSpaceConsumed();
		}
	}	
}
