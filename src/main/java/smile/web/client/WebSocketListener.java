/*
 * Declares one callback that receives a command string together with a Map.
 */
package smile.web.client;

import java.util.Map;

public interface WebSocketListener {

	public void processCommand(String command, Map map);

}
