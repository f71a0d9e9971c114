/*
 * Buffers timestamped log lines in memory and appends them to a file in the background. toLog
 * formats each line with the shared date format, queues it in records, and echoes it to standard
 * output unless the debuglog property is "false". A timer starts a fresh thread every 500 ms after
 * a 5 s delay, and each thread calls write to drain the queue into the current file. getLogFile
 * pauses those writes for a minute through the lock field, and clearLogFile ends the pause and
 * switches to a new file.
 */
package smile.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

public final class ResourceStore {

    /**
     * Shared across threads, so toLog formats under a lock on this object, because
     * SimpleDateFormat keeps mutable state while formatting.
     */
    public static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM HH.mm.ss.SSS");
    /**
     * Replaced rather than changed in place: setLogFilePath, clearLogFile and the size check each
     * assign a new File, and write opens whichever one is current.
     */
    public static File file = new File(System.getProperty("user.home"), "log.txt");

    /**
     * Pending lines. Vector makes each add and remove(0) atomic, so toLog callers and the timer
     * threads can use it at the same time.
     */
    private static Vector records = new Vector();
    private static Timer timer;
    /**
     * Epoch milliseconds before which write does nothing; 0 means no pause.
     */
    private static long lock;
    // one writer at a time; a tick that finds a write running skips instead of queueing
    private static final ReentrantLock writeLock = new ReentrantLock();

    static {
	timer = new Timer();
	TimerTask timerTask = new TimerTask() {
		public void run() {
	            new Thread() {
			public void run() {
			    ResourceStore.write();
			}
		    }.start();
		}
	    };
	// First run after 5000 ms, then every 500 ms; each tick starts its own thread, so a slow file
	// write never delays the timer itself.
	timer.schedule(timerTask, 5000, 500);

	// delete the old log file if it has grown too large
	if (file.length() > 10000000) {
	    // Checked only once, at class load, against the default path in the user's home directory.
	    file.delete();
	    file = new File(System.getProperty("user.home"), "log.txt");
	}
    }

    public static void setLogFilePath(String path) {
	file = new File(path);
    }

    /**
     * Logs an error together with the first application stack frame,
     * or the full stack trace for a NullPointerException.
     */
    public static void error(String message, Throwable ex) {
	String emess = message + " " + ex.toString();
	StackTraceElement[] stacktrace = ex.getStackTrace();
        // For other exceptions only the first frame under one of the three listed prefixes is
        // appended; if no frame matches, just the message and exception text are logged.
        if (!(ex instanceof NullPointerException)) {
	    for (int i = 0; i < stacktrace.length; i++) {
		String frame = stacktrace[i].toString();
		if (frame.startsWith("smile.") || frame.startsWith("com.smile.") || frame.startsWith("cubik.")) {
		    emess += "(at " + frame + ")"; 
		    break; 
		}
	    }
	} else {
	    // Each frame goes on its own line.
	    for (int i = 0; i < stacktrace.length; i++) {
		emess += "\n" + stacktrace[i];
	    }
        }
	error(emess);
    }

    public static void error(String message) {
	toLog(message);
    }

    public static void syslog(String message) {
	toLog(message);
    }

    public static void toLog(String text) {
	String line;
	synchronized (sdf) {
	    line = sdf.format(new Date()) + "\t" + text + "\r\n";
	}
	// The line reaches the file only on a later timer tick.
	records.add(line);
	// Echo is on by default; only the exact value "false" turns it off.
	if(!"false".equals(System.getProperty("debuglog"))){
	    System.out.println(line);
	}
    }

    private static void write() {
        // The pause check comes before tryLock, so an early return never holds the lock; a thread
        // that loses tryLock leaves its lines for the next tick.
        if (lock > System.currentTimeMillis() || !writeLock.tryLock()) return;
        PrintWriter prn = null;
	try {
	    prn = new PrintWriter(new FileOutputStream(file, true));
	    // Drains until empty, so lines added during the loop are written in the same pass.
	    while (!records.isEmpty()) {
		prn.print((String)records.remove(0));
	    }
	    prn.close();
	} catch (Exception e) {
	    try {
		prn.close();
	    } catch (Exception ex) { }
	    // The failure text is queued again, and a later tick writes it to the file that
	    // clearLogFile switches to.
	    toLog(e.toString());
	    clearLogFile();
	} finally {
	    writeLock.unlock();
	}
    }

    public static File getLogFile() {
	// Writes stay paused for 60000 ms; the 500 ms sleep equals one timer period.
	lock = System.currentTimeMillis() + 60000; // 1 min lock
	try {
	    Thread.sleep(500);
	} catch (Exception e) { }
	return file;
    }

    public static long getLogSize() {
	return file.length();
    }

    public static void clearLogFile() {
	try {
	    Thread.sleep(500);
	} catch (Exception e) { }
	if (file.delete()) {
	    // The delete succeeded, so a fresh File for the same path is used, and the next write
	    // creates it again.
	    file = new File(file.getAbsolutePath());
	} else {
	    String path = file.getAbsolutePath();
	    // Searching from the last separator means only a dot in the file name counts. For example,
	    // /home/u/log.txt at millis 123 becomes /home/u/log.123.txt.
	    int k = path.indexOf('.', path.lastIndexOf(File.separatorChar) + 1);
	    if (k != -1) path = path.substring(0, k);
	    file = new File(path + "." + System.currentTimeMillis() + ".txt");
	}
        // Ends any pause set by getLogFile.
        lock = 0;
    }
}
