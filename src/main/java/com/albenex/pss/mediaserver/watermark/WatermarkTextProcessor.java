package com.albenex.pss.mediaserver.watermark;

/**
 * Turns a watermark's configured text into the text shown, filling in the placeholders
 * ${username}, ${date}, ${time} and ${signature} from a {@link WatermarkContext} (the server's
 * other user-written templates use the same ${name} form).
 */
public class WatermarkTextProcessor {

    private final WatermarkContext context;

    public WatermarkTextProcessor(WatermarkContext context) {
        this.context = context != null ? context : WatermarkContext.createDefault();
    }

    /**
     * @return the text with its placeholders filled in; null stays null
     */
    public String process(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("${username}", nonNull(context.username))
                .replace("${date}", nonNull(context.date))
                .replace("${time}", nonNull(context.time))
                .replace("${signature}", nonNull(context.signature));
    }

    private static String nonNull(String value) {
        return value != null ? value : "";
    }
}
