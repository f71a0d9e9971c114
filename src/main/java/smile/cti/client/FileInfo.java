package smile.cti.client;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import smile.util.MimeTypes;
import smile.web.client.Tracker;

/**
 * A message that carries a file (types 2 file, 6 photo, 7 file link, 13 audio, 20 MMS, and 5
 * through EmailInfo), with the state of its upload or download. As the Tracker of an HTTP
 * transfer it counts the bytes moved and tells its listeners: setLoading(true) starts a transfer,
 * each onload reports progress, and setLoaded or cancel ends it.
 */
public class FileInfo extends MessageInfo implements Tracker {
    static final long serialVersionUID = 6120853761034508812L;

    private File file;
    private String filename;
    private long fileLength, loadedBytes, mediaDuration;
    private boolean loaded;
    private Map properties = new HashMap();
    private transient boolean loading, cancelled;
    private transient String errorMessage;
    private transient Set<FileTransferListener> listeners = new CopyOnWriteArraySet<>();

    public FileInfo() {
    }

    protected FileInfo(String id, String senderid, String content, int type, int status, long time) {
        super(id, senderid, content, type, status, time);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        listeners = new CopyOnWriteArraySet<>();
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    /**
     * The server resource of the file: the name set with setFileName; while the message is being
     * sent (or has no content), the local file's name; for an MMS the "content" of its JSON;
     * otherwise the message content.
     */
    public String getFilename() {
        if (filename != null) return filename;
        if (file != null && (getStatus() == MESSAGE_NOT_SENT || getContent() == null)) return file.getName();
        if (getType() == MESSAGE_TYPE_SMS) return getSMSFile();
        return getContent();
    }

    public void setFileName(String name) {
        filename = name;
    }

    public void addTransfrerListener(FileTransferListener listener) {
        if (listener != null) listeners.add(listener);
    }

    public void removeTransfrerListener(FileTransferListener listener) {
        listeners.remove(listener);
    }

    public void setLoading(boolean b) {
        loading = b;
        if (!b) return;
        loadedBytes = 0;
        cancelled = false;
        errorMessage = null;
        for (FileTransferListener l : listeners) l.transferStarted(this);
    }

    public void setLoaded() {
        loaded = true;
        loading = false;
        for (FileTransferListener l : listeners) l.transferEnded(this);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void cancel(String reason) {
        cancelled = true;
        errorMessage = reason;
        loading = false;
        for (FileTransferListener l : listeners) l.transferEnded(this);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setFileLength(long length) {
        fileLength = length;
    }

    public void onload(int len) {
        loadedBytes += len;
        for (FileTransferListener l : listeners) l.transferProgress(this);
    }

    public void setLoadedBytes(long n) {
        loadedBytes = n;
    }

    public long getLoadedBytes() {
        return loadedBytes;
    }

    public void setMediaDuration(long duration) {
        mediaDuration = duration;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    public boolean isAudio() {
        return getType() == MESSAGE_TYPE_AUDIO || typeOf(getName()).startsWith("audio/");
    }

    public boolean isVideo() {
        return typeOf(getName()).startsWith("video/");
    }

    public boolean isImage() {
        return getType() == MESSAGE_TYPE_PHOTO || isImage(getName());
    }

    /** A voice message, which is fetched as soon as it arrives. */
    public boolean isSound() {
        return getType() == MESSAGE_TYPE_AUDIO;
    }

    /** True when the local file is the ".jpg" preview loaded as the resource name plus ".jpg". */
    public boolean isThumbnail() {
        String name = getFilename();
        if (file == null || name == null) return false;
        name = new File(name).getName();
        String local = file.getName();
        return local.endsWith(".jpg") && local.startsWith(name) && !local.equals(name);
    }

    public static boolean isImage(String name) {
        return typeOf(name).startsWith("image/");
    }

    private String getName() {
        String name = getFilename();
        return name != null ? name : file != null ? file.getName() : null;
    }

    private static String typeOf(String name) {
        return name == null ? "" : MimeTypes.get(new File(name));
    }

    @Override
    public FileInfo clone() throws CloneNotSupportedException {
        FileInfo fi = (FileInfo)super.clone();
        fi.listeners = new CopyOnWriteArraySet<>();
        fi.properties = new HashMap(properties);
        return fi;
    }
}
