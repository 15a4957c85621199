/*
 * Carries the published object unchanged from AlertBus.publish to each listener.
 */
package unnamed;

public class AlertEvent {
	private final Object data;

	public AlertEvent(Object data) {
		this.data = data;
	}

	public Object getData() {
		return data;
	}
}
