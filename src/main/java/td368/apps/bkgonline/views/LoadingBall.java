/*
 * Loading indicator made of eight ball views from the `loading` layout, lit one after another in a
 * loop. `animateBall` shows a ball and starts its animation. The animation's constructor posts a
 * callback 150 ms later that animates the next ball, so the cycle keeps going by itself. Ball 8
 * wraps back to ball 1.
 */
package td368.apps.bkgonline.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import apps.bkgonline.R;

public class LoadingBall extends LinearLayout {
    public View ball1, ball2, ball3, ball4, ball5, ball6, ball7, ball8;

    public LoadingBall(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public final void initView(Context context) {
        // The layout is inflated into this view, and it must contain the ids `ball_1` to `ball_8`
        // read by `findBallViews`.
        inflate(context, R.layout.loading, this);

        findBallViews();
    }

    public final void findBallViews() {
        ball1 = findViewById(R.id.ball_1);
        ball2 = findViewById(R.id.ball_2);
        ball3 = findViewById(R.id.ball_3);
        ball4 = findViewById(R.id.ball_4);
        ball5 = findViewById(R.id.ball_5);
        ball6 = findViewById(R.id.ball_6);
        ball7 = findViewById(R.id.ball_7);
        ball8 = findViewById(R.id.ball_8);
    }

    public void animateBall(final int index) {
        try {
            View ball;
            switch (index) {
                case 1:
                    ball = ball1;
                    break;
                case 2:
                    ball = ball2;
                    break;
                case 3:
                    ball = ball3;
                    break;
                case 4:
                    ball = ball4;
                    break;
                case 5:
                    ball = ball5;
                    break;
                case 6:
                    ball = ball6;
                    break;
                case 7:
                    ball = ball7;
                    break;
                case 8:
                    ball = ball8;
                    break;
                default:
                    // Any index outside 1 to 8 restarts the cycle at ball 1.
                    animateBall(1);
                    return;
            }

            // Balls may start hidden in the layout and become visible the first time their turn
            // comes.
            if (!ball.isShown()) {
                ball.setVisibility(VISIBLE);
            }

            ball.startAnimation(new BallAnimation(new AnimationEndListener() {
                @Override
                public void onAnimationEnd() { // move on to the next ball
                    // The next index wraps 8 to 1, so for example index 3 leads to 4 and index 8
                    // leads to 1.
                    animateBall(index == 8 ? 1 : index + 1);
                }
            }));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface AnimationEndListener {
        void onAnimationEnd();
    }

    public class BallAnimation extends AnimationSet {
        public AnimationEndListener listener; // called 150 ms after the animation is created

        public BallAnimation(final AnimationEndListener listener) {
            super(false);
            addAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.loading));
            // Fill-after keeps each ball in its final animated state after the animation ends,
            // until its next turn.
            setFillAfter(true);
            this.listener = listener;

            // `postDelayed` runs on the outer `LoadingBall` view. The next ball is started on a
            // fixed timer, not when this animation actually ends.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onAnimationEnd();
                }
            }, 150);
        }
    }
}
