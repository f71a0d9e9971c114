/*
 * Declares two callbacks, one given a total file length and one given a loaded amount.
 */
package smile.web.client;

public interface Tracker {
	public void setFileLength(long length);

	public void onload(int len);
}
