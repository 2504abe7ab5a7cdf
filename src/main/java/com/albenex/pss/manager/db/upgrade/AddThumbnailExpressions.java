/*
 * Adds three settings columns holding default thumbnail label expressions for audio, PDF and other
 * files. SqlUtil.sqlString wraps each expression, so every default is a SQL string literal. In the
 * audio expression, \n escapes in the expression text separate the label, the file name and the
 * formatted duration.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.util.SqlUtil;

public class AddThumbnailExpressions extends SimpleUpgrader {
    public AddThumbnailExpressions() {
        super(new DefaultValueSet.DefaultValueEntry("settings", "thumbnail_expression_audio", SqlUtil.sqlString("\"Audio\\n\" + fileName + \"\\n\" + formatInterval(duration)")),
                new DefaultValueSet.DefaultValueEntry("settings", "thumbnail_expression_pdf", SqlUtil.sqlString("\"PDF\\n\" + fileName")),
                new DefaultValueSet.DefaultValueEntry("settings", "thumbnail_expression_other", SqlUtil.sqlString("fileName")));
    }
}
