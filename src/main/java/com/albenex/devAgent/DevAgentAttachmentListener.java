package com.albenex.devAgent;

import java.util.List;

/**
 * Told which devices the server reports as attached to and detached from this agent.
 */
public interface DevAgentAttachmentListener {
   /** Either list may be null when it has no entries. */
   void setAttachment(List<String> attached, List<String> detached);
}
