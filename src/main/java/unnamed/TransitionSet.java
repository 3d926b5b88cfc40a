/*
 * Groups child transitions and applies most operations to the set as well as to each child. flags
 * records which settings were made on the set, so addTransition replays them onto children added
 * later. start either launches every child at once or, with playTogether false, chains them so
 * each starts after the previous one ends. Value capture reaches only children that accept the
 * view, and clone copies the whole child tree with parents pointed at the new set.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class TransitionSet extends TransitionBase {
    /**
     * Children in insertion order; that order is also the run order when playTogether is false.
     */
    public ArrayList transitions;
    public boolean playTogether;
    public boolean stopped;
    /**
     * Bit 1 marks capture start, 2 capture end, 4 propagation and 8 the epicenter callback as
     * having been set on this set.
     */
    public int flags;
    /**
     * Set by start to the number of children that were given the shared set listener.
     */
    public int transitionCount;

    public TransitionSet() {
        super();
        this.transitions = new ArrayList();
        this.playTogether = true;
        this.stopped = false;
        this.flags = 0;
    }

    @Override
    public final void pause(View sceneRoot) {
        super.pause(sceneRoot);
        int count = this.transitions.size();

        for (int i = 0; i < count; ++i) {
            ((TransitionBase) this.transitions.get(i)).pause(sceneRoot);
        }
    }

    @Override
    public final void start() {
        // With no children the set reports started and then ended straight away, so its listeners
        // still see a complete run.
        if (this.transitions.isEmpty()) {
            this.notifyStarted();
            this.notifyEnded();
        } else {
            // One listener pointing back at this set is attached to every child, in both playing
            // modes.
            TransitionSetListener listener = new TransitionSetListener();
            listener.transitionSet = this;
            ArrayList transitions = this.transitions;
            int count = transitions.size();

            for (int i = 0; i < count; ++i) {
                ((TransitionBase) transitions.get(i)).attachListener(listener);
            }

            this.transitionCount = this.transitions.size();
            if (!this.playTogether) {
                // Chain the children so that each one starts when the previous one ends
                for (int i = 1; i < this.transitions.size(); ++i) {
                    TransitionBase previousTransition = (TransitionBase) this.transitions.get(i - 1);
                    TransitionBase nextTransition = (TransitionBase) this.transitions.get(i);
                    previousTransition.attachListener(new TransitionSetListener(nextTransition));
                }

                TransitionBase first = (TransitionBase) this.transitions.get(0);
                // Only the first child is started here; the rest start through the chained
                // listeners. With a single child the chaining loop does nothing and that child is
                // simply started.
                if (first != null) {
                    first.start();
                }
            } else {
                ArrayList children = this.transitions;
                int childCount = children.size();

                for (int i = 0; i < childCount; ++i) {
                    ((TransitionBase) children.get(i)).start();
                }
            }
        }
    }

    @Override
    public final void setEpicenterCallback(EpicenterProvider epicenterCallback) {
        // Stores the callback on the set, marks bit 8 and passes it to every current child;
        // addTransition passes it to children added later.
        this.epicenterCallback = epicenterCallback;
        this.flags |= 8;
        int count = this.transitions.size();

        for (int i = 0; i < count; ++i) {
            ((TransitionBase) this.transitions.get(i)).setEpicenterCallback(epicenterCallback);
        }
    }

    @Override
    public final void setCaptureStart() {
        this.flags |= 1;
        ArrayList children = this.transitions;
        if (children != null) {
            int count = children.size();

            for (int i = 0; i < count; ++i) {
                ((TransitionBase) this.transitions.get(i)).setCaptureStart();
            }
        }

    }

    @Override
    public final void setPropagation(PropagationModel propagation) {
        super.setPropagation(propagation);
        this.flags |= 4;
        if (this.transitions != null) {
            for (int i = 0; i < this.transitions.size(); ++i) {
                ((TransitionBase) this.transitions.get(i)).setPropagation(propagation);
            }
        }

    }

    @Override
    public final void setCaptureEnd() {
        this.flags |= 2;
        int count = this.transitions.size();

        for (int i = 0; i < count; ++i) {
            ((TransitionBase) this.transitions.get(i)).setCaptureEnd();
        }
    }

    @Override
    public final void setDuration(long duration) {
        // Only the set's own duration is stored; children receive it in createAnimators, and only
        // when it is positive.
        this.duration = duration;
    }

    @Override
    public final String toString(String indent) {
        String result = super.toString(indent);

        for (int i = 0; i < this.transitions.size(); ++i) {
            // Each child is written on its own line with two more spaces of indent, so a nested
            // set's children are indented further.
            result = new StringBuilder(result).append("\n").append(((TransitionBase) this.transitions.get(i)).toString(indent.concat("  "))).toString();
        }

        return result;
    }

    public final void addTransition(TransitionBase transition) {
        this.transitions.add(transition);
        transition.parent = this;
        // Hand the settings already made on the set down to the new child
        if ((this.flags & 1) != 0) {
            transition.setCaptureStart();
        }

        if ((this.flags & 2) != 0) {
            transition.setCaptureEnd();
        }

        if ((this.flags & 4) != 0) {
            transition.setPropagation(this.propagation);
        }

        if ((this.flags & 8) != 0) {
            transition.setEpicenterCallback(this.epicenterCallback);
        }

    }

    @Override
    public final void addTarget(View target) {
        // The target is added to every child as well as to the set, and removeTarget undoes both.
        for (int i = 0; i < this.transitions.size(); ++i) {
            ((TransitionBase) this.transitions.get(i)).addTarget(target);
        }

        this.targets.add(target);
    }

    @Override
    public final void cancel() {
        super.cancel();
        int count = this.transitions.size();

        for (int i = 0; i < count; ++i) {
            ((TransitionBase) this.transitions.get(i)).cancel();
        }
    }

    @Override
    public final void captureStartValues(CapturedValues transitionValues) {
        View view = transitionValues.view;
        // The set's own target filter is checked first; children that also accept the view capture
        // values and are recorded in targetedTransitions.
        if (this.isValidTarget(view)) {
            ArrayList children = this.transitions;
            int count = children.size();

            for (int i = 0; i < count; ++i) {
                TransitionBase child = (TransitionBase) children.get(i);
                if (child.isValidTarget(view)) {
                    child.captureStartValues(transitionValues);
                    transitionValues.targetedTransitions.add(child);
                }
            }
        }

    }

    @Override
    public final void captureValues(CapturedValues transitionValues) {
        // Unlike the start and end captures, this forwards to every child with no target check.
        int count = this.transitions.size();

        for (int i = 0; i < count; ++i) {
            ((TransitionBase) this.transitions.get(i)).captureValues(transitionValues);
        }

    }

    @Override
    public final void captureEndValues(CapturedValues transitionValues) {
        View view = transitionValues.view;
        if (this.isValidTarget(view)) {
            ArrayList children = this.transitions;
            int count = children.size();

            for (int i = 0; i < count; ++i) {
                TransitionBase child = (TransitionBase) children.get(i);
                if (child.isValidTarget(view)) {
                    child.captureEndValues(transitionValues);
                    transitionValues.targetedTransitions.add(child);
                }
            }
        }

    }

    @Override
    public final TransitionBase clone() {
        TransitionSet clone = (TransitionSet) super.clone();
        // A fresh list keeps the clone from sharing children with the original; each child is
        // cloned and reparented to the clone.
        clone.transitions = new ArrayList();
        int count = this.transitions.size();

        for (int i = 0; i < count; ++i) {
            TransitionBase childClone = ((TransitionBase) this.transitions.get(i)).clone();
            clone.transitions.add(childClone);
            childClone.parent = clone;
        }

        return clone;
    }

    @Override
    public final void createAnimators(ViewGroup sceneRoot, ValuesStore startValues, ValuesStore endValues, ArrayList startValuesList, ArrayList endValuesList) {
        long duration = this.duration;
        int count = this.transitions.size();

        for (int i = 0; i < count; ++i) {
            TransitionBase childTransition = (TransitionBase) this.transitions.get(i);
            // A set's duration, once set, is every child's duration
            if (duration > 0L) {
                childTransition.setDuration(duration);
            }

            childTransition.createAnimators(sceneRoot, startValues, endValues, startValuesList, endValuesList);
        }

    }

    @Override
    public final void setSceneRoot(ViewGroup sceneRoot) {
        super.setSceneRoot(sceneRoot);
        int count = this.transitions.size();

        for (int i = 0; i < count; ++i) {
            ((TransitionBase) this.transitions.get(i)).setSceneRoot(sceneRoot);
        }

    }

    @Override
    public final TransitionBase addListener(TransitionCallback listener) {
        // Returns this set so that calls on it can be chained.
        super.addListener(listener);
        return this;
    }

    @Override
    public final void removeTarget(View target) {
        for (int i = 0; i < this.transitions.size(); ++i) {
            ((TransitionBase) this.transitions.get(i)).removeTarget(target);
        }

        this.targets.remove(target);
    }
}
