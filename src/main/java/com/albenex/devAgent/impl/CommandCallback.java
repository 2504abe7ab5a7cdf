package com.albenex.devAgent.impl;

import com.albenex.devAgent.impl.dto.ExternalAgentCommandResponseDto;

/**
 * Completes one server command: the response to fill in, and whether the command succeeded.
 * Only the first completion counts.
 */
interface CommandCallback {
   ExternalAgentCommandResponseDto getResponse();

   void complete(boolean success);
}
