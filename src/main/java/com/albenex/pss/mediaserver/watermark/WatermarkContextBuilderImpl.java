package com.albenex.pss.mediaserver.watermark;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.StringUtil;

import java.time.LocalDateTime;

/**
 * Builds the {@link WatermarkContext} for a visit: the visit's user, the current date and time in
 * the visit's locale, and a signature.
 */
public class WatermarkContextBuilderImpl {

    /**
     * A context for playback by the visit, with a new signature for this viewing.
     */
    public WatermarkContext build(PssVisit visit) {
        // Same form as job signatures: ten random alphanumeric characters.
        return build(new WatermarkContext(visit.getUsername(), "", "", ImportJob.generateSignature()), visit);
    }

    /**
     * Fills the empty values of a base context from the visit; values the base has are kept.
     */
    public WatermarkContext build(WatermarkContext base, PssVisit visit) {
        UiBundle.Accessor bundle = visit.getClientBundle();
        LocalDateTime now = LocalDateTime.now();
        String username = StringUtil.isEmpty(base.username) ? visit.getUsername() : base.username;
        String date = StringUtil.isEmpty(base.date) ? bundle.formatDate(now.toLocalDate()) : base.date;
        String time = StringUtil.isEmpty(base.time) ? bundle.formatTime(now.toLocalTime()) : base.time;
        return new WatermarkContext(username, date, time, base.signature);
    }
}
