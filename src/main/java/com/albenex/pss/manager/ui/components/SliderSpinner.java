/*
 * Puts a numeric spinner and a slider over the same range side by side and keeps them showing one
 * value. A change listener on each side copies its value to the other, and getValue reads the
 * slider.
 */
package com.albenex.pss.manager.ui.components;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SliderSpinner extends JPanel {
    private static final long serialVersionUID = 1L;
    private SpinnerNumberModel model;
    private JSpinner spinner;
    private JSlider slider;

    public SliderSpinner(int min, int max, int current, int spinnerStep) {
        BoxLayout layout = new BoxLayout(this, BoxLayout.LINE_AXIS);
        setLayout(layout);
        this.model = new SpinnerNumberModel(current, min, max, spinnerStep);
        this.spinner = new JSpinner(model);
        this.slider = new JSlider(min, max, current);
        // This is integer division: a range of 0..25 gives a spacing of 2, and any range under 10
        // gives 0.
        slider.setMinorTickSpacing((max - min) / 10);
        model.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                int value = slider.getValue();
                int newValue = model.getNumber().intValue();
                // The inequality check ends the echo: the spinner moves to 15, this sets the
                // slider to 15, and the slider listener then finds the model already at 15 and
                // stops.
                if (value != newValue) {
                    slider.setValue(newValue);
                }
            }
        });
        slider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                int value = model.getNumber().intValue();
                int newValue = slider.getValue();
                // The same guard works in the other direction, so dragging the slider updates the
                // model once per change.
                if (value != newValue) {
                    model.setValue(newValue);
                }
            }
        });
        add(spinner);
        add(slider);
    }

    public int getValue() {
        return slider.getValue();
    }

}
