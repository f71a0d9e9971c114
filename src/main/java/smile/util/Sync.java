package smile.util;

/**
 * A simple monitor for waiting on and sending notifications.
 */
public class Sync {

    /**
     * Waits until notified or until the given time has elapsed.
     * 
     * @param millis
     *            The maximum time to wait in milliseconds.
     */
    public synchronized void waitForNotification(int millis) {
        try {
            wait(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Wakes up all threads that are waiting for notification.
     */
    public synchronized void doNotification() {
        try {
            notifyAll();
        } catch (Exception e) {
        }
    }
}
