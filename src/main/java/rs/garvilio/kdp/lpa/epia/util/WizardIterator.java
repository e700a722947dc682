package rs.garvilio.kdp.lpa.epia.util;

import java.util.ListIterator;

/**
 * Steps through the wizard's operations. previous() gives the step before the current one, where
 * a bare ListIterator would give the current one again.
 */
public class WizardIterator<T> {

	private final ListIterator<T> iterator;
	private boolean forward = true;

	public WizardIterator(ListIterator<T> iterator) {
		this.iterator = iterator;
	}

	public boolean hasNext() {
		return iterator.hasNext();
	}

	public T next() {
		if (!forward) {
			iterator.next();
			forward = true;
		}
		return iterator.next();
	}

	public T previous() {
		if (forward) {
			iterator.previous();
			forward = false;
		}
		return iterator.previous();
	}
}
