/*
 * Checked exception used by Main to signal that the single-instance lock is held elsewhere.
 */
package cz.valnovik.startDesktop;

public class FileLockedException extends Exception {

    public FileLockedException(String msg) {
        super(msg);
    }

    public FileLockedException(String msg, Throwable t) {
        super(msg, t);
    }
}
