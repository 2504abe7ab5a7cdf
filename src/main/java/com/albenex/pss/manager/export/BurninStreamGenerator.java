package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.mediaserver.burnin.BurninField;
import com.albenex.pss.mediaserver.burnin.BurninMetadata;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Makes the burn-in text of an exported video part: one record per second of the part, giving the
 * recording date and time at that moment, the device serial and the operator, as named fields
 * ("datetime", "device", "operator") so the export can keep only the timecode elements asked for.
 */
public class BurninStreamGenerator {

    /** One burn-in text and the time (seconds into the part) it shows from. */
    public static class BurninRecord {
        public final BurninMetadata burninMetadata;
        public final double offset;

        public BurninRecord(BurninMetadata burninMetadata, double offset) {
            this.burninMetadata = burninMetadata;
            this.offset = offset;
        }
    }

    /** The records in time order. */
    public interface BurninStream extends Iterator<BurninRecord> {
    }

    private final double duration;
    private final Date startTime;
    private final String deviceName;
    private final String operatorName;

    public BurninStreamGenerator(ExportVideoFileAccessor accessor, Date startTime, Device device, PssUserOrGroup operator, Logic logic) {
        this.duration = accessor == null ? 0 : accessor.getSpec().duration;
        this.startTime = startTime;
        this.deviceName = device == null ? null : device.getDisplayId();
        this.operatorName = operator == null ? null : operator.getDisplayName();
    }

    private BurninMetadata at(double offset) {
        List<BurninField> fields = new ArrayList<>();
        List<String> separators = new ArrayList<>();
        if (startTime != null) {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            fields.add(new BurninField("datetime", f.format(new Date(startTime.getTime() + Math.round(offset * 1000)))));
        }
        if (deviceName != null) {
            fields.add(new BurninField("device", deviceName));
        }
        if (operatorName != null) {
            fields.add(new BurninField("operator", operatorName));
        }
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < fields.size(); i++) {
            if (i > 0) {
                value.append(' ');
            }
            separators.add(i < fields.size() - 1 ? " " : "");
            value.append(fields.get(i).value());
        }
        return fields.isEmpty() ? null : new BurninMetadata(value.toString(), fields, separators);
    }

    public BurninStream getBurninIterator() {
        return new BurninStream() {
            private double next = 0;

            @Override
            public boolean hasNext() {
                return next <= duration;
            }

            @Override
            public BurninRecord next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                double offset = next;
                // a new text on each whole second of the recording
                next = startTime == null ? duration + 1 : offset + 1.0;
                return new BurninRecord(at(offset), offset);
            }
        };
    }
}
