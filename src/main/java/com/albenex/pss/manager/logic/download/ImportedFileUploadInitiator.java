package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.model.Logic;

import java.io.IOException;
import java.io.InputStream;

/**
 * Fetch side of an import: the file comes from a stream the caller supplies. The stream can be
 * read only once, so an interrupted import cannot resume.
 */
public class ImportedFileUploadInitiator extends DownloaderBaseInputStreamFetchInitiator {

    private InputStream source;

    public ImportedFileUploadInitiator(Logic logic, String fileName, InputStream source) {
        super(logic, fileName);
        this.source = source;
    }

    @Override
    protected synchronized InputStream openInputStream(long startOffset) throws IOException {
        if (source == null) {
            throw new IOException("Import stream of " + taskName + " has already been read");
        }
        InputStream in = source;
        source = null;
        if (startOffset > 0) {
            in.skipNBytes(startOffset);
        }
        return in;
    }

    @Override
    public boolean canResume() {
        return false;
    }
}
