/*
 * Defines the cancel flag that FileDownloader's worker polls between buffer reads.
 */
package galvetor.com;

/**
 * Lets one thread ask a long job running on another to stop between steps.
 */
public interface Canceller {
    void cancel();

    boolean isCancelled();
}
