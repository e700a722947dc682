package rs.garvilio.kdp.lpa.epia.api;

/**
 * Every wizard method declares a plain Exception, so callers have to handle any failure type.
 */
public interface SmartcardOperationController {
	/**
	 * Initiates the document signing wizard.
	 *
	 * @param params document origin, destination and signature parameters
	 * @return {@link KDPDocumentSignatureResponse} with the signed document
	 * @throws Exception
	 */
	KDPDocumentSignatureResponse signDocumentWizard(final KDPDocumentSignatureRequest params) throws Exception;
	
	/**
	 * Initiates the authentication wizard.
	 *
	 * @return {@link KDPAuthenticateResponse}
	 * @throws Exception
	 */
	KDPAuthenticateResponse authenticateWizard(KDPAuthenticateRequest params) throws Exception;
	
		
	/**
	 * Simplified automatic signature wizard.
	 *
	 * @throws Exception
	 */
	KDPSignatureResponse autoSignWizard(SimpleSignaruteRequest params) throws Exception;
	
	
	/**
	 * Simplified signature wizard.
	 *
	 * @throws Exception
	 */
	KDPSignatureResponse signWizard(SimpleSignaruteRequest params) throws Exception;
	
	/**
	 * The boxed return type admits null, so callers should not unbox without a check.
	 */
	Double getCaDatabaseVersion();
	
	Double getTrustStoreVersion();

	void setupDataLoaders();
}
