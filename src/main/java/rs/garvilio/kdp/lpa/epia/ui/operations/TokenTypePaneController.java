/*
 * Drives the token-type pane. Choosing a token type refills the connection list, and choosing a
 * connection copies its library path and slot into the text fields. The PKCS#11 fields are enabled
 * only while the PKCS#11 radio is selected. Before the load button's own handler runs, a valid
 * library and slot typed by the user, if new, are saved as a connection of the user's own in
 * UserSettings. The owning operation reads the choices back through the getters and reports errors
 * through setErrorStatus.
 */
package rs.garvilio.kdp.lpa.epia.ui.operations;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

import rs.garvilio.kdp.lpa.epia.GlobalRBundle;
import rs.garvilio.kdp.lpa.epia.KDPApplication;
import rs.garvilio.kdp.lpa.epia.model.UserSettings;
import rs.garvilio.kdp.lpa.epia.model.xml.Pkcs11ConnectionInfo;
import rs.garvilio.kdp.lpa.epia.smartcard.TokenTypeDescriptor;

/**
 * Controller for the token type pane: the token type, the API (MSCAPI or PKCS#11) and, for
 * PKCS#11, a known connection or a library path and slot of the user's own.
 */
public class TokenTypePaneController implements Initializable {

	@FXML Label statusLabel;
	@FXML Label typeLabel;
	@FXML ComboBox<TokenTypeDescriptor> tokenTypeCombo;
	@FXML Label apiLabel;
	@FXML RadioButton mscapiRadio;
	@FXML RadioButton pkcsRadio;
	@FXML ToggleGroup apiGroup;
	@FXML VBox pkcsBox;
	@FXML Label connectionLabel;
	@FXML ComboBox<Pkcs11ConnectionInfo> connectionCombo;
	@FXML Label libLabel;
	@FXML TextField libPathField;
	@FXML Button browseButton;
	@FXML Label slotLabel;
	@FXML TextField slotField;
	@FXML Button loadCertificatesButton;

	/**
	 * Null until setUserSettingsDB is called; without it, no own connections are listed or saved.
	 */
	private UserSettings userSettingsDB;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		ResourceBundle bundle = GlobalRBundle.getBundle();
		typeLabel.setText(bundle.getString("wizard.operation.tokentype.label.type"));
		apiLabel.setText(bundle.getString("wizard.operation.tokentype.label.api"));
		connectionLabel.setText(bundle.getString("wizard.operation.tokentype.label.connection"));
		libLabel.setText(bundle.getString("wizard.operation.tokentype.label.lib"));
		slotLabel.setText(bundle.getString("wizard.operation.tokentype.label.slot"));
		browseButton.setText(bundle.getString("wizard.operation.tokentype.button.browse"));
		loadCertificatesButton.setText(bundle.getString("wizard.operation.tokentype.button.load"));
		statusLabel.setText("");

		// This is a binding, so the box follows the radio with no further code.
		pkcsBox.disableProperty().bind(pkcsRadio.selectedProperty().not());
		tokenTypeCombo.getSelectionModel().selectedItemProperty().addListener((observable, oldType, newType) -> showConnections(newType));
		connectionCombo.getSelectionModel().selectedItemProperty().addListener((observable, oldInfo, newInfo) -> {
			// A null selection, as when the list is cleared, leaves the fields as they are, so
			// typed values survive.
			if (newInfo != null) {
				libPathField.setText(newInfo.getLibPath());
				slotField.setText(Integer.toString(newInfo.getSlot()));
			}
		});
		browseButton.setOnAction(event -> {
			FileChooser chooser = new FileChooser();
			chooser.setTitle(bundle.getString("wizard.operation.tokentype.browse.title"));
			// Cancelling the chooser returns null, which keeps the current path.
			File library = chooser.showOpenDialog(browseButton.getScene().getWindow());
			if (library != null) {
				libPathField.setText(library.getAbsolutePath());
			}
		});
		// Runs before the operation's own handler of the button.
		loadCertificatesButton.addEventFilter(ActionEvent.ACTION, event -> rememberOwnConnection());
	}

	/**
	 * The token type's connections for this platform and architecture, then the user's own.
	 */
	private void showConnections(TokenTypeDescriptor tokenType) {
		// Clearing also empties the selection; the connection listener then sees null and keeps
		// the fields.
		connectionCombo.getItems().clear();
		if (tokenType == null) {
			return;
		}
		if (tokenType.getPkcs11TokenConnections() != null) {
			for (Pkcs11ConnectionInfo info : tokenType.getPkcs11TokenConnections()) {
				// A connection is kept when it names no arch, when platform info is absent, or
				// when its arch equals the running one. On X64, for example, an X86 entry is
				// dropped and an entry without an arch stays.
				if (info.getArch() == null || KDPApplication.getPlatformInfo() == null
						|| info.getArch() == KDPApplication.getPlatformInfo().getOsArch()) {
					connectionCombo.getItems().add(info);
				}
			}
		}
		List<Pkcs11ConnectionInfo> ownConnections = userSettingsDB != null ? userSettingsDB.getCustomConnectionList(tokenType.getId()) : null;
		if (ownConnections != null) {
			connectionCombo.getItems().addAll(ownConnections);
		}
		// Selecting the first entry fills the fields from it; with no entries nothing is selected
		// and the fields keep their text.
		connectionCombo.getSelectionModel().selectFirst();
	}

	/**
	 * A library and slot typed by the user, not among the offered connections, is remembered as a
	 * connection of the user's own for the chosen token type.
	 */
	private void rememberOwnConnection() {
		String libPath = getPkcsLibPath();
		String slot = getPkcsSlot();
		TokenTypeDescriptor tokenType = getSelectedToken();
		// commons-lang isNumeric accepts "", hence the isBlank check. toInt gives -1 for text that
		// overflows int, such as "99999999999", so the parseInt calls below cannot throw. A
		// library path that does not exist is also rejected.
		if (!isPkcsSelected() || userSettingsDB == null || tokenType == null || !new File(libPath).exists()
				|| StringUtils.isBlank(slot) || !StringUtils.isNumeric(slot) || NumberUtils.toInt(slot, -1) < 0) {
			return;
		}
		// The combo holds both offered and own connections, so an exact path-and-slot match with
		// either means nothing new is saved.
		for (Pkcs11ConnectionInfo info : connectionCombo.getItems()) {
			if (libPath.equals(info.getLibPath()) && Integer.parseInt(slot) == info.getSlot()) {
				return;
			}
		}
		Pkcs11ConnectionInfo ownConnection = new Pkcs11ConnectionInfo();
		// Example: "/opt/lib/libtoken.so" with slot "0" becomes the alias "libtoken.so / 0".
		ownConnection.setAlias(new File(libPath).getName() + " / " + slot);
		ownConnection.setLibPath(libPath);
		ownConnection.setSlot(Integer.parseInt(slot));
		userSettingsDB.addTokenConnection(tokenType.getId(), ownConnection);
	}

	public void setUserSettingsDB(UserSettings userSettingsDB) {
		this.userSettingsDB = userSettingsDB;
	}

	/**
	 * Where MSCAPI is not offered, PKCS#11 is the selected API.
	 */
	public void setMscapiVisible(boolean visible) {
		mscapiRadio.setVisible(visible);
		// setManaged(false) also frees the radio's space in the layout.
		mscapiRadio.setManaged(visible);
		if (!visible) {
			pkcsRadio.setSelected(true);
		}
	}

	public void selectApi(boolean mscapi) {
		// MSCAPI is chosen only when it is asked for and visible; otherwise PKCS#11 is chosen.
		if (mscapi && mscapiRadio.isVisible()) {
			mscapiRadio.setSelected(true);
		} else {
			pkcsRadio.setSelected(true);
		}
	}

	public Button getLoadCertificatesButton() {
		return loadCertificatesButton;
	}

	public void setComboBoxItems(List<TokenTypeDescriptor> tokenTypes) {
		// Replacing the items may change the selection, which refills the connection list.
		tokenTypeCombo.getItems().setAll(tokenTypes);
	}

	public void selectTokenType(TokenTypeDescriptor tokenType) {
		tokenTypeCombo.getSelectionModel().select(tokenType);
	}

	public ComboBox<TokenTypeDescriptor> getTokenTypeCombo() {
		return tokenTypeCombo;
	}

	public TokenTypeDescriptor getSelectedToken() {
		return tokenTypeCombo.getSelectionModel().getSelectedItem();
	}

	public boolean isPkcsSelected() {
		return pkcsRadio.isSelected();
	}

	public String getPkcsLibPath() {
		return libPathField.getText();
	}

	public String getPkcsSlot() {
		return slotField.getText();
	}

	public void setErrorStatus(String status) {
		// The style class is added only once, however often an error is shown.
		if (!statusLabel.getStyleClass().contains("status-error")) {
			statusLabel.getStyleClass().add("status-error");
		}
		statusLabel.setText(status);
	}
}
