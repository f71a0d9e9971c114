/*
 * Receives conference state changes and status updates for single parties.
 */
package smile.cti.client;

public interface ConferenceEventListener
{
    public void stateChanged(int state);
    public void partyStatusChanged(ContactInfo party, String status);
}
