/*
 * Callbacks for an audio back-stream: start with its stream descriptions, incoming data buffers,
 * and stop with session ids; each may throw IOException.
 */
package com.albenex.pss.manager.webserver.testclient;

import com.albenex.pss.manager.logic.device.stream.AudioBackStreamStartDto;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public interface AudioBackStreamHandler
{
   void onStart(List<AudioBackStreamStartDto> streams) throws IOException;
   void onReceiveData(ByteBuffer data) throws IOException;
   void onStop(List<Integer> sessionIds) throws IOException;
}
