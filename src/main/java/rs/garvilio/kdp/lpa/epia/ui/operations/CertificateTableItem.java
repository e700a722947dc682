/*
 * Builds and drives one row of a certificate list. loadGraphics loads the FXML with this object as
 * its controller, and initialize then fills the labels from the wrapped entry's certificate. The
 * validity icon follows the entry's three-state isValid result: null shows a loading image and
 * keeps the row disabled until refreshValidationStatus is called after validation finishes, and
 * false also reveals a button that explains why the key is invalid. The details button writes the
 * certificate to a temporary file and hands it to the desktop's default viewer on a background
 * thread.
 */
package rs.garvilio.kdp.lpa.epia.ui.operations;

import eu.europa.esig.dss.x509.CertificateToken;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

import rs.garvilio.kdp.lpa.epia.GlobalRBundle;
import rs.garvilio.kdp.lpa.epia.model.ValidatedKeyEntry;
import rs.garvilio.kdp.lpa.epia.ui.ValidationImageStore;

public class CertificateTableItem implements Initializable {
	/**
	 * Wrapped entry; its isValid is null while validation is pending, then true or false.
	 */
	private ValidatedKeyEntry certificateKey;
	/**
	 * Supplies the loading, valid and invalid icons.
	 */
	private ValidationImageStore imageCache;

	@FXML GridPane cItemRootPane;
	@FXML ImageView validityImage;
	@FXML ImageView selfSignedImage;
	@FXML ImageView keyUsageImage;
	@FXML ImageView qcImage;
	@FXML ImageView trustedImage;
	@FXML ImageView revocationImage;
	@FXML Label cnLabel;
	@FXML Label issuerLabel;
	@FXML Label issuerFieldLabel;
	@FXML Label validLabel;
	@FXML Label validFieldLabel;
	@FXML Button detailsButton;
	@FXML Button invalidDetailsButton;

	public CertificateTableItem(ValidatedKeyEntry certificateKey, ValidationImageStore imageCache) {
		this.certificateKey = certificateKey;
		this.imageCache = imageCache;
	}


	/**
	 * Loads the FXML only on the first call, using cItemRootPane as the marker because FXML
	 * injection is what sets it; later calls return the same pane, and an IOException is rethrown
	 * unchecked.
	 */
	public Pane loadGraphics() {
		if (cItemRootPane == null) {
			FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/wizard/certificateItem.fxml"));
			// Must come before load so that the @FXML fields of this instance are injected and
			// initialize runs on it.
			fxmlLoader.setController(this);
			try {
				fxmlLoader.load();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return cItemRootPane;
	}


	@Override
	public void initialize(URL location, ResourceBundle resources) {

		issuerLabel.setText(GlobalRBundle.getBundle().getString("wizard.operation.keyload.details.issuer"));
		validLabel.setText(GlobalRBundle.getBundle().getString("wizard.operation.keyload.details.vto"));

		CertificateToken certificate = certificateKey.getCertificateToken();
		cnLabel.setText(certificate.getSubjectShortName());

		CertificateToken issuerToken = certificate.getIssuerToken();
		// A certificate with no known issuer token shows a placeholder instead of an issuer name.
		issuerFieldLabel.setText(issuerToken!=null?issuerToken.getSubjectShortName():"   /   ");

		// Two-digit day and month and a four-digit year, each followed by a dot and separated by
		// spaces.
		SimpleDateFormat format = new SimpleDateFormat("dd. MM. yyyy.");
		validFieldLabel.setText(format.format(certificate.getNotAfter()));

		// Stays hidden until refreshValidationStatus sees the entry as invalid.
		invalidDetailsButton.setVisible(false);

		// Validation still pending: the row stays disabled behind a loading icon until
		// refreshValidationStatus is called later.
		if(certificateKey.isValid() == null){
			validityImage.setImage(imageCache.getLoadingImage());
			cItemRootPane.setDisable(true);
		}else{
			refreshValidationStatus();
		}

		// Desktop.open never returns on the JavaFX thread on Linux, so it runs on a thread of its own.
		detailsButton.setOnAction(action -> new Thread(() -> {
			PrintStream out = null;
			try {
				// deleteOnExit removes the file only when the JVM exits, so every click leaves one
				// file behind until then.
				File tempCertFile = File.createTempFile("epia-",".cer");
				tempCertFile.deleteOnExit();
				out = new PrintStream(new FileOutputStream(tempCertFile));

				// The .cer file holds the Base64 text form of the certificate, not raw DER bytes.
				out.print(certificateKey.getCertificateToken().getBase64Encoded());

				Desktop.getDesktop().open(tempCertFile);
			} catch (Exception ex) {
				// The Alert is built through Platform.runLater because JavaFX dialogs must be
				// created on the FX thread, not on this worker.
				Platform.runLater(() -> {
					Alert popup = new Alert(Alert.AlertType.ERROR);
					popup.initOwner(cItemRootPane.getScene().getWindow());
					popup.setTitle("Greska!");
					popup.setHeaderText("Greska kod prikaza sadrzaja sertifikata.");
					popup.setContentText(ex.getMessage());
					popup.showAndWait();
				});
			} finally {
				try { out.close(); } catch (Exception e) {}
			}
		}).start());

		// Explains the failed validation; users only see this button after refreshValidationStatus
		// has found isValid false.
		invalidDetailsButton.setOnAction(action -> {
			Alert popup = new Alert(Alert.AlertType.ERROR);
			popup.initOwner(cItemRootPane.getScene().getWindow());
			popup.setTitle(GlobalRBundle.getBundle().getString("wizard.operation.keyload.popup.title"));

			if(certificateKey == null){
				popup.setHeaderText("selected key null");
			} else if(certificateKey.isValid() == false){
				popup.setHeaderText(certificateKey.getInvalidCondition());
				popup.setContentText(certificateKey.getInvalidReason());

			}else{
				popup.setHeaderText("Error key is valid");
			}
			popup.showAndWait();
		});

	}

	/**
	 * Sets the icon from the entry's result and re-enables the row, and does nothing before
	 * loadGraphics has injected the controls. isValid must be non-null here, since it is unboxed
	 * as a boolean.
	 */
	public void refreshValidationStatus(){
		if(validityImage != null){
			if(certificateKey.isValid()){
				validityImage.setImage(imageCache.getValidImage());
			}else{
				validityImage.setImage(imageCache.getInvalidImage());
				invalidDetailsButton.setText(GlobalRBundle.getBundle().getString("wizard.operation.keyload.label.invalid"));
				invalidDetailsButton.setVisible(true);
			}
			cItemRootPane.setDisable(false);
		}
	}

	/**
	 *
	 * @return vraca pakovano ValidatedKeyEntry
	 */
	public ValidatedKeyEntry getCertificateKey(){
		return certificateKey;
	}

	/**
	 * Both disable and enable need loadGraphics to have run first, because only FXML loading sets
	 * cItemRootPane.
	 */
	public void disable(){
		cItemRootPane.setDisable(true);
	}

	public void enable(){
		cItemRootPane.setDisable(false);
	}

}
