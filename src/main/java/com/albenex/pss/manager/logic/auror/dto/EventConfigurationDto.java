package com.albenex.pss.manager.logic.auror.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * The organisation's event configuration: the event types that are enabled.
 */
public class EventConfigurationDto {

    /** An event type: the value sent with an event and its name. */
    public static class EventTypeDto {
        public String value;
        public String name;

        @Override
        public String toString() {
            return "EventTypeDto [value=" + value + ", name=" + name + "]";
        }
    }

    public List<EventTypeDto> enabledEventTypes = new ArrayList<>();

    @Override
    public String toString() {
        return "EventConfigurationDto [enabledEventTypes=" + enabledEventTypes + "]";
    }
}
