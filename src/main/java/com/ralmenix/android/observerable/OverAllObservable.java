package com.ralmenix.android.observerable;

import java.util.Observable;

/**
 * Hands robot status, maps and timers to the screens. Observers are called on the notifying
 * thread and filter the data by type.
 */
public class OverAllObservable {

	public static final OverAllObservable overAllObservable = new OverAllObservable();

	public final Observable mainActivityObservable = new ChangedObservable();
	public final Observable baseMainObservable = new ChangedObservable();
	public final Observable mapObservable = new ChangedObservable();
	public final Observable startObservable = new ChangedObservable();

	/**
	 * Notifies all four observables; synchronized so concurrent senders do not lose a change.
	 */
	public synchronized void activeObserver(Object data) {
		mainActivityObservable.notifyObservers(data);
		baseMainObservable.notifyObservers(data);
		mapObservable.notifyObservers(data);
		startObservable.notifyObservers(data);
	}

	/** Marks itself changed before each notification. */
	private static class ChangedObservable extends Observable {
		@Override
		public void notifyObservers(Object arg) {
			setChanged();
			super.notifyObservers(arg);
		}
	}
}
