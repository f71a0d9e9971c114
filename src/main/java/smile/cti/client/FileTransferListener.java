package smile.cti.client;

/**
 * Told when the upload or download of a FileInfo starts, makes progress and ends.
 */
public interface FileTransferListener {
    public void transferStarted(FileInfo fileInfo);

    public void transferProgress(FileInfo fileInfo);

    public void transferEnded(FileInfo fileInfo);
}
