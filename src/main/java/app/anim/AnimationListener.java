package app.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Animator listener whose callbacks receive the animator as an Object, so a caller can compare it
 * with the animator it keeps.
 */
public abstract class AnimationListener extends AnimatorListenerAdapter {
    public void onAnimationEnd(Object animation) {
    }

    public void onAnimationCancel(Object animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        onAnimationEnd((Object) animation);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        onAnimationCancel((Object) animation);
    }
}
