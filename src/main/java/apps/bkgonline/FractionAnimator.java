/*
 * Runs a ValueAnimator from 0 to 1 and passes its start, end, cancel and per-frame fraction to a
 * replaceable PlaybackListener, which gets the fraction through onVolumeChanged. The constructor
 * registers this object as both kinds of animator listener, so callbacks begin only after start is
 * called.
 */
package apps.bkgonline;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.view.animation.Interpolator;

/**
 * A {@link AnimatorController} built using valueAnimator
 */
@TargetApi(14)
public class FractionAnimator implements AnimatorController, Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {
    public ValueAnimator animator;
    /**
     * Starts as a listener that does nothing, so callbacks never reach a null listener;
     * setListener ignores null to keep it that way.
     */
    public PlaybackListener listener = new PlaybackListener() {
        @Override
        public void onVolumeChanged(float fraction) {
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onStop() {
        }
    };

    public FractionAnimator(Interpolator interpolator) {
        animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.addListener(this);
        animator.addUpdateListener(this);
        animator.setInterpolator(interpolator);
    }

    @Override
    public void start(long duration) {
        // A negative duration falls back to 150 ms, while zero is used as given.
        if (duration >= 0)
            animator.setDuration(duration);
        else
            animator.setDuration(150);
        animator.start();
    }

    @Override
    public void cancel() {
        animator.cancel();
    }

    @Override
    public void setListener(PlaybackListener playbackListener) {
        if (playbackListener != null)
            listener = playbackListener;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        listener.onStart();
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        listener.onStop();
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // A cancel reports onStop just like a normal end. ValueAnimator also calls onAnimationEnd
        // after onAnimationCancel, so a listener may get onStop twice for one cancel.
        listener.onStop();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // getAnimatedFraction gives the interpolated fraction, so the interpolator passed to the
        // constructor shapes the values the listener receives.
        listener.onVolumeChanged(animation.getAnimatedFraction());
    }
}
