/*
 * Keeps at most one timed routine per channel. run stops any earlier routine on that channel,
 * records an end time and starts the new one; tick stops every routine whose end time has passed;
 * cancel stops them all. The insertion-ordered map makes tick and cancel visit routines in the
 * order they were last started.
 */
package syrup;

import java.util.Iterator;
import java.util.LinkedHashMap;

/** Timed routines keyed by channel, each stopped after at most 30 seconds. */
public final class Commands {
    private static final class Task { long end; Runnable stop; }
    private final LinkedHashMap<String, Task> running = new LinkedHashMap<>();
    /** Starting a channel stops its previous routine first. */
    public void run(String channel, double seconds, Runnable start, Runnable stop) {
        // The negated comparison also rejects NaN seconds.
        if (!(seconds > 0.0) || seconds > 30.0 || channel == null || start == null || stop == null) throw new IllegalArgumentException();
        Task old = running.remove(channel);
        if (old != null) old.stop.run();
        // The task is stored before start runs, so a start that throws still leaves its stop to
        // tick or cancel.
        Task t = new Task(); t.end = System.nanoTime() + (long) (seconds * 1e9); t.stop = stop; running.put(channel, t); start.run();
    }
    void tick() {
        long now = System.nanoTime();
        Iterator<Task> it = running.values().iterator();
        while (it.hasNext()) { Task t = it.next(); if (now >= t.end) { it.remove(); t.stop.run(); } }
    }
    void cancel() {
        RuntimeException failure = null;
        for (Task t : running.values()) {
            try {
                t.stop.run();
            } catch (RuntimeException e) {
                // Only the last failure is kept, and it is rethrown after every stop has run and
                // the map is cleared, so one failing stop does not skip the rest.
                failure = e;
            }
        }
        running.clear();
        if (failure != null) throw failure;
    }
}
