/*
 * Sets up and runs the smartcard wizards for document signing, authentication, automatic signing
 * and plain signing. setupDataLoaders builds the online CRL and OCSP sources, initTokenConnections
 * fills the token type list from the CA database, and initValidationContext fills the trust
 * context map. Each wizard builder reads these fields when it builds a flow, so the setup and init
 * calls must come first or the operations get null sources and empty lists. Operations in a flow
 * pass data to each other through the flow's settings map under string keys. Each public wizard
 * method runs its flow, closes any token stored under "signatureToken", and turns the outcome into
 * a response, a thrown exception or null.
 */
package rs.garvilio.kdp.lpa.epia;

import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.DSSUtils;
import eu.europa.esig.dss.client.crl.OnlineCRLSource;
import eu.europa.esig.dss.client.http.Protocol;
import eu.europa.esig.dss.client.http.commons.OCSPDataLoader;
import eu.europa.esig.dss.client.http.proxy.ProxyDao;
import eu.europa.esig.dss.client.http.proxy.ProxyPreferenceManager;
import eu.europa.esig.dss.client.ocsp.OnlineOCSPSource;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.signature.RemoteDocumentSignatureServiceImpl;
import eu.europa.esig.dss.token.SignatureTokenConnection;
import eu.europa.esig.dss.validation.CertificateVerifier;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.x509.CertificateSourceType;
import eu.europa.esig.dss.x509.CertificateToken;
import eu.europa.esig.dss.x509.crl.CRLSource;
import eu.europa.esig.dss.x509.ocsp.OCSPSource;
import eu.europa.esig.dss.xades.signature.XAdESService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.kdp.lpa.epia.api.KDPAuthenticateRequest;
import rs.garvilio.kdp.lpa.epia.api.KDPAuthenticateResponse;
import rs.garvilio.kdp.lpa.epia.api.KDPDocumentSignatureRequest;
import rs.garvilio.kdp.lpa.epia.api.KDPDocumentSignatureResponse;
import rs.garvilio.kdp.lpa.epia.api.KDPException;
import rs.garvilio.kdp.lpa.epia.api.KDPSignatureResponse;
import rs.garvilio.kdp.lpa.epia.api.RestOperationResponse;
import rs.garvilio.kdp.lpa.epia.api.SimpleSignaruteRequest;
import rs.garvilio.kdp.lpa.epia.api.SmartcardOperationController;
import rs.garvilio.kdp.lpa.epia.legacy.KDPOperationStatus;
import rs.garvilio.kdp.lpa.epia.model.OSFamily;
import rs.garvilio.kdp.lpa.epia.model.PlatformInfo;
import rs.garvilio.kdp.lpa.epia.model.SerbianCertificationAuthority;
import rs.garvilio.kdp.lpa.epia.model.UserSettings;
import rs.garvilio.kdp.lpa.epia.model.ValidationContextModel;
import rs.garvilio.kdp.lpa.epia.model.xml.CertificateAuthorityToken;
import rs.garvilio.kdp.lpa.epia.model.xml.CertificateAuthorityTokenDB;
import rs.garvilio.kdp.lpa.epia.model.xml.Pkcs11ConnectionInfo;
import rs.garvilio.kdp.lpa.epia.model.xml.TokenConnectionInfo;
import rs.garvilio.kdp.lpa.epia.model.xml.TrustEntity;
import rs.garvilio.kdp.lpa.epia.model.xml.ValidationDatastore;
import rs.garvilio.kdp.lpa.epia.smartcard.TokenTypeDescriptor;
import rs.garvilio.kdp.lpa.epia.token.MSCAPISignatureTokenTempFix;
import rs.garvilio.kdp.lpa.epia.ui.operations.DetectCardOperation;
import rs.garvilio.kdp.lpa.epia.ui.operations.FileSaveOperation;
import rs.garvilio.kdp.lpa.epia.ui.operations.GetCertificateOperation;
import rs.garvilio.kdp.lpa.epia.ui.operations.GetFileOperation;
import rs.garvilio.kdp.lpa.epia.ui.operations.RemoteAuthOperation;
import rs.garvilio.kdp.lpa.epia.ui.operations.SignDocumentOperation;
import rs.garvilio.kdp.lpa.epia.ui.operations.SimpleSignOperation;
import rs.garvilio.kdp.lpa.epia.ui.operations.TokenTypeSelectOperation;
import rs.garvilio.kdp.lpa.epia.ui.wizard.WizardOperationFlow;
import rs.garvilio.kdp.lpa.epia.util.UrlFixDataLoader;

public class SmartcardOperationControllerImpl implements SmartcardOperationController {

	private final static Logger logger = LoggerFactory.getLogger(SmartcardOperationControllerImpl.class);

	/**
	 * Taken from the CA database in initTokenConnections and reported by getCaDatabaseVersion; the
	 * public setter can overwrite it.
	 */
	private Double caDatabaseVersion;
	/**
	 * One descriptor per CA entry, appended by initTokenConnections; calling that method twice
	 * adds every entry again.
	 */
	private List<TokenTypeDescriptor> tokenTypeList;
	private Double trustStoreVersion;
	/**
	 * Keyed by trust entity id; an entity whose id repeats replaces the earlier context.
	 */
	private Map<SerbianCertificationAuthority, ValidationContextModel> validationContextMap;

	/**
	 * Null until setupDataLoaders runs, like crlSource below.
	 */
	private OCSPSource ocspSource;
	private CRLSource crlSource;

	/**
	 * True only when initTokenConnections saw the WINDOWS family; automatic operations need it and
	 * token selection receives it.
	 */
	boolean mscapiAvailable = false;

	private UserSettings userSettingsDB;

	/**
	 * Built on first use by getSigningService and reused after that.
	 */
	private RemoteDocumentSignatureServiceImpl signingService;

	public SmartcardOperationControllerImpl(UserSettings userSettings){

		// Versions, revocation sources and the signing service stay null until the setup and init
		// methods run.
		tokenTypeList = new ArrayList<>();
		validationContextMap = new HashMap<>();
		userSettingsDB = userSettings;
	}

	@Override
	public void setupDataLoaders() {

		logger.debug("Building online revocation data sources...");

		// Both loaders share one proxy manager backed by the global config, so CRL and OCSP
		// requests use the same proxy settings.
		UrlFixDataLoader webDataLoader= new UrlFixDataLoader();
		OCSPDataLoader webOCSPLoader= new OCSPDataLoader();

		ProxyPreferenceManager proxyManager = new ProxyPreferenceManager();
		ProxyDao proxyDAO = new GlobalConfigProxyDao();
		proxyManager.setProxyDao(proxyDAO);
		webDataLoader.setProxyPreferenceManager(proxyManager);
		webOCSPLoader.setProxyPreferenceManager(proxyManager);

		// The CRL source is told to prefer HTTP distribution points.
		crlSource = new OnlineCRLSource(webDataLoader);
		((OnlineCRLSource) crlSource).setPreferredProtocol(Protocol.HTTP);

		ocspSource = new OnlineOCSPSource();
		((OnlineOCSPSource) ocspSource).setDataLoader(webOCSPLoader);

		logger.debug("^ Build Finished....");
	}

	/**
	 * Picks the connection settings for the current platform. The first token platform entry whose
	 * family matches is used, then a specific entry whose name equals the OS name (case ignored)
	 * overrides it. For example, with OS name "Windows 10" a specific entry named "windows 10"
	 * wins over the WINDOWS family entry, and without such an entry the family entry is used.
	 */
	public void initTokenConnections(CertificateAuthorityTokenDB caDatabase, PlatformInfo platform) {
		logger.debug("Constructing token connections for detected platform.");

		caDatabaseVersion = caDatabase.getVersion();
		mscapiAvailable = (platform.getOsFamily() == OSFamily.WINDOWS);

		for(CertificateAuthorityToken caToken : caDatabase.getCertificateAuthorities()){

			TokenTypeDescriptor newToken = new TokenTypeDescriptor( caToken.getId(), caToken.getAlias());
			// An empty list is the default, so a CA with no matching platform ends with no PKCS#11
			// connections rather than a null list.
			List<Pkcs11ConnectionInfo> tokenConnections = new ArrayList<>();

			newToken.setKnownATRs(caToken.getKnownATRs());
			newToken.setPkcs11TokenConnections(tokenConnections);

			if(platform.getOsFamily() != OSFamily.NOT_RECOGNIZED){

				TokenConnectionInfo tokenConnection=null;
				// Only the first entry with a matching family is used; later ones are ignored.
				for(TokenConnectionInfo nextTokenInfo : caToken.getTokenPlatforms()){
					if(nextTokenInfo.getFamily() == platform.getOsFamily()){
						tokenConnection=nextTokenInfo;
						break;
					}
				}

				if(tokenConnection!=null){

					// OS-specific settings take precedence over the platform family settings
					TokenConnectionInfo specificToken=null;

					if(tokenConnection.getSpecificPlatformList()!=null)
						for(TokenConnectionInfo nextSpecificToken : tokenConnection.getSpecificPlatformList()){
							if(nextSpecificToken.getName().equalsIgnoreCase(platform.getOsName())){
								logger.trace("Reading [{}] settings for OS '{}'", newToken.getId(), platform.getOsName());
								specificToken=nextSpecificToken;
								break;
							}
						}
					if(specificToken==null) {
						logger.trace("No speciffic OS settings found for [{}] reading platform settings '{}'", newToken.getId(), platform.getOsFamily());
						specificToken=tokenConnection;
					}
					// A chosen entry with a null list leaves the empty list; it does not fall back
					// to the family entry's list.
					if(specificToken.getPkcs11ConnectionList()!=null)
						newToken.setPkcs11TokenConnections(specificToken.getPkcs11ConnectionList());

				}
				else
					logger.debug("Unsupported platform for tokens of ca [{}]",newToken.getId());
			}
			else
				logger.debug("Platform not known, adding empty token connection");

			if (logger.isDebugEnabled()) logger.debug("Adding New Token Connection: \n{}", newToken.toPrettyString());

			// Each CA entry is added even when its platform is unsupported, just with no
			// connections.
			tokenTypeList.add(newToken);
		}
	}

	/**
	 * Builds one validation context per trust entity from its policy list and its Base64 X.509
	 * certificates. A certificate that fails to parse is logged and skipped, so an entity can end
	 * with an empty pool but still gets a context.
	 */
	public void initValidationContext(ValidationDatastore validationDatastore) {
		trustStoreVersion = validationDatastore.getVersion();

		for(TrustEntity nextEntity : validationDatastore.getTrustEntityList()) {

			List<String> nextPolicyList;

			// A null policy list becomes an empty one.
			if(nextEntity.getPolicyList()!=null)
				nextPolicyList = nextEntity.getPolicyList();
			else
				nextPolicyList = new ArrayList<>();

			List<CertificateToken> nextValidatonPool = new ArrayList<CertificateToken>();

			if(nextEntity.getX509CertificateList()!=null) {

				// The index goes up in the finally block, so logs give each certificate's position
				// even after a failure; with a bad third string the log says no. 2.
				int i = 0;
				for(String nextX509 : nextEntity.getX509CertificateList()) {
					try {
						CertificateToken ca = DSSUtils.loadCertificateFromBase64EncodedString(nextX509);

						if(ca!=null) {
							// Tagged as coming from a trusted list before it joins the pool.
							ca.addSourceType(CertificateSourceType.TRUSTED_LIST);

							nextValidatonPool.add(ca);
						}
						else
							logger.error("Error couldn't parse trusted certificate no. {} for CA [{}]", i, nextEntity.getId());
					}
					catch (Exception e){
						logger.error("Error while parsing trusted certificate no. {} for CA [{}]: {}", i, nextEntity.getId(), e.getMessage());
						if(logger.isDebugEnabled()) logger.error("Parsing error: ",e);
					} finally{
						i++;
					}
				}
			}

			Map<String, Object> exData= new HashMap<>();

			ValidationContextModel newContext = new ValidationContextModel(nextPolicyList, nextValidatonPool,exData);

			validationContextMap.put(nextEntity.getId(),newContext);
		}

	}

	@Override
	public synchronized KDPDocumentSignatureResponse signDocumentWizard(KDPDocumentSignatureRequest signatureRequest) throws Exception {

		// A null automatic flag counts as false.
		boolean autoProcess = signatureRequest.getAutomatic()!=null && signatureRequest.getAutomatic();

		// Automatic mode uses the MSCAPI token, so it is refused unless the platform is Windows.
		if(autoProcess && !mscapiAvailable)
			throw new UnsupportedOperationException("Automatska operacija je podrzana samo na windows platformi.");

		WizardOperationFlow<?> signatureWizard = buildDocumentSignatureWizard(signatureRequest, autoProcess);

		WizardOperationFlow.WizardOutcome outcome =null;
		try {
			outcome = signatureWizard.runWizard();
		}
		finally {
			// If runWizard throws, the outcome is set here but the exception still propagates; the
			// token is closed either way.
			if(outcome==null) outcome= WizardOperationFlow.WizardOutcome.EXCEPTION;
			// In automatic mode this is the MSCAPI token placed by the builder; otherwise it is
			// whatever the flow stored under this key, possibly nothing.
			SignatureTokenConnection token = (SignatureTokenConnection)signatureWizard.getSettings().get("signatureToken");
			if(token != null) token.close();
		}

		if(outcome==WizardOperationFlow.WizardOutcome.SUCCESS) {

			KDPDocumentSignatureResponse wizardResponse = new KDPDocumentSignatureResponse();

			// On success the signed document and upload response are read from the settings keys
			// the operations filled in.
			wizardResponse.setSignedDocument((DSSDocument) signatureWizard.getSettings().get("signedDocument"));
			wizardResponse.setUploadResponse((RestOperationResponse) signatureWizard.getSettings().get("uploadResponse"));

			return wizardResponse;
		}
		else if(outcome==WizardOperationFlow.WizardOutcome.EXCEPTION){
			// An exception stored by an operation is rethrown as it is; without one a generic
			// wizard exception is thrown.
			Object exc =  signatureWizard.getSettings().get("exception");
			if(exc!=null)
				throw (Exception) exc;
			else
				throw new KDPException(KDPOperationStatus.SIGNATURE_WIZARD_EXCEPTION,"Nepoznata greska");

		}
		else if(outcome==WizardOperationFlow.WizardOutcome.CANCEL){
			// Cancellation is reported as null, not as an error.
			return null;
		}
		else
			assert false;

		// Reached only for an outcome outside the three handled ones when assertions are off.
		return null;

	}

	/**
	 * Steps run in order: detect card, get the file, choose a token, get and check the
	 * certificate, sign, save. In automatic mode the token selection step is replaced by a preset
	 * MSCAPI token in the settings. The sign step gets true unless the document origin is "local".
	 */
	private WizardOperationFlow<?> buildDocumentSignatureWizard(
			KDPDocumentSignatureRequest signatureRequest, boolean autoProcess) {

		WizardOperationFlow<Void> signatureWizard = new WizardOperationFlow<>();

		signatureWizard.setTitle(GlobalRBundle.getBundle().getString("wizard.signature.title"));
		signatureWizard.getSettings().put("signatureRequest", signatureRequest);

		signatureWizard.addOperation(new DetectCardOperation(true));

		signatureWizard.addOperation(new GetFileOperation());

		if(autoProcess) {
			signatureWizard.getSettings().put("signatureToken", new MSCAPISignatureTokenTempFix());
		}
		else {
			signatureWizard.addOperation(new TokenTypeSelectOperation(tokenTypeList, userSettingsDB, mscapiAvailable));
		}

		signatureWizard.addOperation(new GetCertificateOperation(validationContextMap, ocspSource, crlSource));

		signatureWizard.addOperation(new SignDocumentOperation(getSigningService(), !signatureRequest.getDocumentOrigin().equals("local")));

		signatureWizard.addOperation(new FileSaveOperation());

		return signatureWizard;
	}

	/**
	 * Builds the authentication flow: detect card, choose a token, get the certificate, then
	 * remote authentication; it has no file steps and a fixed title.
	 */
	private WizardOperationFlow<?> buildAuthenticateWizard() {

		WizardOperationFlow<Void> signatureWizard = new WizardOperationFlow<>();

		signatureWizard.setTitle("Odabir sertifikata za autentifikaciju");

		signatureWizard.addOperation(new DetectCardOperation(true));
		signatureWizard.addOperation(new TokenTypeSelectOperation(tokenTypeList, userSettingsDB, mscapiAvailable));
		signatureWizard.addOperation(new GetCertificateOperation(validationContextMap, ocspSource, crlSource));
		signatureWizard.addOperation(new RemoteAuthOperation());

		return signatureWizard;
	}

	/**
	 * Same as the plain sign flow but uses DetectCardOperation(false) and a preset MSCAPI token in
	 * place of token selection.
	 */
	private WizardOperationFlow<?> buildAutoSignWizard() {

		WizardOperationFlow<Void> signatureWizard = new WizardOperationFlow<>();

		signatureWizard.setTitle(GlobalRBundle.getBundle().getString("wizard.general.title"));

		signatureWizard.addOperation(new DetectCardOperation(false));

		signatureWizard.getSettings().put("signatureToken", new MSCAPISignatureTokenTempFix());

		signatureWizard.addOperation(new GetCertificateOperation(validationContextMap, ocspSource, crlSource));

		signatureWizard.addOperation(new SimpleSignOperation());

		return signatureWizard;
	}

	/**
	 * Detect card, let the user choose a token, get the certificate, then do a simple signature.
	 */
	private WizardOperationFlow<?> buildSignWizard() {

		WizardOperationFlow<Void> signatureWizard = new WizardOperationFlow<>();

		signatureWizard.setTitle(GlobalRBundle.getBundle().getString("wizard.general.title"));

		signatureWizard.addOperation(new DetectCardOperation(true));

		signatureWizard.addOperation(new TokenTypeSelectOperation(tokenTypeList, userSettingsDB, mscapiAvailable));

		signatureWizard.addOperation(new GetCertificateOperation(validationContextMap, ocspSource, crlSource));

		signatureWizard.addOperation(new SimpleSignOperation());

		return signatureWizard;
	}

	/**
	 * Creates the service once; the XAdES and PAdES services share one certificate verifier.
	 */
	public RemoteDocumentSignatureServiceImpl getSigningService(){
		if(signingService==null){
			logger.debug("Creating signature service...");
			signingService=new RemoteDocumentSignatureServiceImpl();

			CertificateVerifier certificateVerifier = new CommonCertificateVerifier(true);

			signingService.setXadesService(new XAdESService(certificateVerifier));
			signingService.setPadesService(new PAdESService(certificateVerifier));
			logger.debug("... signature service created.");
		}

		return signingService;

	}

	@Override
	public Double getCaDatabaseVersion() {
		return caDatabaseVersion;
	}

	public void setCaDatabaseVersion(Double caDatabaseVersion) {
		this.caDatabaseVersion = caDatabaseVersion;
	}

	@Override
	public Double getTrustStoreVersion() {
		return trustStoreVersion;
	}

	/**
	 * Returns the field itself, so changes by callers affect the contexts later wizards get.
	 */
	public Map<SerbianCertificationAuthority, ValidationContextModel> getValidationContextMap() {
		return validationContextMap;
	}

	@Override
	public KDPAuthenticateResponse authenticateWizard(KDPAuthenticateRequest req) throws Exception {

		WizardOperationFlow<?> authenticateWizard = buildAuthenticateWizard();

		WizardOperationFlow.WizardOutcome outcome =null;

		authenticateWizard.getSettings().put("authenticationRequest", req);

		// The token is closed in a finally around the wizard run and the outcome handling, so it is
		// closed even when the run throws or a stored exception is rethrown.
		try {
			try {
				outcome = authenticateWizard.runWizard();
			}
			finally {
				if(outcome==null) outcome= WizardOperationFlow.WizardOutcome.EXCEPTION;
			}

			if(outcome==WizardOperationFlow.WizardOutcome.SUCCESS) {

				// The response is whatever the remote auth step stored under "authResponse", null
				// if nothing was stored.
				return (KDPAuthenticateResponse) authenticateWizard.getSettings().get("authResponse");
			}
			else if(outcome==WizardOperationFlow.WizardOutcome.EXCEPTION){
				Object exc =  authenticateWizard.getSettings().get("exception");
				if(exc!=null)
					throw (Exception) exc;
				else
					throw new KDPException(KDPOperationStatus.SIGNATURE_WIZARD_EXCEPTION,"Nepoznata greska");

			}
			else if(outcome==WizardOperationFlow.WizardOutcome.CANCEL){
				return null;
			}
			else
				assert false;

		}
		finally {
			SignatureTokenConnection token = (SignatureTokenConnection)authenticateWizard.getSettings().get("signatureToken");
			if(token != null) token.close();
		}

		// Reached only for an unexpected outcome with assertions off.
		return null;
	}

	@Override
	public KDPSignatureResponse autoSignWizard(SimpleSignaruteRequest req) throws Exception {

		if(!mscapiAvailable)
			throw new UnsupportedOperationException("Automatska operacija je podrzana samo na windows platformi.");


		WizardOperationFlow<?> autoSignWizard = buildAutoSignWizard();

		WizardOperationFlow.WizardOutcome outcome =null;
		autoSignWizard.getSettings().put("signatureRequest", req);

		try {
			outcome = autoSignWizard.runWizard();
		}
		finally {
			if(outcome==null) outcome= WizardOperationFlow.WizardOutcome.EXCEPTION;
			SignatureTokenConnection token = (SignatureTokenConnection)autoSignWizard.getSettings().get("signatureToken");
			if(token != null) token.close();
		}

		if(outcome==WizardOperationFlow.WizardOutcome.SUCCESS) {

			return (KDPSignatureResponse) autoSignWizard.getSettings().get("signatureResponse");
		}
		else if(outcome==WizardOperationFlow.WizardOutcome.EXCEPTION){
			Object exc =  autoSignWizard.getSettings().get("exception");
			if(exc!=null)
				throw (Exception) exc;
			else
				throw new KDPException(KDPOperationStatus.SIGNATURE_WIZARD_EXCEPTION,"Nepoznata greska");

		}
		else if(outcome==WizardOperationFlow.WizardOutcome.CANCEL){
			return null;
		}
		else
			assert false;

		return null;
	}

	@Override
	public KDPSignatureResponse signWizard(SimpleSignaruteRequest req) throws Exception {

		WizardOperationFlow<?> signWizard = buildSignWizard();

		WizardOperationFlow.WizardOutcome outcome =null;
		signWizard.getSettings().put("signatureRequest", req);

		try {
			outcome = signWizard.runWizard();
		}
		finally {
			if(outcome==null) outcome= WizardOperationFlow.WizardOutcome.EXCEPTION;
			SignatureTokenConnection token = (SignatureTokenConnection)signWizard.getSettings().get("signatureToken");
			if(token != null) token.close();
		}

		if(outcome==WizardOperationFlow.WizardOutcome.SUCCESS) {

			return (KDPSignatureResponse) signWizard.getSettings().get("signatureResponse");
		}
		else if(outcome==WizardOperationFlow.WizardOutcome.EXCEPTION){
			Object exc =  signWizard.getSettings().get("exception");
			if(exc!=null)
				throw (Exception) exc;
			else
				throw new KDPException(KDPOperationStatus.SIGNATURE_WIZARD_EXCEPTION,"Nepoznata greska");

		}
		else if(outcome==WizardOperationFlow.WizardOutcome.CANCEL){
			return null;
		}
		else
			assert false;

		return null;
	}
}
