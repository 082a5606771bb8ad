/*
 * A slide control with two thumbs. The accept thumb starts at the left and must be dragged to the
 * right end; the reject thumb starts at the right and must be dragged to the left end, and each
 * calls its listener on reaching that end. The bar handles all touches itself and moves a thumb by
 * changing its layout margin. A thumb released before its end snaps back with a 300 ms margin
 * animation. Positions are pixels from the bar's left edge, and trackWidth comes from the first
 * layout pass.
 */
package ch.talnedor.wwmobile;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class UnlockBar extends RelativeLayout {

    public UnlockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init (context, attrs);
    }

    private OnAcceptListener acceptListener = null;
    private OnRejectListener rejectListener = null;
    private ImageView acceptView = null;
    private ImageView rejectView = null;

    /**
     * Converts dp to pixels; 120 dp at density 3.0 gives 360.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    private int thumbWidth = 0;

    private void init (Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate (R.layout.unlock_bar, this, true);

        acceptView = (ImageView) findViewById(R.id.ivAccept);
        rejectView = (ImageView) findViewById(R.id.ivReject);

        thumbWidth = dpToPx(120);


        // The width is unknown until layout, so a one-shot global layout listener reads the
        // measured width and places the reject thumb at trackWidth - thumbWidth, for example 1080
        // - 360 = 720.
        final View rootView = acceptView.getRootView();
        ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    trackWidth = getMeasuredWidth();
                    rejectX = Math.round(trackWidth - thumbWidth);
                    rejectStartX = rejectX;
                }
            });
        }
    }

    /**
     * Drag state per thumb: *X is the thumb's current left edge, *StartX its left edge when the
     * drag began, and *TouchX the finger x at that moment.
     */
    boolean acceptDragging = false, rejectDragging = false;
    private int acceptX = 0, rejectX = 0;
    int acceptStartX = 0, rejectStartX = 0;
    float acceptTouchX =0, rejectTouchX=0;
    int trackWidth = 0;
    /**
     * This view's code never clears these flags once set, so each listener fires at most once per
     * bar.
     */
    boolean acceptTriggered = false, rejectTriggered = false;

    private void setMarginLeft(int x) {
        if (acceptView == null) {
            return;
        }
        RelativeLayout.LayoutParams margin = (RelativeLayout.LayoutParams) acceptView.getLayoutParams();
        margin.setMargins (x, 0, 0, 0);
        acceptView.setLayoutParams (margin);
    }

    private void setMarginLeftReject(int x) {
        if (rejectView == null) {
            return;
        }
        RelativeLayout.LayoutParams margin = (RelativeLayout.LayoutParams) rejectView.getLayoutParams();
        // The reject thumb is right-aligned, so its left edge x becomes a right margin. With
        // trackWidth 1080 and thumbWidth 360, x 720 gives margin 0 and x 0 gives 720.
        margin.setMargins (0, 0, trackWidth - x - thumbWidth, 0);
        rejectView.setLayoutParams (margin);
    }

    public void resetRejectView () {
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rejectView.getLayoutParams();
        // Animates the right margin back to 0 over 300 ms, but only when the thumb sits left of
        // its start.
        if (rejectView.getX() < trackWidth-thumbWidth) {
            ValueAnimator valueAnimator = ValueAnimator.ofInt(params.rightMargin, 0);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    params.rightMargin = (Integer)animation.getAnimatedValue();
                    rejectView.requestLayout();
                }
            });
            valueAnimator.setDuration(300);
            valueAnimator.start();
        }
    }

    public void resetAcceptView () {
        // Reads the width again before animating the left margin back to 0 over 300 ms.
        trackWidth = getMeasuredWidth();
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) acceptView.getLayoutParams();
        if (acceptView.getX() > 0) {
            ValueAnimator valueAnimator = ValueAnimator.ofInt(params.leftMargin, 0);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    params.leftMargin = (Integer)animation.getAnimatedValue();
                    acceptView.requestLayout();
                }
            });
            valueAnimator.setDuration(300);
            valueAnimator.start();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true below keeps this view receiving the move and up events of the gesture.
        super.onTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_DOWN) { //test if the touch hits an item
            // A down inside both thumb ranges starts both drags, but the move branch then moves
            // only the accept thumb.
            if (event.getX() > acceptX && event.getX() < acceptX + thumbWidth) {
                acceptDragging = true;
                acceptTouchX = event.getX();
                acceptStartX = acceptX;
            }
            if (event.getX() > rejectX && event.getX() < rejectX + thumbWidth) {
                rejectDragging = true;
                rejectTouchX = event.getX();
                rejectStartX = rejectX;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction () == MotionEvent.ACTION_OUTSIDE){
            if (acceptDragging) {
                // A thumb released short of its end snaps back. One released at its end keeps its
                // position and its drag state.
                if (acceptX < trackWidth-thumbWidth) {
                    acceptDragging = false;
                    acceptX = 0;
                    resetAcceptView ();
                }
            }
            if (rejectDragging) {
                if (rejectX > 0) {
                    rejectDragging = false;
                    rejectX = trackWidth - thumbWidth;
                    resetRejectView ();
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (acceptDragging) {
                // The new position is the start plus the finger's travel, clamped to
                // 0..trackWidth-thumbWidth; reaching the right end fires onAccept once.
                acceptX = (int)(acceptStartX + (event.getX() - acceptTouchX));
                if (acceptX <= 0) acceptX = 0;
                if (acceptX >= trackWidth-thumbWidth) {
                    acceptX = trackWidth-thumbWidth;
                    if (acceptListener != null && !acceptTriggered) {
                        acceptTriggered = true;
                        acceptListener.onAccept();
                    }
                }
                setMarginLeft (acceptX);
            } else if (rejectDragging) {
                // Mirrors accept: clamped the same way, and reaching 0 fires onReject once.
                rejectX = (int)(rejectStartX + (event.getX () - rejectTouchX));
                if (rejectX >= trackWidth-thumbWidth) rejectX = trackWidth-thumbWidth;
                if (rejectX <= 0) {
                    rejectX = 0;
                    if (rejectListener != null && !rejectTriggered) {
                        rejectTriggered = true;
                        rejectListener.onReject ();
                    }
                }
                setMarginLeftReject(rejectX);
            }
        }
        return true;
    }

    public void setOnAcceptListener (OnAcceptListener listener) {
        acceptListener = listener;
    }

    public void setOnRejectListener (OnRejectListener listener) {
        rejectListener = listener;
    }

    public interface OnAcceptListener {
        public void onAccept ();
    }

    public interface OnRejectListener {
        public void onReject ();
    }
}
