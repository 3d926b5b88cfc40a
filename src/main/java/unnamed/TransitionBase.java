/*
 * Holds the state every transition shares: duration, target filter, listeners, parent set, scene
 * root, and pause and cancel flags. Subclasses supply capturing, animator creation and start.
 * notifyStarted and notifyEnded report to listeners added through attachListener or addListener.
 * clone gives the copy its own target list and an empty listener list.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A transition: its targets (none means every view), duration (-1 until set), listeners, parent
 * set and scene root. Capturing, starting and animating are each transition's own.
 */
public abstract class TransitionBase implements Cloneable {
    /**
     * -1 means no duration was set, and toString then leaves the duration out.
     */
    public long duration = -1;
    /**
     * An empty list makes isValidTarget accept every view, so removing the last target widens the
     * transition to all views rather than to none.
     */
    public ArrayList targets = new ArrayList();
    public ArrayList listeners = new ArrayList();
    public EpicenterProvider epicenterCallback;
    public PropagationModel propagation;
    public TransitionSet parent;
    public ViewGroup sceneRoot;
    public boolean paused;
    public boolean canceled;

    public abstract void start();

    public abstract void setEpicenterCallback(EpicenterProvider epicenterCallback);

    public abstract void setCaptureStart();

    public abstract void setCaptureEnd();

    public abstract void setDuration(long duration);

    public abstract void addTarget(View target);

    public abstract void removeTarget(View target);

    public abstract void captureStartValues(CapturedValues values);

    public abstract void captureValues(CapturedValues values);

    public abstract void captureEndValues(CapturedValues values);

    public abstract void createAnimators(ViewGroup sceneRoot, ValuesStore startValues, ValuesStore endValues, ArrayList startValuesList, ArrayList endValuesList);

    /**
     * Only raises the flag: sceneRoot is ignored here, and neither this nor cancel tells the
     * listeners.
     */
    public void pause(View sceneRoot) {
        this.paused = true;
    }

    public void cancel() {
        this.canceled = true;
    }

    public void setPropagation(PropagationModel propagation) {
        this.propagation = propagation;
    }

    public void setSceneRoot(ViewGroup sceneRoot) {
        this.sceneRoot = sceneRoot;
    }

    public final void attachListener(TransitionCallback listener) {
        listeners.add(listener);
    }

    /**
     * Returns this so calls can be chained; the adding itself is the final attachListener.
     */
    public TransitionBase addListener(TransitionCallback listener) {
        attachListener(listener);
        return this;
    }

    public final void notifyStarted() {
        // Iterates a snapshot, so a listener that adds or removes listeners during its callback
        // cannot disturb this loop, and listeners added meanwhile are not called this round.
        for (Object listener : new ArrayList(listeners)) {
            ((TransitionCallback) listener).onTransitionStart(this);
        }
    }

    public final void notifyEnded() {
        for (Object listener : new ArrayList(listeners)) {
            ((TransitionCallback) listener).onTransitionEnd(this);
        }
    }

    public final boolean isValidTarget(View view) {
        // With targets empty any view passes; with targets holding views A and B, view C is
        // rejected.
        return targets.isEmpty() || targets.contains(view);
    }

    /**
     * Class name, identity and, when set, the duration, after indent.
     */
    public String toString(String indent) {
        // With indent "  " and duration 300 this gives "  Fade@1b2c3d: dur(300) " for a class
        // named Fade, and the same text without the dur part while duration is -1.
        String text = indent + getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()) + ": ";
        return duration != -1 ? text + "dur(" + duration + ") " : text;
    }

    /**
     * A copy with its own target list and no listeners.
     */
    @Override
    public TransitionBase clone() {
        try {
            // super.clone copies fields shallowly, so the copy shares parent, sceneRoot,
            // propagation and the epicenter callback with this transition; only the two lists are
            // replaced.
            TransitionBase copy = (TransitionBase) super.clone();
            copy.targets = new ArrayList(targets);
            copy.listeners = new ArrayList();
            return copy;
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so Object.clone does not throw here.
            throw new AssertionError(e);
        }
    }
}
