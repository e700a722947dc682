/*
 * Holds the JavaFX images shown to the user while certificate validation runs, with one getter per
 * image. Only the loading, valid and invalid images are loaded, in the constructor. The remaining
 * fields are not assigned here, so their getters return null.
 */
package rs.garvilio.kdp.lpa.epia.ui;

import javafx.scene.image.Image;

/**
 *         Drzi slike u javafx Image formatu za angazman korisnika prilikom
 *         validacije sertifikata.
 *
 */
public class ValidationImageStore {
	private Image loadingImage;
	private Image validImage;
	private Image invalidImage;
	private Image selfSignedImage;
	private Image notSelfSignedImage;
	private Image hasQCImage;
	private Image hasntQCImage;
	private Image hasKeyUsageImage;
	private Image hasntKeyUsageImage;
	private Image trustedImage;
	private Image notTrustedImage;
	private Image revokedImage;
	private Image notRevokedImage;

	/**
	 * A path with no URL scheme is resolved by Image as a classpath resource. Each Image is
	 * created at construction time, so building the store reads all three files.
	 */
	public ValidationImageStore() {
		validImage = new Image("/images/valid.png");
		invalidImage = new Image("/images/invalid.png");
		loadingImage = new Image("/images/loading.gif");
	}

	public Image getLoadingImage() {
		return loadingImage;
	}

	public Image getValidImage() {
		return validImage;
	}

	public Image getInvalidImage() {
		return invalidImage;
	}

	public Image getSelfSignedImage() {
		return selfSignedImage;
	}

	public Image getNotSelfSignedImage() {
		return notSelfSignedImage;
	}

	public Image getHasQCImage() {
		return hasQCImage;
	}

	public Image getHasntQCImage() {
		return hasntQCImage;
	}

	public Image getHasKeyUsageImage() {
		return hasKeyUsageImage;
	}

	public Image getHasntKeyUsageImage() {
		return hasntKeyUsageImage;
	}

	public Image getTrustedImage() {
		return trustedImage;
	}

	public Image getNotTrustedImage() {
		return notTrustedImage;
	}

	public Image getRevokedImage() {
		return revokedImage;
	}

	public Image getNotRevokedImage() {
		return notRevokedImage;
	}
}
