/*
 * Lists the elements of a JSON burn-in, reusing the text burn-in element type. createDefault
 * starts with an empty list, and addElement appends an element with only its type set. The disable
 * flag makes the channel manager drop it.
 */
package com.albenex.pss.ivr;

import java.util.ArrayList;
import java.util.List;

public class IvrJsonBurninConfig {

    public boolean disable;
    public List<IvrBurninConfig.IvrBurninElement> elements;

    public static IvrJsonBurninConfig createDefault() {
        IvrJsonBurninConfig r = new IvrJsonBurninConfig();
        r.elements = new ArrayList<>();
        return r;
    }

    public void addElement(String type) {
        IvrBurninConfig.IvrBurninElement be = new IvrBurninConfig.IvrBurninElement();
        be.type = type;
        elements.add(be);
    }
}
