package rs.garvilio.kdp.lpa.epia.ui.wizard;

import javafx.application.Platform;

import rs.garvilio.kdp.lpa.epia.ui.operations.UserCancelException;

/**
 * Abstract class with common functionality for all operations that need to run
 * code in FX (GUI) thread and block in worker thread while that code runs
 */
public abstract class GuiOperation {
	private Object guiLock = new Object();
	private boolean signalled;
	protected Object operationResult;

	/**
	 * Queues the runnable on the FX thread and blocks the caller until signalEnd or signalCancel.
	 * The runnable must call one of them. Calling this on the FX thread blocks it, so the runnable
	 * never runs. The lock is held from posting until the wait, so a runnable that signals at once
	 * is not missed, and the wait lasts until a signal has come.
	 */
	protected void runFXandWait(Runnable runnable) throws InterruptedException {
		synchronized (guiLock) {
			signalled = false;
			Platform.runLater(runnable);
			waitEnd();
		}
	}

	/**
	 * Blocks operation thread. Thread will be unblocked when FX (GUI) thread
	 * calls signalEnd()/signalCancel() method
	 * 
	 * @throws InterruptedException
	 */
	private void waitEnd() throws InterruptedException {
		synchronized (guiLock) {
			while (!signalled)
				guiLock.wait();
			if (operationResult instanceof UserCancelException)
				throw (UserCancelException) operationResult;// make sure
															// exception is
															// caugth by
															// wizardFlow
															// method
		}
	}

	public void signalEnd(Object value) {
		this.operationResult = value;
		synchronized (guiLock) {
			signalled = true;
			guiLock.notify();
		}
	}

	/**
	 * Wakes the waiting thread but leaves operationResult unchanged.
	 */
	public void signalCancel() {
		synchronized (guiLock) {
			signalled = true;
			guiLock.notify();
		}
	}
}
