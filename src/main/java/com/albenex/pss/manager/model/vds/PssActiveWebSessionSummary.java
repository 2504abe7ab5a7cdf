package com.albenex.pss.manager.model.vds;

/**
 * Counts of the web sessions active within a time: logged-in web users, anonymous visitors,
 * API key sessions and camera agent sessions.
 */
public class PssActiveWebSessionSummary {
    public int webUserSessionCount;
    public int anonSessionCount;
    public int apiSessionCount;
    public int agentSessionCount;

    public PssActiveWebSessionSummary() {
    }

    public int getTotal() {
        return webUserSessionCount + anonSessionCount + apiSessionCount + agentSessionCount;
    }

    @Override
    public String toString() {
        return "web=" + webUserSessionCount + " anon=" + anonSessionCount + " api=" + apiSessionCount + " agent=" + agentSessionCount;
    }
}
