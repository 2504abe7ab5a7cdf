/*
 * Exposes the static hook script lookup and execution in OsUtil as instance methods, so callers
 * such as the start-up handler can receive them as a constructor dependency.
 */
package com.albenex.pss.manager.logic.hookscript;

import com.albenex.pss.manager.util.OsUtil;

import java.io.File;
import java.util.Map;

/**
 * Instance wrapper for the hook script functions of {@link OsUtil}.
 */
public class HookScriptManager {

    public File findHookScriptFileIfExists(OsUtil.Hook hookType, boolean verbose) {
        return OsUtil.findHookScriptFileIfExists(hookType, verbose);
    }

    public boolean runHookScript(OsUtil.Hook hook, Map<String, String> environment) {
        return OsUtil.runHookScript(hook, environment);
    }

}
