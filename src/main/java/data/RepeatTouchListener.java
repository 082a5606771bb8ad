/*
 * Turns a press into repeated clicks using one main-thread handler and one self-rescheduling
 * runnable. ACTION_DOWN clicks at once and schedules the runnable. Each run schedules the next run
 * before clicking, and release or cancel removes it. For example, with intervals 400 and 100,
 * clicks come at 0, 400, 500, 600 ms and so on until release.
 */
package data;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

/**
 * Clicks on touch down, then again after initialInterval ms and every normalInterval ms while the view is held.
 */
public class RepeatTouchListener implements View.OnTouchListener {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int initialInterval, normalInterval;
    private final View.OnClickListener clickListener;
    /**
     * Set on down and cleared on up or cancel; the runnable clicks this view, and removing the
     * callbacks first keeps it from running after the clear.
     */
    private View touchedView;

    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            // The next run is scheduled before the click, so the interval counts from the start of
            // this run; a slow click does not stretch the spacing.
            handler.postDelayed(this, normalInterval);
            clickListener.onClick(touchedView);
        }
    };

    public RepeatTouchListener(int initialInterval, int normalInterval, View.OnClickListener clickListener) {
        this.initialInterval = initialInterval;
        this.normalInterval = normalInterval;
        this.clickListener = clickListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Removing any pending repeat first keeps a second down from starting a second
                // chain alongside the first.
                handler.removeCallbacks(repeat);
                handler.postDelayed(repeat, initialInterval);
                touchedView = view;
                view.setPressed(true);
                clickListener.onClick(view);
                // Returning true claims the gesture, so this listener also receives the UP or
                // CANCEL that stops the repeats.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(repeat);
                view.setPressed(false);
                touchedView = null;
                return true;
        }
        // Moves and other actions are not consumed and leave the repeat running.
        return false;
    }
}
