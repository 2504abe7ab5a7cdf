/*
 * Status values for a file space, each with a display label returned by toString.
 */
package com.albenex.pss.manager.model.filesystem;

public enum FileSpaceStatus {
    sOK,
    sBROKEN,
    sBROKEN_NEW,
    sOK_NEW,
    sCHECKING,
    sINACTIVE;

    @Override
    public String toString() {
        switch (this) {
            case sOK:           return "OK";
            case sBROKEN:       return "Broken";
            case sBROKEN_NEW:   return "Broken (NEW)";
            case sOK_NEW:       return "OK (NEW)";
            case sCHECKING:     return "Checking...";
            case sINACTIVE:     return "Inactive";
        }
        // Reached only for a constant that has no case in the switch above.
        return name();
    }
}
