package unnamed;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Topics and their listeners. A published event is handed to every listener of its topic, in
 * the publisher's thread.
 */
public class AlertBus {
	private static final Map<String, List<AlertListener>> listeners = new ConcurrentHashMap<String, List<AlertListener>>();

	public static void subscribe(String topic, AlertListener listener) {
		listeners.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<AlertListener>()).add(listener);
		AppLogger.debug("Alert handler subscribed to %s", topic);
	}

	public static void publish(String topic, Object data) {
		AlertEvent event = new AlertEvent(data);
		for (AlertListener listener : listeners.getOrDefault(topic, List.of())) {
			listener.onAlert(event);
		}
	}
}
