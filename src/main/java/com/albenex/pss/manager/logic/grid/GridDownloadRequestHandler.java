package com.albenex.pss.manager.logic.grid;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Chooses the server that takes the upload of a download request: a ready download worker picked
 * at random when the caller can use an absolute address, else this node when it handles uploads
 * itself (see setHasLocalHandler). Null when neither is available.
 */
public class GridDownloadRequestHandler {

    /** The upload servlet of this node, addressed relative to the node's own web address. */
    private static final RequestHandler LOCAL = new RequestHandler() {
        @Override
        public boolean areUrisAbsolute() {
            return false;
        }

        @Override
        public String getUploadUrl() {
            return "/" + GridWorkerController.UPLOAD_PATH;
        }
    };

    private final GridLogic gridLogic;
    private volatile boolean hasLocalHandler;

    GridDownloadRequestHandler(GridLogic gridLogic) {
        this.gridLogic = gridLogic;
    }

    public void setHasLocalHandler(boolean hasLocalHandler) {
        this.hasLocalHandler = hasLocalHandler;
    }

    public RequestHandler selectHandler(boolean acceptsAbsoluteUrl) {
        if (acceptsAbsoluteUrl) {
            List<GridWorkerController> workers = gridLogic.workerListSnapshot();
            List<String> urls = new ArrayList<>();
            if (workers != null) {
                for (GridWorkerController worker : workers) {
                    String url = worker.isReadyDownloadServer() ? worker.getWorkerWebUploadUrl() : null;
                    if (url != null) {
                        urls.add(url);
                    }
                }
            }
            if (!urls.isEmpty()) {
                String url = urls.get(ThreadLocalRandom.current().nextInt(urls.size()));
                return new RequestHandler() {
                    @Override
                    public boolean areUrisAbsolute() {
                        return true;
                    }

                    @Override
                    public String getUploadUrl() {
                        return url;
                    }
                };
            }
        }
        return hasLocalHandler ? LOCAL : null;
    }
}
