/*
 * Receives notices, keyed by device name, of devices added or removed and of line availability.
 */
package smile.cti.phone;

public interface DeviceListener {

	public void deviceAdded(String name);

	public void deviceRemoved(String name);

	public void lineUnavailableError(String name);

	public void lineAvailable(String name);
}
