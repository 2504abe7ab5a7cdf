/*
 * Reads IVR recordings through the generic DAO base in three ways: as a filtered list, by id, or
 * through a linked video file. The list query and the video lookup both pass each result through
 * loadProperties, so its properties collection is initialised before it is returned. The list also
 * forces each recording's videos to load, along with each video's device, operator and upload job,
 * so they can be read later without lazy loading.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.model.IvrRecording;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoWithUploadJob;

import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.type.StandardBasicTypes;

public class IvrRecordingDao extends DAO<IvrRecording> {

   public IvrRecordingDao() {
      super(IvrRecording.class);
   }

   public List<IvrRecording> getRecordingsMostRecentFirst() {
      List<IvrRecording> recordings = findByCriteriaWithFetchJoins( buildCriteriaQuery( ( builder, query, root, predicates ) -> {
         // Recordings in the GARBAGED or DELETED state are left out, and the rest come newest
         // startTimeStamp first.
         predicates.add( builder.not( root.get( "state" ).in( IvrRecording.IvrRecordingState.GARBAGED, IvrRecording.IvrRecordingState.DELETED ) ) );
         query.orderBy( builder.desc( root.get( "startTimeStamp" ) ) );
      } ) );
      for( IvrRecording recording : recordings )
      {
         // The videos are initialised before the loop walks them, and each video file is read
         // without a null check.
         Hibernate.initialize(recording.getVideos());
         for(VideoWithUploadJob video : recording.getVideos())
         {
            VideoFile vf = video.getVideoFile();
            Hibernate.initialize(vf.getDevice());
            Hibernate.initialize(vf.getOperator());
            Hibernate.initialize(video.getUploadJob());
         }
         loadProperties( recording );
      }
      return recordings;
   }

   /**
    * Matches on id alone, with no state filter and without loading properties, unlike the other
    * two lookups.
    */
   public IvrRecording get( long id ) {
      return findUniqueByCriteria( buildCriteriaQuery( ( builder, query, root, predicates ) -> predicates.add( builder.equal( root.get( "id" ), id ) ) ) );
   }

   public IvrRecording getRecordingForVideo( VideoFile videoFile ) {
      // Reaches the recording through the ivr_recording_video_file link table by the video's id;
      // setMaxResults(1) keeps uniqueResult to one row when a video is linked to several
      // recordings.
      SQLQuery query = createSQLQuery( "select {recording.*} from ivr_recording recording inner join ivr_recording_video_file irvf on "+
                                       "irvf.ivr_recording_id = recording.id where irvf.video_file_id = :video_file_id" );
      query.addEntity( "recording", IvrRecording.class );
      query.setParameter( "video_file_id", videoFile.getId(), StandardBasicTypes.LONG );
      query.setMaxResults( 1 );
      IvrRecording recording = (IvrRecording)query.uniqueResult();
      return loadProperties( recording );
   }

   /**
    * Initialises the properties collection and returns the same object so callers can chain it; a
    * null recording comes back as null.
    */
   private IvrRecording loadProperties( IvrRecording recording )
   {
      if( recording != null )
      {
         Hibernate.initialize( recording.getProperties() );
      }
      return recording;
   }
}
