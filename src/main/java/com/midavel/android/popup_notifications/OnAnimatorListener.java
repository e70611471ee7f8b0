/*
 * Empty implementations of all four animator callbacks, so a subclass overrides only the ones it
 * needs.
 */
package com.midavel.android.popup_notifications;

import com.nineoldandroids.animation.Animator;

/** An animator listener whose callbacks do nothing unless overridden. */
public abstract class OnAnimatorListener implements Animator.AnimatorListener {

	@Override
	public void onAnimationStart(Animator animation) {
	}

	@Override
	public void onAnimationEnd(Animator animation) {
	}

	@Override
	public void onAnimationCancel(Animator animation) {
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}
}
