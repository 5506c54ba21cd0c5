/*
 * Callback that takes a status message and a numeric progress value, so a lambda can implement it.
 */
package pimm.launcher.task;

@FunctionalInterface
public interface ProgressListener {
    void update(String message, double progress);
}
