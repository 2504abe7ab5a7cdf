/*
 * Holds three theme definitions as JSON object strings that use the same eleven color keys in the
 * same order: the current default and two older defaults. The class is only a holder for constants
 * and cannot be instantiated.
 */
package com.albenex.pss.theme;

public final class JsonTheme {

    /**
     * The private constructor prevents instances, so only the static constants are used.
     */
    private JsonTheme() {
    }

    // Default theme; these are the colors for section backgrounds and text.
    public static final String DEFAULT_STYLE_JSON = "{" +
            "\"pageBg\":\"#f5f6f7\"," +
            "\"textFg\":\"#000000\"," +
            "\"anchorFg\":\"#007aaa\"," +
            "\"darkBg\":\"#000000\"," +
            "\"lightBg\":\"#d6d7d8\"," +
            "\"navBg\":\"#213f59\"," +
            "\"navFg\":\"#ffffff\"," +
            "\"navActiveBg\":\"#3d576e\"," +
            "\"navActiveFg\":\"#ffffff\"," +
            "\"navHoverBg\":\"#596f83\"," +
            "\"inIncidentHeaderBg\":\"#409bbf\"}";

    /**
     * Uses the same keys as DEFAULT_STYLE_JSON, but every one of its values differs from the
     * default; the leading empty string adds nothing to the concatenation.
     */
    public static final String OLD_DEFAULT_STYLE_JSON1 = "" +
            "{\"pageBg\":\"#d9dbdd\"," +
            "\"textFg\":\"#444444\"," +
            "\"anchorFg\":\"#9aca3c\"," +
            "\"darkBg\":\"#282828\"," +
            "\"lightBg\":\"#ffffff\"," +
            "\"navBg\":\"#333333\"," +
            "\"navFg\":\"#dddddd\"," +
            "\"navActiveBg\":\"#222222\"," +
            "\"navActiveFg\":\"#9aca3c\"," +
            "\"navHoverBg\":\"#444444\"," +
            "\"inIncidentHeaderBg\":\"#5b7440\"}";

    /**
     * Identical to OLD_DEFAULT_STYLE_JSON1 except for inIncidentHeaderBg, which here has the same
     * value as in DEFAULT_STYLE_JSON.
     */
    public static final String OLD_DEFAULT_STYLE_JSON2 = "" +
            "{\"pageBg\":\"#d9dbdd\"," +
            "\"textFg\":\"#444444\"," +
            "\"anchorFg\":\"#9aca3c\"," +
            "\"darkBg\":\"#282828\"," +
            "\"lightBg\":\"#ffffff\"," +
            "\"navBg\":\"#333333\"," +
            "\"navFg\":\"#dddddd\"," +
            "\"navActiveBg\":\"#222222\"," +
            "\"navActiveFg\":\"#9aca3c\"," +
            "\"navHoverBg\":\"#444444\"," +
            "\"inIncidentHeaderBg\":\"#409bbf\"}";
}
