package com.albenex.pss.manager.ui.components;

import java.awt.FlowLayout;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A date and/or time typed into a text field in a fixed pattern shown beside it (day first,
 * 24-hour clock).
 */
public class DateTimePicker extends JPanel implements InputDialogPanel.ValidatedField {
    private static final long serialVersionUID = 1L;

    private static final String DATE_PATTERN = "dd/MM/yyyy";

    private final JTextField field;
    private final JLabel hint;
    private final boolean dateOnly;
    private final boolean timeOnly;
    private final boolean allowEmpty;
    private final String pattern;

    /**
     * @param dateTime the value shown at first, null for none
     * @param timeOnly only a time of day is entered (on today's date)
     * @param showTime a time is entered with the date (otherwise the value is the start of the day)
     * @param showSeconds the time includes seconds
     * @param allowEmpty an empty field is a valid (null) value
     */
    public DateTimePicker(Date dateTime, boolean timeOnly, boolean showTime, boolean showSeconds, boolean allowEmpty) {
        super(new FlowLayout(FlowLayout.LEFT, 3, 0));
        this.timeOnly = timeOnly;
        this.dateOnly = !timeOnly && !showTime;
        this.allowEmpty = allowEmpty;
        String time = showSeconds ? "HH:mm:ss" : "HH:mm";
        this.pattern = this.dateOnly ? DATE_PATTERN : this.timeOnly ? time : DATE_PATTERN + " " + time;
        field = new JTextField(pattern.length() + 1);
        hint = new JLabel(pattern.toLowerCase());
        add(field);
        add(hint);
        setDateTime(dateTime);
    }

    private SimpleDateFormat format() {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setLenient(false);
        return f;
    }

    public void setDateTime(Date dateTime) {
        field.setText(dateTime == null ? "" : format().format(dateTime));
    }

    /**
     * The value entered, null if the field is empty or does not hold a valid value.
     */
    public Date getDateTime() {
        String text = field.getText().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            Date parsed = format().parse(text);
            if (timeOnly) {
                Calendar day = Calendar.getInstance();
                Calendar t = Calendar.getInstance();
                t.setTime(parsed);
                day.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
                day.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
                day.set(Calendar.SECOND, t.get(Calendar.SECOND));
                day.set(Calendar.MILLISECOND, 0);
                return day.getTime();
            }
            return parsed;
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    public boolean isInputEmpty() {
        return field.getText().trim().isEmpty();
    }

    @Override
    public String getInputError() {
        if (isInputEmpty()) {
            return allowEmpty ? null : "Please enter a value in the form " + pattern.toLowerCase() + ".";
        }
        return getDateTime() == null ? "\"" + field.getText().trim() + "\" is not in the form " + pattern.toLowerCase() + "." : null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        field.setEnabled(enabled);
        hint.setEnabled(enabled);
    }
}
