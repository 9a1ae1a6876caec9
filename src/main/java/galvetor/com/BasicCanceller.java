/*
 * Holds a one-way cancel flag: cancel sets it, nothing clears it, and volatile lets another thread
 * see it on its next check.
 */
package galvetor.com;

/**
 * A Canceller whose flag is safe to set from one thread and read from another.
 */
public class BasicCanceller implements Canceller {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
