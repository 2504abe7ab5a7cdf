/*
 * Animates a label by cycling through a list of images, one every 500 ms, using a repeating task
 * scheduled through the Ui. If requested, the animation pauses while the mouse is over the label
 * and resumes when it leaves. cancel stops the animation for good.
 */
package com.albenex.pss.manager.ui;

import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class AnimatedJLabel extends JLabel {
    
    private static final long serialVersionUID = -3204581024321199429L;
    
    private static final long period = 500L;
    
    private transient List<Image> images;
    private transient ScheduledFuture<?> task;
    /**
     * Set by cancel so that a later mouseExited does not restart the animation.
     */
    private boolean cancelled;
    /**
     * Starts at -1 so the first getNextIcon call shows image 0.
     */
    private int currentIndex = -1;
    private transient Runnable changeIconCommand = new Runnable() {
        public void run() {
            setIcon(getNextIcon());
            invalidate();
            validate();
        }
    };
    
    public AnimatedJLabel(Ui ui, List<Image> images, boolean stopIfMouseover) {
        assert (images != null && images.size() > 0);
        setOpaque(true);
        if (stopIfMouseover) {
            this.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    if (task != null) task.cancel(true);
                }
                @Override
                public void mouseExited(MouseEvent e) {
                    if (!cancelled) task = ui.scheduleAnimationTask(changeIconCommand, 0L, period, TimeUnit.MILLISECONDS);
                }
            });
        }
        this.images = images;
        setIcon(getNextIcon());
        this.task = ui.scheduleAnimationTask(changeIconCommand, 0L, period, TimeUnit.MILLISECONDS);
    }
    
    private Icon getNextIcon() {
        currentIndex ++;
        // Wraps the index, so with 3 images the sequence is 0, 1, 2, 0, …
        if (currentIndex == images.size()) currentIndex = 0;
        return new ImageIcon(images.get(currentIndex));
    }
    
    public void cancel() {
        cancelled = true;
        if (task != null) task.cancel(true);
    }
}
