/*
 * Holds one channel's settings as given in configuration. Many null or default fields are filled
 * in or cleared by the channel manager's sanitizing step before use.
 */
package com.albenex.pss.ivr;

import com.albenex.pss.ivr.input.ChannelPickerButtonType;

public class IvrChannelConfigDto {

    public String name;
    public String did;
    public String input;
    public String audioInput;
    public String ptzInput;
    /**
     * When false, the manager clears the recording input and both burn-ins.
     */
    public boolean record = true;
    /**
     * A null value means "same as record".
     */
    public Boolean recordAudio;
    public boolean liveView = true;
    /**
     * A null value is replaced by a default LiveOptions instance, whose audio flag is false.
     */
    public LiveOptions liveOptions;
    public IvrBurninConfig burnin;
    public ButtonLayout buttonLayout;
    public IvrJsonBurninConfig jsonBurnin;

    public static class LiveOptions {
        public String videoInput;
        public String audioInput;
        public boolean audio;
        public String fallbackJpeg;
        public String fallbackDar;
        public boolean hflip;
        public Integer fps;
        public Integer thumbFps;
        /**
         * A null value is treated as true.
         */
        public Boolean iframeThumbnails;
        public String caption;
    }

    public static class ButtonLayout {
        public int x;
        public int y;
        public ChannelPickerButtonType type;
    }

}
