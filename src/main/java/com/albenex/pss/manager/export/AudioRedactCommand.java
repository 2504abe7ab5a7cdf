/*
 * Holds the audio channel-map argument for a redaction filter. It starts from the default for the
 * stream's channel mode and is overwritten by each redaction added, so the latest addRedaction
 * call wins. clear() restores the default, and the start and end times passed in are not used
 * here.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.mediaserver.annotation.BaseAnnotationProvider;
import com.albenex.pss.mediaserver.video.AudioStreamChannelMode;

/** Holder of the input-buffered audio filter string.  */
public class AudioRedactCommand implements AnnotationConfigIterator.AudioRedactionBuffer
{
  private AudioStreamChannelMode channelMode;
  private String chanMap; //null if no redactions

  public AudioRedactCommand(AudioStreamChannelMode channelMode)
  {
    this.channelMode = channelMode;
    chanMap = BaseAnnotationProvider.defaultAudioRedactCommand(channelMode);
  }

  // ---------------------------------------- AudioRedactionBuffer --------------------------------------------------------

  public boolean hasRedactions()
  {
    return chanMap != null;
  }

  public String toRedactCommandArgs()
  {
    return chanMap != null ? chanMap : "c"; //"c" when there are no redactions.
  }

  @Override
  public void addRedaction(AnnotationConfig.RedactionEffect redactionEffect, double startTime, Double endTime)
  {
    // Effects not listed here, and AUDIO_STREAM2 with any other channel mode, leave the map
    // unchanged.
    switch(redactionEffect)
    {
      case AUDIO_MUTE : chanMap = "x"; break;
      case AUDIO_STREAM2:
      {
        // Picks channel "1" when the right side is attenuated and "0" when the left side is.
        if (channelMode == AudioStreamChannelMode.RIGHT_ATTENUATED) chanMap = "1";
        if (channelMode == AudioStreamChannelMode.LEFT_ATTENUATED) chanMap = "0";
      } break;
      case AUDIO_BEEP : chanMap = "b"; break;
      default:
    }
  }

  @Override
  public void clear()
  {
    // Restores the value computed in the constructor, which may be null.
    chanMap = BaseAnnotationProvider.defaultAudioRedactCommand(channelMode);
  }
}
