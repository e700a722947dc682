/*
 * Controller for the certificate-selection pane that GetCertificateOperation loads from FXML and
 * drives on the FX thread. It keeps an observable list of CertificateTableItem wrappers bound to
 * the ListView. The operation adds entries to this list and later refreshes them once they are
 * validated. The Continue button is gated on the selected entry's validation result. Status text
 * switches between a normal and an error look by adding or removing CSS style classes on a single
 * label.
 */
package rs.garvilio.kdp.lpa.epia.ui.operations;

import eu.europa.esig.dss.x509.CertificateToken;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import rs.garvilio.kdp.lpa.epia.GlobalRBundle;
import rs.garvilio.kdp.lpa.epia.model.ValidatedKeyEntry;
import rs.garvilio.kdp.lpa.epia.ui.ValidationImageStore;

public class GetCertificatePaneController implements Initializable {

    // GUI FX elements
    @FXML
    Label statusLabel = null;
    @FXML
    Button continueButton = null;
    @FXML
    Button backButton = null;
    @FXML
    VBox certificateListContainer = null;
    @FXML
    ListView<CertificateTableItem> certificateListView = null;

    // GUI additional elements
    private ValidationImageStore imageCache;

    /**
     * Backs the ListView; items are appended in load order and found again by key equality in
     * refreshItem.
     */
    private ObservableList<CertificateTableItem> itemList;


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.continueButton.setText(GlobalRBundle.getBundle().getString("button.label.continue"));
        // The Back button is labeled and drawn as a retry.
        this.backButton.setText(GlobalRBundle.getBundle().getString("wizard.operation.alert.tryagain"));

        // One image store is shared by every list item created in addCertificate.
        imageCache = new ValidationImageStore();

        backButton.setGraphic(new ImageView("/images/refresh.png"));
        continueButton.setGraphic(new ImageView("/images/forward.png"));
  
        itemList = FXCollections.observableArrayList();
        certificateListView.setItems(itemList);
        // Each cell shows its item's own graphics node; empty or null cells clear the graphic so a
        // reused cell shows nothing stale.
        certificateListView.setCellFactory(new Callback<ListView<CertificateTableItem>, ListCell<CertificateTableItem>>() {
            public ListCell<CertificateTableItem> call(ListView<CertificateTableItem> listView) {
                return new ListCell<CertificateTableItem>() {
                   @Override
                    protected void updateItem(CertificateTableItem item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                        } else if (item != null) {
                            setGraphic(item.loadGraphics());
                        } else { // item is NULL
                            setGraphic(null);
                        }
                    }
                };
            }
        });

        certificateListView.getSelectionModel().selectedItemProperty().addListener(
            new ChangeListener<CertificateTableItem>() {
 
                @Override
                public void changed(ObservableValue<? extends CertificateTableItem> observable, CertificateTableItem oldValue, CertificateTableItem newValue) {
                    // isValid is a Boolean with three states: null while validation is pending,
                    // then true or false. Only an explicit true enables Continue here, so a
                    // pending or invalid key, or no selection at all, leaves it disabled.
                    if (newValue != null) {
                        // Validation status may still be unknown (null)
                        if (newValue.getCertificateKey().isValid() == null) {
                            continueButton.setDisable(true);
                        } else if (newValue.getCertificateKey().isValid()) {
                            continueButton.setDisable(false);
                        } else {
                            continueButton.setDisable(true);
                        }
                    } else { // item not selected
                        continueButton.setDisable(true);
                    }
                }
            }
        );
    }

    public Label getStatusLabel() {
        return this.statusLabel;
    }

    public Button getContinueButton() {
        return this.continueButton;
    }

    public Button getBackButton() {
        return this.backButton;
    }

    /**
     * Removing both classes undoes what setErrorStatus adds; removeAll drops every copy, so the
     * label returns to its default style.
     */
    public void setStatusText(String status) {
        // clear any previously set style
        statusLabel.getStyleClass().removeAll("status-error", "status-label-wide");
        statusLabel.setText(status);
    }

    public void setErrorStatus(String status) {
        // The style class list can hold duplicates, so this check keeps repeated error calls from
        // stacking the same classes.
        if (!statusLabel.getStyleClass().contains("status-error")) {
            statusLabel.getStyleClass().addAll("status-error", "status-label-wide");
        }
        statusLabel.setText(status);
    }

    public void setContinueEnabled(boolean isEnabled) {
        this.continueButton.setDisable(!isEnabled);
    }

    public void setBackEnabled(boolean isEnabled) {
        this.backButton.setDisable(!isEnabled);
    }

    public void setCertificatePaneVisible(boolean isVisible) {
        this.certificateListContainer.setVisible(isVisible);
    }

    public void resetCertificateList() {
        itemList.clear();
    }

    public void reAdd(ValidatedKeyEntry key) {

    }

    /**
     * Linear search by equals on the wrapped key; only the first match is refreshed. Returns false
     * when no item wraps the key, which the caller logs.
     */
    public boolean refreshItem(ValidatedKeyEntry key) {
        boolean found = false;

        for (CertificateTableItem nextItem : itemList) {
            if (nextItem.getCertificateKey().equals(key)) {
                found = true;
                // refresh items
                nextItem.refreshValidationStatus();
                break;
            }
        }

        return found;
    }

    public void addCertificate(ValidatedKeyEntry newKey) {

        CertificateTableItem newItem = new CertificateTableItem(newKey, imageCache);
        itemList.add(newItem);
    }

    public ValidatedKeyEntry getSelectedKey() {
        // Called after Continue is pressed; the selection listener in initialize enables Continue
        // only while an item is selected.
        return this.certificateListView.getSelectionModel().getSelectedItem().getCertificateKey();
    }

    public void disableCertificateList(boolean disable) {
        this.certificateListView.setDisable(disable);
    }

    public boolean hasValidInList() {
        // Called after every key has been validated; stops at the first item whose key reports
        // valid, and an empty list gives false.
        for (CertificateTableItem item : itemList) {
            if (item.getCertificateKey().isValid()) {
                return true;
            }
        }
        return false;
    }

    private String createKeyUsageString(CertificateToken token) {
        boolean[] keyUsages = token.getCertificate().getKeyUsage();

        if (keyUsages == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        if (keyUsages[0]) { builder.append("Digital Signature\n"); }
        if (keyUsages[1]) { builder.append("Non Repudiation\n"); }
        if (keyUsages[2]) { builder.append("Key Encipherment\n"); }
        if (keyUsages[3]) { builder.append("Data Encipherment\n"); }
        if (keyUsages[4]) { builder.append("Key Agreement\n"); }
        if (keyUsages[5]) { builder.append("Key Certificate Sign\n"); }
        if (keyUsages[6]) { builder.append("CRL Sign\n"); }
        if (keyUsages[7]) { builder.append("Encipher Only\n"); }
        if (keyUsages[8]) { builder.append("Decipher Only\n"); }

        return builder.toString();
    }
}
