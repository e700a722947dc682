/*
 * Controller for a preferences dialog that edits the interface language and the HTTP proxy
 * settings kept in the GlobalConfig singleton. The FXML loader calls initialize, which fills the
 * language list, links each control's enabled state to the read-only flag and to whether a proxy
 * host is entered, and installs the button handlers; init then copies the current configuration
 * into the form. OK turns disabled controls into empty or false values, updates the singleton only
 * where values differ, saves them to the properties file in the application home and requests the
 * window close. A connection test builds a separate configuration from the form and runs a
 * WebTestTask on a background thread, showing progress and then the result in alerts.
 */
package rs.garvilio.kdp.lpa.epia.ui;

import java.io.File;
import java.net.URL;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.CancellationException;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;
import javafx.stage.WindowEvent;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.kdp.lpa.epia.GlobalConfig;
import rs.garvilio.kdp.lpa.epia.GlobalRBundle;
import rs.garvilio.kdp.lpa.epia.KDPApplication;
import rs.garvilio.kdp.lpa.epia.api.RestOperationResponse;
import rs.garvilio.kdp.lpa.epia.model.SupportedLocale;
import rs.garvilio.kdp.lpa.epia.model.UserSettings;
import rs.garvilio.kdp.lpa.epia.util.WebTestTask;

/**
 * Represents preferences JavaFX controller.
 */
public class PreferencesController implements Initializable {

    // UI components

    /**
     * Ok button.
     */
    @FXML
    private Button ok;

    /**
     * Cancel button.
     */
    @FXML
    private Button cancel;

    /**
     * Reset button.
     */
    @FXML
    private Button reset;

    /**
     * Test connection button.
     */
    @FXML
    private Button testConnection;

    /**
     * Label for useSystemProxy field.
     */
    @FXML
    private Label useSystemProxyLabel;

    /**
     * Use system proxy in the connection.
     */
    @FXML
    private CheckBox useSystemProxy;

    /**
     * Proxy server.
     */
    @FXML
    private TextField proxyServer;

    /**
     * Proxy port.
     */
    @FXML
    private TextField proxyPort;

    /**
     * Proxy authentication.
     */
    @FXML
    private CheckBox proxyAuthentication;

    /**
     * Proxy username.
     */
    @FXML
    private TextField proxyUsername;

    /**
     * Use HTTPS in the connection.
     */
    @FXML
    private CheckBox useHttps;

    /**
     * Proxy password.
     */
    @FXML
    private PasswordField proxyPassword;

    /**
     * Language picker; initialize fills it with every SupportedLocale except UNKNOWN, so init must
     * run after initialize for its selection to match an item.
     */
    @FXML
    ChoiceBox<SupportedLocale> languageChoiceBox;

    // Fields

    /**
     * Logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(PreferencesController.class.getName());

    /**
     * User preferences.
     */
    private UserSettings userPreferences;

    /**
     * Read-only property.
     */
    private BooleanProperty readOnly;

    /**
     * Is Windows OS.
     */
    private static final boolean isWindows = System.getProperty("os.name").toLowerCase().contains("windows");

    // Methods

    /**
     * Fills the form with the current global configuration.
     */
    public void init() {
        // Selects the locale matching the stored language name; this relies on the items added in
        // initialize.
        String lang = GlobalConfig.getInstance().getInterfaceLanguage();
        languageChoiceBox.getSelectionModel().select(SupportedLocale.forName(lang));
        // System proxy option is not offered
        useSystemProxy.setVisible(false);
        // setManaged(false) together with setVisible(false) keeps the hidden checkbox and label
        // from taking space in the layout; the checkbox keeps its state, and while it is
        // unselected the proxy host field depends only on readOnly.
        useSystemProxy.setManaged(false);
        useSystemProxyLabel.setVisible(false);
        useSystemProxyLabel.setManaged(false);
        useHttps.setSelected(GlobalConfig.getInstance().isProxyUseHttps());
        proxyServer.setText(GlobalConfig.getInstance().getProxyHost());
        Integer proxyPortInt = GlobalConfig.getInstance().getProxyPort();
        // A null stored port becomes an empty field; on OK an empty enabled port fails to parse
        // and is rejected.
        proxyPort.setText(proxyPortInt != null ? proxyPortInt.toString() : "");
        proxyAuthentication.setSelected(GlobalConfig.getInstance().isProxyAuthenticate());
        proxyUsername.setText(GlobalConfig.getInstance().getProxyUsername());
        proxyPassword.setText(GlobalConfig.getInstance().getProxyPassword());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // UNKNOWN is left out so the user can only pick a real locale.
        for (SupportedLocale nextLoc : SupportedLocale.values()) {
            if (nextLoc != SupportedLocale.UNKNOWN) {
                languageChoiceBox.getItems().add(nextLoc);
            }
        }
        testConnection.setText(GlobalRBundle.getBundle().getString("preferences.button.testconnection.label"));
        testConnection.setTooltip(new Tooltip(GlobalRBundle.getBundle().getString("preferences.button.testconnection.tooltip")));
        // Starts false; the OK, reset and proxy controls are bound to it, so setting it true would
        // lock the form.
        readOnly = new SimpleBooleanProperty(false);
        ok.disableProperty().bind(readOnly);
        reset.disableProperty().bind(readOnly);
        useSystemProxy.disableProperty().bind(readOnly);
        proxyServer.disableProperty().bind(readOnly.or(useSystemProxy.selectedProperty()));
        // The port is disabled whenever the host is empty or disabled, e.g. host "" gives length 0
        // <= 0, so the port is disabled and OK stores a null port.
        proxyPort.disableProperty().bind(proxyServer.textProperty().length().lessThanOrEqualTo(0).or(proxyServer.disabledProperty()));
        // Authentication is usable only with a host entered or the system proxy selected; with
        // host "" and the system proxy unchecked it is disabled and is saved as false.
        proxyAuthentication.disableProperty().bind(
                readOnly.or(proxyServer.textProperty().length().lessThanOrEqualTo(0)
                        .and(useSystemProxy.selectedProperty().not()))
        );
        useHttps.disableProperty().bind(
                readOnly.or(proxyServer.textProperty().length().lessThanOrEqualTo(0)
                        .and(useSystemProxy.selectedProperty().not()))
        );
        // Username and password follow the authentication checkbox: enabled only when it is itself
        // enabled and checked.
        proxyUsername.disableProperty().bind(proxyAuthentication.disabledProperty().or(proxyAuthentication.selectedProperty().not()));
        proxyPassword.disableProperty().bind(proxyAuthentication.disabledProperty().or(proxyAuthentication.selectedProperty().not()));
        // Ok button actions
        ok.setOnAction(evt -> {
            Integer port;
            try {
                // A disabled port is stored as null; an enabled port must parse as an int, so
                // "abc" or an empty field with a host entered throws NumberFormatException.
                port = proxyPort.isDisabled()
                        ? null
                        : Integer.parseInt(proxyPort.getText());
            } catch (NumberFormatException e) {
                // Marks the port field and returns early, keeping the window open and leaving the
                // configuration untouched.
                proxyPort.setTooltip(new Tooltip(resources.getString("preferences.controller.invalid.port")));
                proxyPort.setStyle("-fx-text-box-border: red; -fx-focus-color: red;");
                return;
            }
            // Update config
            boolean isDirty = false;

            // Interface language property
            SupportedLocale lang = languageChoiceBox.getSelectionModel().getSelectedItem();
            // The selected locale is turned back into its stored name and compared
            // case-insensitively, so a difference only in letter case does not count as a change.
            String langStr = SupportedLocale.toName(lang);
            if (!langStr.equalsIgnoreCase(GlobalConfig.getInstance().getInterfaceLanguage())) {
                isDirty = true;
                GlobalConfig.getInstance().setInterfaceLanguage(langStr);
                // Runs only when the language really changed, and after the new name has been
                // stored in the configuration.
                KDPApplication.setupLocaleAndResources();
            }
            // Proxy configuration properties
            boolean proxyDirty =
                    !Objects.equals(GlobalConfig.getInstance().getProxyHost(), proxyServer.isDisabled() ? "" : proxyServer.getText())
                            || !Objects.equals(GlobalConfig.getInstance().getProxyPort(), port)
                            || GlobalConfig.getInstance().isProxyAuthenticate() != (proxyAuthentication.isDisabled() ? false : proxyAuthentication.isSelected())
                            || !Objects.equals(GlobalConfig.getInstance().getProxyUsername(), proxyUsername.isDisabled() ? "" : proxyUsername.getText())
                            || !Objects.equals(GlobalConfig.getInstance().getProxyPassword(), proxyPassword.isDisabled() ? "" : proxyPassword.getText())
                            || GlobalConfig.getInstance().isProxyUseHttps() != (useHttps.isDisabled() ? false : useHttps.isSelected());
            // The check above compares each stored value with what the form would save, using the
            // same disabled-to-empty mapping as these setters; Objects.equals also handles null
            // stored values, and leftover text in disabled fields does not mark the settings
            // changed.
            if (proxyDirty) {
                isDirty = true;
                GlobalConfig.getInstance().setProxyHost(proxyServer.isDisabled() ? "" : proxyServer.getText());
                GlobalConfig.getInstance().setProxyPort(port);
                GlobalConfig.getInstance().setProxyAuthenticate((proxyAuthentication.isDisabled() ? false : proxyAuthentication.isSelected()));
                GlobalConfig.getInstance().setProxyUsername(proxyUsername.isDisabled() ? "" : proxyUsername.getText());
                GlobalConfig.getInstance().setProxyPassword(proxyPassword.isDisabled() ? "" : proxyPassword.getText());
                GlobalConfig.getInstance().setProxyUseHttps(useHttps.isDisabled() ? false : useHttps.isSelected());
            }
            // The disk is written only when something changed. The singleton is already updated at
            // this point, so a failed save leaves memory changed while the file keeps the old
            // values.
            if (isDirty) {
                try {
                    logger.info("Settings changed, saving changes to disk.");
                    logger.debug("Accessing configuration file.");
                    File configFile = null;
                    String appHome = KDPApplication.getAppHomePath();
                    if (appHome != null) {
                        configFile = new File(appHome, GlobalConfig.getGlobalConfigFileName());
                    }
                    // A missing home path or a missing file is treated as an error; the catch
                    // below logs it and rethrows it wrapped, so the window stays open.
                    if (configFile == null || !configFile.exists()) {
                        throw new RuntimeException("Could not access configuration file in home folder");
                    }
                    logger.debug("Reading configuration file.");
                    // This constructor loads the existing file, so keys not set here keep their
                    // values when save writes the file back.
                    PropertiesConfiguration config = new PropertiesConfiguration(configFile);
                    config.setProperty("language", GlobalConfig.getInstance().getInterfaceLanguage());
                    config.setProperty("proxy.host", GlobalConfig.getInstance().getProxyHost());
                    config.setProperty("proxy.port", GlobalConfig.getInstance().getProxyPort());
                    config.setProperty("proxy.use.https", GlobalConfig.getInstance().isProxyUseHttps());
                    config.setProperty("proxy.authenticate", GlobalConfig.getInstance().isProxyAuthenticate());
                    config.setProperty("proxy.username", GlobalConfig.getInstance().getProxyUsername());
                    config.setProperty("proxy.password", GlobalConfig.getInstance().getProxyPassword());
                    config.save();
                    logger.info("Configuration successfully updated.");
                } catch (Exception ex) {
                    logger.error("Greska prilikom snimanja konfiguracije", ex);
                    throw new RuntimeException(ex);
                }
            }
            // Reached only after a valid port and a successful save, or when nothing changed; the
            // close request is built for the window that holds the OK button.
            ok.fireEvent(new WindowEvent(ok.getScene().getWindow(), WindowEvent.WINDOW_CLOSE_REQUEST));
        });

        // Cancel button actions
        cancel.setOnAction(event -> cancel.fireEvent(new WindowEvent(ok.getScene().getWindow(), WindowEvent.WINDOW_CLOSE_REQUEST)));

        // Reset button actions
        reset.setOnAction(event -> {
            // Resets only the form fields to defaults; nothing reaches the configuration or the
            // disk until OK is pressed.
            languageChoiceBox.getSelectionModel().select(SupportedLocale.SERBIAN_LATIN);
            useHttps.setSelected(false);
            proxyServer.setText("");
            proxyPort.setText("");
            proxyAuthentication.setSelected(false);
            proxyUsername.setText("");
            proxyPassword.setText("");
        });

        // Test connection actions
        testConnection.setOnMouseClicked(mouseEvent -> Platform.runLater(new Runnable() {
            // Deferred with Platform.runLater, so the whole test setup runs later on the FX thread
            // rather than inside the click handler.
            @Override
            public void run() {
                logger.debug("Starting web connection test...");
                Integer port = null;
                try {
                    port = proxyPort.isDisabled()
                            ? null
                            : Integer.parseInt(proxyPort.getText());
                    // A port that parses clears any red marking left by an earlier invalid
                    // attempt.
                    proxyPort.setTooltip(null);
                    proxyPort.setStyle(null);
                } catch (NumberFormatException e) {
                    proxyPort.setTooltip(new Tooltip(resources.getString("preferences.controller.invalid.port")));
                    proxyPort.setStyle("-fx-text-box-border: red; -fx-focus-color: red;");
                    return;
                }
                // Create dialog
                final Dialog testDialog = new Dialog();
                // The dialog is owned by the preferences window so it stays on top of it; it is
                // shown only once the task starts running.
                testDialog.initOwner(testConnection.getScene().getWindow());
                testDialog.setResizable(true);
                testDialog.setWidth(500.0);
                // Create connecting indicator and central layout control
                final Label testLabel = new Label(GlobalRBundle.getBundle().getString("preferences.testconnection.status.connecting"));
                ProgressIndicator testProgress = new ProgressIndicator();
                VBox centralLayout = new VBox();
                centralLayout.setPrefWidth(300);
                centralLayout.setAlignment(Pos.TOP_CENTER);
                centralLayout.getChildren().addAll(testLabel, testProgress);
                // Initialize dialog components
                testDialog.getDialogPane().setContent(centralLayout);
                final ButtonType cancBtn = new ButtonType(GlobalRBundle.getBundle().getString("button.cancel.label"), ButtonBar.ButtonData.CANCEL_CLOSE);
                // The single cancel button closes the dialog, which triggers the close-request
                // handler below that cancels a running test.
                testDialog.getDialogPane().getButtonTypes().add(cancBtn);
                //Create global configuration from form fields
                GlobalConfig localConfig = new GlobalConfig();
                // A new GlobalConfig instance, not the one getInstance returns, is filled from the
                // form with the same disabled-to-empty mapping as OK, so the test uses values the
                // user has not saved.
                localConfig.setProxyHost(proxyServer.isDisabled() ? "" : proxyServer.getText());
                localConfig.setProxyPort(port);
                localConfig.setProxyAuthenticate(proxyAuthentication.isDisabled() ? false : proxyAuthentication.isSelected());
                localConfig.setProxyUsername(proxyUsername.isDisabled() ? "" : proxyUsername.getText());
                localConfig.setProxyPassword(proxyPassword.isDisabled() ? "" : proxyPassword.getText());
                localConfig.setProxyUseHttps(useHttps.isDisabled() ? false : useHttps.isSelected());
                // The target address is fixed; only the proxy settings come from the form.
                final WebTestTask testTask = new WebTestTask("https://aplikacije3.apr.gov.rs/fiexternal/FiZahtev/Hello", localConfig);
                // Task state handlers run on the FX thread, so they can show and close the dialog
                // and build alerts directly.
                testTask.setOnRunning(event -> testDialog.show());
                testTask.setOnSucceeded(event -> {
                    try {
                        // get does not block here because the task has already succeeded; any
                        // exception it raises is handled by the catches below.
                        RestOperationResponse testResult = testTask.get();
                        if (logger.isDebugEnabled()) {
                            logger.debug("Connection test returned: "
                                    + "Status [" + testResult.getResponseCode() + " - " + testResult.getResponseStatusReason() + "] "
                                    + "Message:\n"
                                    + testResult.getResponseBody());
                        }
                        testDialog.close();
                        // Only HTTP 200 counts as success; any other code shows an error alert
                        // with the code, the reason phrase and the response body.
                        if (testResult.getResponseCode() == HttpStatus.SC_OK) {
                            Alert infoAlert = new Alert(Alert.AlertType.INFORMATION);
                            infoAlert.initOwner(testDialog.getOwner());
                            infoAlert.setTitle(GlobalRBundle.getBundle().getString("preferences.testconnection.result.title"));
                            infoAlert.setHeaderText(null);
                            infoAlert.setContentText(GlobalRBundle.getBundle().getString("preferences.testconnection.result.success"));
                            infoAlert.show();
                        } else {
                            Alert infoAlert = new Alert(Alert.AlertType.ERROR);
                            infoAlert.initOwner(testDialog.getOwner());
                            infoAlert.setTitle(GlobalRBundle.getBundle().getString("preferences.testconnection.result.title"));
                            infoAlert.setHeaderText(GlobalRBundle.getBundle().getString("preferences.testconnection.result.failed"));
                            infoAlert.setContentText("[Code: " + testResult.getResponseCode() + " - " + testResult.getResponseStatusReason() + "] \n" + testResult.getResponseBody());
                            infoAlert.show();
                        }
                    } catch (CancellationException cex) {
                        // Cancellation and interruption are only logged, with no alert, because
                        // the user asked to stop.
                        logger.info("Connection test canceled.");
                    } catch (InterruptedException iex) {
                        logger.info("Connection test interrupted.");
                    } catch (Exception exx) {
                        // Any other error from reading the result closes nothing further and
                        // reports the exception message in an error alert.
                        logger.error("Error during connection test execution: " + exx.getMessage(), exx);
                        Alert infoAlert = new Alert(Alert.AlertType.ERROR);
                        infoAlert.initOwner(testDialog.getOwner());
                        infoAlert.setTitle(GlobalRBundle.getBundle().getString("preferences.testconnection.result.title"));
                        infoAlert.setHeaderText(GlobalRBundle.getBundle().getString("preferences.testconnection.result.failed"));
                        infoAlert.setContentText(GlobalRBundle.getBundle().getString("preferences.testconnection.result.error") + exx.getMessage());
                        infoAlert.show();
                    }
                });
                // Covers exceptions thrown inside the task; if the task has no stored exception, a
                // generic unknown-error text is shown instead.
                testTask.setOnFailed(event -> {
                    testDialog.close();
                    Alert infoAlert = new Alert(Alert.AlertType.ERROR);
                    infoAlert.initOwner(testDialog.getOwner());
                    infoAlert.setTitle(GlobalRBundle.getBundle().getString("preferences.testconnection.result.title"));
                    infoAlert.setHeaderText(GlobalRBundle.getBundle().getString("preferences.testconnection.result.failed"));
                    Throwable exception = testTask.getException();
                    if (exception != null) {
                        logger.error("Error during connection test execution: " + exception.getMessage(), exception);
                        infoAlert.setContentText(GlobalRBundle.getBundle().getString("preferences.testconnection.result.error") + exception.getMessage());
                    } else {
                        infoAlert.setContentText(GlobalRBundle.getBundle().getString("preferences.testconnection.result.unknownerror"));
                    }
                    infoAlert.show();
                });
                testDialog.setOnCloseRequest(event -> {
                    // Only a test that is still running is cancelled; closing after it has
                    // finished does nothing more.
                    if (!testTask.isDone()) {
                        testLabel.setText(GlobalRBundle.getBundle().getString("preferences.testconnection.status.canceling"));
                        testTask.cancel();
                        try {
                            // After cancel, get throws CancellationException at once instead of
                            // waiting, so this call does not hold up the FX thread.
                            testTask.get();
                        } catch (CancellationException cex) {
                            logger.info("Connection test canceled.");
                        } catch (InterruptedException iex) {
                            logger.info("Connection test interrupted.");
                        } catch (Exception exx) {
                            logger.error("Error during connection test cancellation: " + exx.getMessage(), exx);
                        }
                    }
                });
                // The task runs on its own plain thread; its state handlers still fire on the FX
                // thread.
                new Thread(testTask).start();
            }
        }));
        // Test connection feature is disabled
        testConnection.setVisible(false);
    }

}
