package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.model.FileSpaceObject;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.filesystem.FileSpace;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Class to iterate through filespace objects, while guaranteeing that no object
 * will be returned twice (even if it has been renamed)
 */
public class FileSpaceObjectIterator
{
    /**
     * Maximum number of objects fetched from one table per database query.
     */
    private static final int FILES_PER_RUN = 1000;

    /**
     * The next set of objects we are going to return in getNext()
     */
    private Queue<FileSpaceObject> fileSpaceObjects;

    /**
     * The next stage of files we are going to return from
     */
    private int stage;

    /**
     * The set of objects that have already been iterated through
     */
    private ExcludeObjectIdsList excludedObjectIds;

    /**
     * Filespace we are iterating over
     */
    private FileSpace fs;

    /**
     * The logic class for database access
     */
    private Logic logic;

    /**
     * @param logic Logic class for database access
     * @param fs Filespace to iterate over
     */
    public FileSpaceObjectIterator(Logic logic, FileSpace fs)
    {
        stage = 0;
        this.fs = fs;
        this.logic = logic;

        fileSpaceObjects = new LinkedList<FileSpaceObject>();
        excludedObjectIds = new ExcludeObjectIdsList(logic);
    }


    /**
     * Close iterator, must be called when iteration is finished
     */
    public void close()
    {
        excludedObjectIds.close();
    }

    /**
     *
     * @return The next object we should check
     */
    public FileSpaceObject getNext()
    {
        // Refill only when drained, so at most FILES_PER_RUN objects are held in memory at a time.
        if (fileSpaceObjects.isEmpty())
        {
            getFileSpaceObjects();
        }
        return fileSpaceObjects.poll();
    }


    /**
     * Add id of a filespace object to be excluded from check
     * @param objectId id of the object to exclude
     */
    public void addExcludedObject(long objectId)
    {
        // Ids added here are passed to each query so an object already returned (even under a new
        // name) is not fetched again within the same stage.
        excludedObjectIds.addId(objectId);
    }


    /**
     * Retrieve set of objects to be cached from the database
     */
    private void getFileSpaceObjects()
    {
        List<? extends FileSpaceObject> objects = null;

        try (PssHibernateThreadContext ctxt = logic.getContext())
        {
            while (true)
            {
                switch (stage)
                {
                    case(0): objects = ctxt.db.videoFiles.find(fs, FILES_PER_RUN, excludedObjectIds); break;
                    case(1): objects = ctxt.db.exportJobs.find(fs, FILES_PER_RUN, excludedObjectIds); break;
                    case(2): objects = ctxt.db.reportJobs.find(fs, FILES_PER_RUN, excludedObjectIds); break;
                    case(3): objects = ctxt.db.attachedFiles.find(fs, FILES_PER_RUN, excludedObjectIds); break;
                    case(4): objects = ctxt.db.deviceAuxFiles.find(fs, FILES_PER_RUN, excludedObjectIds); break;
                    case(5): objects = ctxt.db.backupFiles.find(fs, FILES_PER_RUN, excludedObjectIds); break;
                    case(6): objects = ctxt.db.originalFiles.find(fs, FILES_PER_RUN, excludedObjectIds); break;
                    case(7): objects = ctxt.db.transcriptFiles.find(fs, FILES_PER_RUN, excludedObjectIds); break;
                    // All eight tables are exhausted, so the queue stays empty and getNext returns
                    // null; every later call ends here too because stage stays at 8.
                    case(8): ctxt.commit(); return;
                    default: throw new Error("Impossible");
                }
                // An empty batch means this stage is exhausted, so move to the next table rather
                // than returning nothing while later stages still have objects.
                if ( ! objects.isEmpty())
                {
                    fileSpaceObjects.addAll(objects);
                    // Commit only after a non-empty batch; the loop keeps the context open across
                    // empty stages so one transaction covers the whole search.
                    ctxt.commit();
                    return;
                }
                else
                    stage++;

                // The exclusion list only filters the current table, so it is emptied when moving
                // on; ids from one table never need to exclude rows of the next.
                excludedObjectIds.clearList();
            }
        }
    }
}
