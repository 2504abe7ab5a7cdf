/*
 * Combines the inherited VideoFileDao queries with session and transaction control, which is
 * delegated to a PssHibernateThreadContextWrapper. findInSameRecording collects the video files of
 * a recording, falls back to the given file itself, and then loads each result's device and
 * properties. initialise( VideoFile ) loads an entity's associations in two steps and refreshes
 * its incident counts. close, saveChanges, onSaveChanges and the execute methods simply forward to
 * the wrapper.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.VideoFileDao;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.util.CollectionUtil;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

public class VideoFileRepositoryImpl extends VideoFileDao implements VideoFileRepository
{
  /**
   * Every session, commit and initialisation operation in this class goes through this one
   * wrapper.
   */
  private final PssHibernateThreadContextWrapper contextWrapper;

  protected VideoFileRepositoryImpl(PssHibernateThreadContextWrapper contextWrapper) {
    this.contextWrapper = contextWrapper;
  }

  @Override
  public List<VideoFile> findInSameRecording( VideoFile vf, boolean laterOnly, boolean includeNonDownloaded )
  {
    List<VideoFile> webVideos;
    if ( vf.hasRecordingIdentifier() )
    {
      // With laterOnly and an index of 3, 4 is passed, so only later parts are requested; without
      // laterOnly, null is passed.
      webVideos = findUnjoinedVideoFilesInSameRecording( vf, laterOnly ? vf.getIndex() + 1 : null, includeNonDownloaded );
    }
    else
    {
      // A file with no recording identifier has no siblings to search for, so the list starts
      // empty.
      webVideos = Collections.emptyList();
    }

    // With laterOnly an empty list is returned unchanged; otherwise the caller always gets at
    // least the given file, fetched again through get( vf ).
    if ( webVideos.isEmpty()  && !laterOnly )
    {
      webVideos = CollectionUtil.list( get( vf ) );
    }

    for ( VideoFile webVideo : webVideos )
    {
      // Each result's device and properties are loaded through the context wrapper before the list
      // is returned.
      initialise( webVideo.getDevice(), webVideo.getProperties() );
    }

    return webVideos;
  }

  @Override
  public void close()
  {
    contextWrapper.close();
  }

  @Override
  public void saveChanges()
  {
    // Committing through the wrapper is the only way saveChanges persists anything here.
    contextWrapper.commit();
  }

  @Override
  public VideoFile initialise( VideoFile entity )
  {
    // The listed associations are loaded in one varargs call to the wrapper.
    initialise( entity.getShares(), entity.getDevice(),
      entity.getOperator(), entity.getOwner(),
      entity.getDownloadLocation(), entity.getProperties() );

    // The basestation is reached through the download location, so it can only be loaded once that
    // location is known to be non-null.
    if ( entity.getDownloadLocation() != null )
    {
      initialise( new Object[]{ entity.getDownloadLocation().getBasestation() } );
    }

    // Incident counts are refreshed for just this entity, wrapped in a one-element set.
    updateIncidentCounts( Collections.singleton( entity ) );

    return entity;
  }


  @Override
  public void initialise(Object... objects)
  {
    contextWrapper.initialise(objects);
  }

  @Override
  public boolean isInitialised(Object o)
  {
    return contextWrapper.isInitialised(o);
  }

  @Override
  public void onSaveChanges(Runnable runnable)
  {
    // The runnable is not run now; the wrapper keeps it and runs it on commit.
    contextWrapper.onCommit(runnable);
  }

  @Override
  public void execute(Consumer<PssHibernateThreadContext> consumer)
  {
    contextWrapper.execute(consumer);
  }

  @Override
  public <T> T executeWithResult(Function<PssHibernateThreadContext, T> function)
  {
    return contextWrapper.executeWithResult(function);
  }

}
