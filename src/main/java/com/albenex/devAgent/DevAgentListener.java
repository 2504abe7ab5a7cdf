package com.albenex.devAgent;

/**
 * Told how a device agent's connection to the server changes.
 */
public interface DevAgentListener {
   void agentConnecting();

   void agentConnected();

   void agentDisconnected();
}
