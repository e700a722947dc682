/*
 * Serves the program's local HTTP API through an embedded Jetty server with one plain connector
 * and one TLS connector, both bound to the configured address. Every request passes through a
 * single handler. The handler answers CORS preflights itself, reads the body as UTF-8, and hands
 * "METHOD /path" plus the body to answer. write then sends the resulting HttpResponse. answer maps
 * each route to a controller wizard call; a null wizard result becomes {"canceled":true}. Any
 * exception becomes a JSON error, or a redirect when a parsed /sign request carries an
 * errorRedirectURL. startServer must run before join, which uses the server field that startServer
 * creates.
 */
package rs.garvilio.kdp.lpa.epia.webserver;

import eu.europa.esig.dss.DSSDocument;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import rs.garvilio.kdp.lpa.epia.GlobalConfig;
import rs.garvilio.kdp.lpa.epia.WebServer;
import rs.garvilio.kdp.lpa.epia.api.KDPAuthenticateRequest;
import rs.garvilio.kdp.lpa.epia.api.KDPDocumentSignatureRequest;
import rs.garvilio.kdp.lpa.epia.api.KDPDocumentSignatureResponse;
import rs.garvilio.kdp.lpa.epia.api.KDPException;
import rs.garvilio.kdp.lpa.epia.api.KDPHttpResponse;
import rs.garvilio.kdp.lpa.epia.api.SimpleSignaruteRequest;
import rs.garvilio.kdp.lpa.epia.api.SmartcardOperationController;
import rs.garvilio.kdp.lpa.epia.legacy.HttpResponse;
import rs.garvilio.kdp.lpa.epia.legacy.HttpStatus;
import rs.garvilio.kdp.lpa.epia.legacy.KDPOperationStatus;
import rs.garvilio.kdp.lpa.epia.legacy.OperationStatus;
import rs.garvilio.kdp.lpa.epia.util.KeystoreInitializationUtil;

/**
 * The local API: HTTP on port.http and HTTPS on port.https, both bound to binding_ip. Web pages of
 * any origin may call it.
 */
public class JettyWebServer implements WebServer {

	private static final Logger logger = LoggerFactory.getLogger(JettyWebServer.class);
	/**
	 * Content type of every body built by json; the charset matches the UTF-8 bytes that write
	 * produces.
	 */
	private static final String JSON = "application/json; charset=UTF-8";

	/**
	 * Runs the interactive wizards; answer returns only after the controller call returns, so an
	 * HTTP request stays open while the user works through the wizard.
	 */
	private final SmartcardOperationController controller;
	/**
	 * Directory that holds the HTTPS key store file opened in startServer.
	 */
	private final String appHomePath;
	/**
	 * One Jackson mapper, used both by parse to read request bodies and by json to write answers.
	 */
	private final ObjectMapper mapper = new ObjectMapper();
	/**
	 * Created in startServer; stopServer checks it for null, while join expects startServer to
	 * have run first.
	 */
	private Server server;

	public JettyWebServer(SmartcardOperationController controller, String appHomePath) {
		this.controller = controller;
		this.appHomePath = appHomePath;
	}

	@Override
	public void startServer() throws Exception {
		// Ports and binding address are read from the GlobalConfig singleton once, here; the
		// connectors keep these values for the server's lifetime.
		GlobalConfig config = GlobalConfig.getInstance();
		server = new Server();

		ServerConnector http = new ServerConnector(server);
		http.setHost(config.getBindingIp());
		http.setPort(config.getPortHttp());
		server.addConnector(http);

		// The TLS connector opens the PKCS12 key store in the app home with the fixed password
		// from KeystoreInitializationUtil, so that file must exist by the time server.start runs.
		SslContextFactory.Server ssl = new SslContextFactory.Server();
		ssl.setKeyStorePath(new File(appHomePath, KeystoreInitializationUtil.KEYSTORE_FILE_NAME).getAbsolutePath());
		ssl.setKeyStoreType("PKCS12");
		ssl.setKeyStorePassword(KeystoreInitializationUtil.KEYSTORE_PASSWORD);
		ServerConnector https = new ServerConnector(server, ssl);
		https.setHost(config.getBindingIp());
		https.setPort(config.getPortHttps());
		server.addConnector(https);

		server.setHandler(new AbstractHandler() {
			@Override
			public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
				// Marks the request handled so Jetty sends this response and tries no other
				// handler.
				baseRequest.setHandled(true);
				// The allow-origin header is set before the preflight check, so it goes on every
				// answer, preflight or not, and browser pages can read the results.
				response.setHeader("Access-Control-Allow-Origin", "*");
				// A preflight gets only the allow headers and an empty body with the default
				// status; no controller call runs.
				if ("OPTIONS".equals(request.getMethod())) {
					response.setHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
					response.setHeader("Access-Control-Allow-Headers", "Content-Type");
					return;
				}
				// The whole body is read before routing, even for GET; an empty body becomes an
				// empty string.
				String body = IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8);
				// The route key joins method and target with one space, e.g. a POST to /sign
				// becomes "POST /sign". It must match a case label exactly; any other method or
				// path falls to the default.
				write(answer(request.getMethod() + " " + target, body), response);
			}
		});
		// Binds both connectors; start fails with an exception if either port can't be bound.
		server.start();
		logger.info("Web server listens on {}:{} (HTTP) and {} (HTTPS)", config.getBindingIp(), config.getPortHttp(), config.getPortHttps());
	}

	HttpResponse answer(String route, String body) {
		// Declared outside the switch so the catch blocks can see it. It stays null for every
		// route but /sign, and on /sign until parsing succeeds, so only a parsed sign request can
		// turn an error into a redirect.
		KDPDocumentSignatureRequest signatureRequest = null;
		try {
			switch (route) {
			case "GET /status":
				// LinkedHashMap keeps the JSON keys in insertion order, e.g.
				// {"caDatabaseVersion":2.0,"trustStoreVersion":3.0}.
				Map<String, Object> status = new LinkedHashMap<>();
				status.put("caDatabaseVersion", controller.getCaDatabaseVersion());
				status.put("trustStoreVersion", controller.getTrustStoreVersion());
				return json(status, HttpStatus.OK);
			case "GET /test":
				return new HttpResponse("<html><body><h1>OK</h1><p>" + GlobalConfig.getApplicationHomeName()
						+ " answers on this address.</p></body></html>", "text/html; charset=UTF-8", HttpStatus.OK);
			case "POST /sign":
				// Assigned before the wizard runs, so a failure inside signDocumentWizard can
				// still use this request's errorRedirectURL.
				signatureRequest = parse(body, KDPDocumentSignatureRequest.class);
				logger.debug("Signature request: {}", signatureRequest);
				return signAnswer(signatureRequest, controller.signDocumentWizard(signatureRequest));
			case "POST /authenticate":
				// An empty or whitespace-only body passes null to authenticateWizard instead of
				// failing in the JSON parser.
				KDPAuthenticateRequest authRequest = body.trim().isEmpty() ? null : parse(body, KDPAuthenticateRequest.class);
				return resultOrCancel(controller.authenticateWizard(authRequest));
			case "POST /simpleSign":
				// Unlike /authenticate, an empty body here reaches Jackson and fails as a JSON
				// parse error.
				return resultOrCancel(controller.signWizard(parse(body, SimpleSignaruteRequest.class)));
			case "POST /autoSign":
				return resultOrCancel(controller.autoSignWizard(parse(body, SimpleSignaruteRequest.class)));
			default:
				// Unknown routes answer with plain text and BAD_REQUEST, not a not-found status.
				return new HttpResponse("Not found: " + route, "text/plain", HttpStatus.BAD_REQUEST);
			}
		} catch (KDPException e) {
			// KDPException carries its own operation status, so the error code names the step that
			// failed, e.g. request.json.parse.exception for a body that isn't JSON.
			logger.error("Operation failed: " + route, e);
			return error(e.getOperation(), e.getMessage(), signatureRequest);
		} catch (Exception e) {
			// Any other exception is reported under SIGNATURE_WIZARD_EXCEPTION, which error
			// answers with HttpStatus.ERROR (500 in the tests).
			logger.error("Operation failed: " + route, e);
			return error(KDPOperationStatus.SIGNATURE_WIZARD_EXCEPTION, e.getMessage(), signatureRequest);
		}
	}

	/**
	 * Jackson syntax and mapping failures are rethrown as a KDPException with
	 * REQUEST_JSON_PARSE_EXCEPTION, which error answers with 400; getOriginalMessage gives
	 * Jackson's message without the location suffix.
	 */
	private <T> T parse(String body, Class<T> type) throws KDPException {
		try {
			return mapper.readValue(body, type);
		} catch (JsonProcessingException e) {
			throw new KDPException(KDPOperationStatus.REQUEST_JSON_PARSE_EXCEPTION, e.getOriginalMessage(), e);
		}
	}

	private HttpResponse signAnswer(KDPDocumentSignatureRequest request, KDPDocumentSignatureResponse result) throws Exception {
		// A null result means the wizard was closed, so this answers the cancel JSON.
		if (result == null) {
			return resultOrCancel(null);
		}
		DSSDocument document = result.getSignedDocument();
		String destination = request.getDocumentDestination();
		// The encodedResponse destination or the encodedResponse flag wins over every other
		// destination: the whole document is read into memory and returned as one Base64 text
		// body.
		if (KDPDocumentSignatureRequest.RESULT_IN_ENCODED_RESPONSE.equals(destination) || Boolean.TRUE.equals(request.getEncodedResponse())) {
			return new HttpResponse(Base64.getEncoder().encodeToString(IOUtils.toByteArray(document.openStream())), "text/plain", HttpStatus.OK);
		}
		// The response destination returns the document itself; write copies it from the
		// KDPHttpResponse's stream, so it isn't read here.
		if (KDPDocumentSignatureRequest.RESULT_IN_RESPONSE.equals(destination)) {
			// Falls back to application/octet-stream when the document has no MIME type.
			String mimeType = document.getMimeType() != null ? document.getMimeType().getMimeTypeString() : "application/octet-stream";
			KDPHttpResponse documentResponse = new KDPHttpResponse(document, mimeType, HttpStatus.OK);
			// Only a named document gets an attachment Content-Disposition header.
			if (document.getName() != null) {
				documentResponse.addCustomHeader("Content-Disposition", "attachment; filename=\"" + document.getName() + "\"");
			}
			return documentResponse;
		}
		// Other destinations, e.g. local and remote in the tests, get a JSON summary of the
		// destination and the upload response.
		Map<String, Object> done = new LinkedHashMap<>();
		done.put("destination", destination);
		done.put("uploadResponse", result.getUploadResponse());
		if (Boolean.TRUE.equals(request.getAttachResponse())) {
			// With attachResponse the signed bytes are added; Jackson writes a byte[] as a Base64
			// string, which the remote test reads back with binaryValue.
			done.put("document", IOUtils.toByteArray(document.openStream()));
		}
		return json(done, HttpStatus.OK);
	}

	/**
	 * A wizard closed by the user gives null, answered as {"canceled":true}.
	 */
	private HttpResponse resultOrCancel(Object result) throws JsonProcessingException {
		return json(result != null ? result : Collections.singletonMap("canceled", true), HttpStatus.OK);
	}

	private HttpResponse error(OperationStatus status, String message, KDPDocumentSignatureRequest signatureRequest) {
		// A redirect takes precedence over the JSON error whenever the sign request has an
		// errorRedirectURL, whatever the failure was.
		if (signatureRequest != null && signatureRequest.getErrorRedirectURL() != null) {
			return new HttpResponse(signatureRequest.getErrorRedirectURL(), null, HttpStatus.REDIRECT);
		}
		Map<String, Object> error = new LinkedHashMap<>();
		// A null status leaves code and label null in the JSON instead of throwing.
		error.put("code", status != null ? status.getCode() : null);
		error.put("label", status != null ? status.getLabel() : null);
		error.put("message", message);
		try {
			// Only a JSON parse failure answers 400; every other status answers ERROR.
			return json(error, status == KDPOperationStatus.REQUEST_JSON_PARSE_EXCEPTION ? HttpStatus.BAD_REQUEST : HttpStatus.ERROR);
		} catch (JsonProcessingException e) {
			// If even the error map can't be serialized, the bare message goes out as plain text.
			return new HttpResponse(message, "text/plain", HttpStatus.ERROR);
		}
	}

	private HttpResponse json(Object value, HttpStatus status) throws JsonProcessingException {
		return new HttpResponse(mapper.writeValueAsString(value), JSON, status);
	}

	private void write(HttpResponse answer, HttpServletResponse response) throws IOException {
		// For a redirect only the status and Location are set, and no body is written; the
		// answer's content field carries the URL.
		response.setStatus(answer.getStatus().getHttpCode());
		if (answer.getStatus() == HttpStatus.REDIRECT) {
			response.setHeader("Location", answer.getContent());
			return;
		}
		response.setContentType(answer.getContentType());
		// try-with-resources closes the servlet stream once the body is written.
		try (OutputStream out = response.getOutputStream()) {
			if (answer instanceof KDPHttpResponse) {
				KDPHttpResponse documentAnswer = (KDPHttpResponse) answer;
				// Custom headers are set before the first byte is copied, because headers can no
				// longer change once the body has started.
				documentAnswer.getCustomHeaders().forEach(response::setHeader);
				IOUtils.copy(documentAnswer.getSignedDocument().openStream(), out);
			} else {
				// Every other answer is encoded as UTF-8, matching the charset declared in the
				// JSON and HTML content types.
				out.write(answer.getContent().getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	@Override
	public void stopServer() throws Exception {
		// Does nothing if startServer never ran.
		if (server != null) {
			server.stop();
		}
	}

	@Override
	public void join() throws Exception {
		// Blocks the calling thread until the server stops.
		server.join();
	}
}
