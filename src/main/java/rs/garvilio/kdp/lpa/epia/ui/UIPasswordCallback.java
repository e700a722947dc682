package rs.garvilio.kdp.lpa.epia.ui;

import eu.europa.esig.dss.token.PasswordInputCallback;

import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.stage.Window;

public final class UIPasswordCallback 
implements PasswordInputCallback {
	
	private Window window;
	
	public UIPasswordCallback(Window win) {
		window = win;
	}

	/**
	 * Na FX APP Threadu kreira i prikazuje dijalog za unos lozinke za cripto token,
	 * a pozivajuci thread ceka na rezultat.
	 */
	@Override
	public char[] getPassword() {
		// The dialog runs on the FX thread while the calling thread blocks in get(). If this were
		// called from the FX thread itself, the task could never run and get() would never return.
		FutureTask<String> future = new FutureTask<String>(new PasswordInputTask(window));
		Platform.runLater(future);
		String result = null;
		try {
			result = future.get();
		} catch (Exception e) {
			throw new RuntimeException("Error executing password callback.", e);
		}
		// A null result (no password entered) becomes an exception rather than an empty password.
		if (result == null) {
			throw new RuntimeException("Password result null!");
		}
		return result.toCharArray();
	}

}
