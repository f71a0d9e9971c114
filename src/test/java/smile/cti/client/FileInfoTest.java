/*
 * Checks the order and content of the FileTransferListener events a FileInfo fires, both for a
 * finished transfer and for one that is cancelled after being deserialised. The recorder turns
 * each callback into a string, so a whole sequence can be compared at once.
 */
package smile.cti.client;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FileInfoTest {
	/**
	 * Each event records the state read at callback time, so progress shows the cumulative byte
	 * count and end shows the loaded flag and the error message.
	 */
	private static FileTransferListener recorder(final List<String> events) {
		return new FileTransferListener() {
			public void transferStarted(FileInfo f) { events.add("start"); }
			public void transferProgress(FileInfo f) { events.add("progress " + f.getLoadedBytes()); }
			public void transferEnded(FileInfo f) { events.add("end " + f.isLoaded() + " " + f.getErrorMessage()); }
		};
	}

	@Test
	public void reportsStartProgressAndEndOfATransfer() {
		List<String> events = new ArrayList<>();
		FileInfo fileInfo = new FileInfo();
		fileInfo.addTransfrerListener(recorder(events));
		// setLoading(true) fires start.
		fileInfo.setLoading(true);
		fileInfo.onload(1024);
		// onload adds to the loaded count: 1024 then 100 give progress 1124.
		fileInfo.onload(100);
		// setLoaded fires end with loaded true and no error message.
		fileInfo.setLoaded();
		assertEquals(List.of("start", "progress 1024", "progress 1124", "end true null"), events);
	}

	@Test
	public void aCancelledTransferEndsWithItsReasonAndListenersSurviveSaving() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(new FileInfo("m1", "u1", "a.wav", 13, 1, 1700000000000L));
		// The listener is added only to the deserialised copy, which must still accept and notify
		// listeners.
		FileInfo fileInfo = (FileInfo)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		List<String> events = new ArrayList<>();
		fileInfo.addTransfrerListener(recorder(events));
		fileInfo.setLoading(true);
		// Cancelling fires end with loaded false and the given reason, with no progress events
		// before it.
		fileInfo.cancel("Error 404");
		assertTrue(fileInfo.isCancelled());
		assertEquals(List.of("start", "end false Error 404"), events);
		assertEquals("a.wav", fileInfo.getFilename());
		// The test expects the file named a.wav, built with these arguments, to count as sound.
		assertTrue(fileInfo.isSound());
	}
}
