package unnamed;

import android.os.Build;
import android.view.animation.BaseInterpolator;
import android.view.animation.Interpolator;
import android.widget.OverScroller;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.WeakHashMap;

/**
 * This class defines a runnable which is used to do fling and smooth scrolling
 * in the RecyclerView.
 */
public final class ViewFlinger implements Runnable {
    public final RecyclerView recyclerView;
    public OverScroller scroller;
    public Interpolator interpolator;
    public int lastFlingX;
    public int lastFlingY;
    public boolean eatRunOnAnimationRequest;
    public boolean reSchedulePostAnimationCallback;

    public ViewFlinger(final RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Starts on RecyclerView.I0. fling and smoothScrollBy rebuild the scroller only when the
        // interpolator actually changes.
        this.interpolator = RecyclerView.I0;
        this.eatRunOnAnimationRequest = false;
        this.reSchedulePostAnimationCallback = false;
        this.scroller = new OverScroller(recyclerView.getContext(), this.interpolator);
    }

    @Override
    public final void run() {
        final RecyclerView rv = this.recyclerView;
        int[] s0 = rv.s0;
        // When rv.o is null there is nothing to scroll, so pending callbacks are dropped and the
        // animation is stopped.
        if (rv.o == null) {
            rv.removeCallbacks(this);
            this.scroller.abortAnimation();
            return;
        }
        this.reSchedulePostAnimationCallback = false;
        // While this flag is set, postOnAnimation only records the request. At most one callback
        // is then posted, at the end of run.
        this.eatRunOnAnimationRequest = true;
        rv.m();
        final OverScroller scroller = this.scroller;
        if (scroller.computeScrollOffset()) {
            final int currX = scroller.getCurrX();
            final int currY = scroller.getCurrY();
            // The scroller starts every scroll at 0,0 and reports absolute positions, so each
            // frame uses the change since the last one. Example: 40 then 55 gives a delta of 15.
            final int deltaX = currX - this.lastFlingX;
            final int deltaY = currY - this.lastFlingY;
            this.lastFlingX = currX;
            this.lastFlingY = currY;
            int unconsumedX = RecyclerView.l(deltaX, rv.I, rv.K, rv.getWidth());
            int unconsumedY = RecyclerView.l(deltaY, rv.J, rv.L, rv.getHeight());
            // s0 is reused as scratch output. It is zeroed before each call that fills it, so a
            // stale value is never subtracted.
            s0[0] = 0;
            s0[1] = 0;
            if (rv.r(unconsumedX, unconsumedY, 1, s0, null)) {
                unconsumedX -= s0[0];
                unconsumedY -= s0[1];
            }
            // Mode 2 is View.OVER_SCROLL_NEVER.
            if (rv.getOverScrollMode() != 2) {
                rv.k(unconsumedX, unconsumedY);
            }
            int consumedX = 0;
            int consumedY = 0;
            if (rv.n != null) {
                s0[0] = 0;
                s0[1] = 0;
                rv.b0(unconsumedX, unconsumedY, s0);
                consumedX = s0[0];
                consumedY = s0[1];
                unconsumedX -= consumedX;
                unconsumedY -= consumedY;
                final ScrollAnimator edgeEffect = rv.o.e;
                if (edgeEffect != null && !edgeEffect.pendingInitialRun && edgeEffect.running) {
                    final int b = rv.g0.b();
                    if (b == 0) {
                        edgeEffect.stop();
                    } else if (edgeEffect.targetPosition >= b) {
                        edgeEffect.targetPosition = b - 1;
                        edgeEffect.onAnimation(consumedX, consumedY);
                    } else {
                        edgeEffect.onAnimation(consumedX, consumedY);
                    }
                }
            }
            if (!rv.q.isEmpty()) {
                rv.invalidate();
            }
            s0[0] = 0;
            s0[1] = 0;
            rv.dispatchNestedScroll(consumedX, consumedY, unconsumedX, unconsumedY, null, 1, s0);
            final int remainingX = unconsumedX - s0[0];
            final int remainingY = unconsumedY - s0[1];
            if (consumedX != 0 || consumedY != 0) {
                rv.t(consumedX, consumedY);
            }
            if (!RecyclerView.c(rv)) {
                rv.invalidate();
            }
            final boolean finishedX = scroller.getCurrX() == scroller.getFinalX();
            final boolean finishedY = scroller.getCurrY() == scroller.getFinalY();
            // Done when the scroller has finished, or when each axis either reached its final
            // position or has distance nothing consumed.
            final boolean doneScrolling = scroller.isFinished()
                    || ((finishedX || remainingX != 0) && (finishedY || remainingY != 0));
            final ScrollAnimator edgeEffect2 = rv.o.e;
            if ((edgeEffect2 == null || !edgeEffect2.pendingInitialRun) && doneScrolling) {
                if (rv.getOverScrollMode() != 2) {
                    // Unconsumed distance on an axis hands the current speed, signed by direction,
                    // to that side's edge effect. Only an effect that is already finished absorbs
                    // it.
                    final int velocity = (int)scroller.getCurrVelocity();
                    int velocityX;
                    if (remainingX < 0) {
                        velocityX = -velocity;
                    }
                    else if (remainingX > 0) {
                        velocityX = velocity;
                    }
                    else {
                        velocityX = 0;
                    }
                    int velocityY;
                    if (remainingY < 0) {
                        velocityY = -velocity;
                    }
                    else if (remainingY > 0) {
                        velocityY = velocity;
                    }
                    else {
                        velocityY = 0;
                    }
                    if (velocityX < 0) {
                        rv.v();
                        if (rv.I.isFinished()) {
                            rv.I.onAbsorb(-velocityX);
                        }
                    }
                    else if (velocityX > 0) {
                        rv.w();
                        if (rv.K.isFinished()) {
                            rv.K.onAbsorb(velocityX);
                        }
                    }
                    if (velocityY < 0) {
                        rv.x();
                        if (rv.J.isFinished()) {
                            rv.J.onAbsorb(-velocityY);
                        }
                    }
                    else if (velocityY > 0) {
                        rv.u();
                        if (rv.L.isFinished()) {
                            rv.L.onAbsorb(velocityY);
                        }
                    }
                    if (velocityX != 0 || velocityY != 0) {
                        rv.postInvalidateOnAnimation();
                    }
                }
                if (RecyclerView.G0) {
                    final PrefetchRegistry f0 = rv.f0;
                    if (f0.prefetchArray != null) {
                        Arrays.fill((int[])f0.prefetchArray, -1);
                    }
                    f0.count = 0;
                }
            }
            else {
                // Not done: ask for another frame and let the prefetcher look ahead by this
                // frame's consumed distance.
                this.postOnAnimation();
                final PrefetchScheduler e0 = rv.e0;
                if (e0 != null) {
                    e0.schedulePrefetch(rv, consumedX, consumedY);
                }
            }
            // From API 35 the view is also given the absolute scroll velocity.
            if (Build.VERSION.SDK_INT >= 35) {
                Api35Helper.setVelocity(rv, Math.abs(scroller.getCurrVelocity()));
            }
        }
        final ScrollAnimator edgeEffect3 = rv.o.e;
        if (edgeEffect3 != null && edgeEffect3.pendingInitialRun) {
            edgeEffect3.onAnimation(0, 0);
        }
        this.eatRunOnAnimationRequest = false;
        // Something asked for another frame during this run, so exactly one fresh callback is
        // posted.
        if (this.reSchedulePostAnimationCallback) {
            rv.removeCallbacks(this);
            // reading the field initializes ViewCompatHelper
            final WeakHashMap viewMap = ViewCompatHelper.viewMap;
            rv.postOnAnimation(this);
            return;
        }
        rv.setScrollState(0);
        rv.j0(1);
    }

    public final void fling(final int velocityX, final int velocityY) {
        final RecyclerView rv = this.recyclerView;
        // State 2 is RecyclerView.SCROLL_STATE_SETTLING.
        rv.setScrollState(2);
        final int lastFlingY = 0;
        this.lastFlingY = lastFlingY;
        this.lastFlingX = lastFlingY;
        if (this.interpolator != RecyclerView.I0) {
            this.interpolator = RecyclerView.I0;
            this.scroller = new OverScroller(rv.getContext(), RecyclerView.I0);
        }
        // The fling starts at 0,0 with unbounded limits. How far it really goes is decided by what
        // the view consumes each frame.
        this.scroller.fling(0, 0, velocityX, velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
        this.postOnAnimation();
    }

    public final void postOnAnimation() {
        if (this.eatRunOnAnimationRequest) {
            this.reSchedulePostAnimationCallback = true;
            return;
        }
        final RecyclerView rv = this.recyclerView;
        // Removing first keeps at most one pending callback.
        rv.removeCallbacks(this);
        // reading the field initializes ViewCompatHelper
        final WeakHashMap viewMap = ViewCompatHelper.viewMap;
        rv.postOnAnimation(this);
    }

    public final void smoothScrollBy(final int dx, final int dy, int duration, BaseInterpolator interpolator) {
        Interpolator interpolator2 = interpolator;
        final RecyclerView rv = this.recyclerView;
        // Integer.MIN_VALUE asks for a computed duration: 300 ms plus 300 ms per view length along
        // the larger axis, capped at 2000. Ties use the vertical axis. Example: dx 540 in a
        // 1080-wide view gives (0.5 + 1) * 300 = 450 ms.
        if (duration == Integer.MIN_VALUE) {
            final int absDx = Math.abs(dx);
            final int absDy = Math.abs(dy);
            float horizontal;
            if (absDx > absDy) {
                horizontal = 1.0f;
            }
            else {
                horizontal = 0.0f;
            }
            Object widthSource;
            if (horizontal != 0.0f) {
                widthSource = rv;
            }
            else {
                widthSource = null;
            }
            float distance;
            if (horizontal != 0.0f) {
                distance = absDx;
            }
            else {
                distance = absDy;
            }
            float ratio;
            if (widthSource != null) {
                final int width = rv.getWidth();
                final float widthF = (float)width;
                ratio = distance / widthF;
            }
            else {
                ratio = distance / (float)rv.getHeight();
            }
            duration = Math.min((int)((ratio + 1.0f) * 300.0f), 2000);
        }
        if (interpolator == null) {
            interpolator2 = RecyclerView.I0;
        }
        if (this.interpolator != interpolator2) {
            this.interpolator = interpolator2;
            this.scroller = new OverScroller(rv.getContext(), interpolator2);
        }
        final int lastFlingY = 0;
        this.lastFlingY = lastFlingY;
        this.lastFlingX = lastFlingY;
        rv.setScrollState(2);
        this.scroller.startScroll(0, 0, dx, dy, duration);
        this.postOnAnimation();
    }
}
