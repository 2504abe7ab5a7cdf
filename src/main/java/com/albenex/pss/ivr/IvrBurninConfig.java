/*
 * Describes a text burn-in as an ordered list of elements, each a type tag with optional text,
 * built up through append helpers. createDefault gives a status config an empty list and any other
 * config the sequence device, space, datetime, space, frame counter.
 */
package com.albenex.pss.ivr;

import com.albenex.pss.i18n.UiBundle;

import java.util.ArrayList;
import java.util.List;

public class IvrBurninConfig {

    public static class IvrBurninElement {
        public String type;
        public String text;
        public String offText;
        public String input;
    }

    public static final String TEXT = "text";
    public static final String DEVICE = "device";
    public static final String DATETIME = "datetime";
    public static final String FRAMECOUNTER = "frame";
    public static final String GPIO = "gpio";
    public static final String TIMING = "timing";
    public static final String GAUGE = "gauge";
    public static final String WMIC = "wmic";

    public boolean disable;
    public List<IvrBurninElement> elements;

    /**
     * Every append helper needs elements to be non-null; createDefault sets it, but a bare new
     * instance leaves it null.
     */
    public void addSpace() {
        IvrBurninElement be = new IvrBurninElement();
        be.type = TEXT;
        be.text = " ";
        elements.add(be);
    }

    public void addElement(String type) {
        IvrBurninElement be = new IvrBurninElement();
        be.type = type;
        elements.add(be);
    }

    /**
     * The format string goes in the element's text field; the other helpers leave text unset,
     * except the literal space.
     */
    public void addDatetime(String formatString) {
        IvrBurninElement be = new IvrBurninElement();
        be.type = DATETIME;
        be.text = formatString;
        elements.add(be);
    }

    public static IvrBurninConfig createDefault(UiBundle.Accessor uiBundle, boolean forStatus) {
        IvrBurninConfig r = new IvrBurninConfig();
        r.elements = new ArrayList<>();
        // A status config gets no elements at all, so uiBundle is not read on this path.
        if (forStatus) {
            return r;
        }
        r.addElement(DEVICE);
        r.addSpace();
        r.addDatetime(uiBundle.getString(UiBundle.Key.IvrBurninDateFormat));
        r.addSpace();
        r.addElement(FRAMECOUNTER);
        return r;
    }
}
