/*
 * Callback that AlertBus.publish calls for each event on a subscribed topic.
 */
package unnamed;

public interface AlertListener {
	void onAlert(AlertEvent event);
}
