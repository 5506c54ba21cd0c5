/*
 * Delivers each published event synchronously, on the publishing thread, to every subscriber in
 * subscription order. The copy-on-write list lets code subscribe or unsubscribe during a publish
 * without changing the delivery in progress. An exception from one subscriber reaches the
 * publisher and skips the remaining subscribers.
 */
package pimm.launcher.ui.events;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Минимальная синхронная шина, не зависящая от JavaFX. */
public final class LauncherUiEventBus implements AutoCloseable {
	private final CopyOnWriteArrayList<Consumer<LauncherUiEvent>> subscribers = new CopyOnWriteArrayList<>();

	public AutoCloseable subscribe(Consumer<LauncherUiEvent> subscriber) {
		Objects.requireNonNull(subscriber, "subscriber");
		subscribers.add(subscriber);
		return () -> subscribers.remove(subscriber);
	}

	public void publish(LauncherUiEvent event) {
		Objects.requireNonNull(event, "event");
		for (Consumer<LauncherUiEvent> subscriber : subscribers) subscriber.accept(event);
	}

	public int subscriberCount() {return subscribers.size();}

	@Override
	public void close() {subscribers.clear();}
}
