/*
 * Turns a Base64 license string into connection settings. setLicense stores the string and runs
 * parseLicense, which decodes it, decrypts it with key material from DeviceInfo and parses the
 * result as XML. The root's v attribute gives version, and each child element with content goes to
 * parseElement, which fills apiKey, url, timeoutMillis, httpsCa, token or logEndpoint by tag name.
 * status becomes NONE only when version is positive and apiKey, url, httpsCa and token are
 * non-empty; otherwise errorDetails lists the gaps. setLicense turns any exception into
 * INVALID_LICENSE_FORMAT and blanks url, apiKey, token, httpsCa and version.
 */
package geolocation.client;

import android.util.Base64;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import app.location.report.ApiCrypter;
import app.location.report.DeviceInfo;
import app.location.report.GeoLogger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class LicenseParser {

	/**
	 * Used when the host element has no timeout attribute or it is not an integer.
	 */
	private static final int DEFAULT_TIMEOUT_MILLIS = 30000;
		
	/**
	 * Reset to INVALID_LICENSE_FORMAT at each parse, so only a complete license leaves NONE.
	 */
	public ErrorCode status = ErrorCode.INVALID_LICENSE_FORMAT;
	public String errorDetails = "";
	
	public String encodedLicense = "";
	public String apiKey;
	public String url;
	public String httpsCa;
	public String token;
	public String logEndpoint;
	public int timeoutMillis;
	public double version;

	
	public LicenseParser() {
		this.errorDetails = "";
		this.encodedLicense = "";
		this.version = 0;
		this.url = "";
		this.apiKey = "";
		this.token = "";
		this.httpsCa = "";
		this.logEndpoint = "";
		this.timeoutMillis = DEFAULT_TIMEOUT_MILLIS;
	}

	public final void parseLicense() throws Exception {
		errorDetails = "";
		status = ErrorCode.INVALID_LICENSE_FORMAT;
		// A malformed Base64 string throws IllegalArgumentException, which setLicense catches.
		byte[] encodedBytes = Base64.decode(encodedLicense, Base64.NO_WRAP);

        String key_s = DeviceInfo.getLicenseKey();
        String key_e = DeviceInfo.getLicenseSecret();

		ApiCrypter apiCrypter = new ApiCrypter(key_s, key_e);

		// Decrypted bytes become a String and back using the platform default charset.
		String xmlString = new String(apiCrypter.decryptBytes(encodedBytes));

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		ByteArrayInputStream stream = new ByteArrayInputStream(xmlString.getBytes());
		try {
			Document doc = db.parse(stream);

			Element root = doc.getDocumentElement();
			// A missing v gives an empty string, which fails parsing and leaves version 0, so the
			// license is rejected below.
			String strVersion =root.getAttribute("v");
			try {
			    version = Double.parseDouble(strVersion);
			} catch (NumberFormatException e) {
			    version = 0d;
				GeoLogger.logThrowable(e,
						"The license string doesn't have a version number. Value: {0}",
						GeoLogger.markEmpty(strVersion));
			}

			NodeList children = root.getChildNodes();

			// Required fields are cleared before the loop so an earlier license cannot satisfy the
			// check; logEndpoint and timeoutMillis are not cleared.
			apiKey = "";
			url = "";
			httpsCa="";
			token="";
			for (int i = 0; i < children.getLength(); i++) {
				Node node = children.item(i);
				if (node instanceof Element) {
					Element subElement = (Element) node;
					// Elements without children are skipped, so an empty token element counts as
					// absent.
					if (subElement.hasChildNodes()) {
						parseElement(subElement);

					}
				}
			}
			// version must be strictly positive; v="0" or a negative value fails like a missing
			// one.
			if (apiKey.length() == 0 || url.length() == 0 || httpsCa.length() == 0 || token.length() == 0 || 0d >= version ) {
				
				// errorDetails was emptied at the start, so each failed parse reports only its own
				// gaps.
				this.errorDetails += "The structure of the license file is wrong. Details:";
				if(apiKey.length() == 0) {
					this.errorDetails += " the API key is absent;";
				}
				
				if(url.length() == 0) {
					this.errorDetails += " the url is absent;";
				} 
				
				if(httpsCa.length() == 0) {
					this.errorDetails += " the validation pattern is absent";
				}
				if(token.length() == 0) {
					this.errorDetails += " the token is absent;";
				}
	
				if(0d >= version) {
					this.errorDetails += " The structure of the license file is wrong. Details: the version of the license is not present.";
				}
				
			} else {
				this.status = ErrorCode.NONE;
				
			}
			
		} finally{
			stream.close();
		}

	}
	
	public final void setLicense(String base64String) {
		this.encodedLicense = base64String;
		
		try {
			this.parseLicense();
		} catch(Exception e) {
			this.status = ErrorCode.INVALID_LICENSE_FORMAT;
			this.errorDetails = "Invalid license. Details: error while extracting license data";
			this.url = "";
			this.apiKey = "";
			this.token = "";
			this.httpsCa = "";
			this.version = 0d;
			GeoLogger.logThrowable(e, "The license service has an error while setting a string data. Details: {0}", e.getMessage());
		}
	}

	
	public final void parseElement(Element element) {
		if ("akey".equalsIgnoreCase(element.getNodeName())) {
			// Only the first child's value is read, so the first text node wins; a first child
			// that is an element gives null.
			apiKey = element.getFirstChild().getNodeValue();
		} else if ("host".equalsIgnoreCase(element.getNodeName())) {
			String timeout = element.getAttribute("timeout");
			
			// timeout is in seconds, e.g. timeout="10" gives 10000 ms; each host element resets it
			// first.
			this.timeoutMillis = DEFAULT_TIMEOUT_MILLIS;
			if(!"".equals(timeout)) {
				try {
					this.timeoutMillis = Integer.parseInt(timeout) * 1000;
				} catch(Exception e) {
					GeoLogger.logThrowable(e, "Couldn't parse timeout attribute. Details: {0}", e.getMessage());
					this.timeoutMillis = DEFAULT_TIMEOUT_MILLIS;
				}
			}
			
			url = element.getFirstChild().getNodeValue();
			
		} else if("https_ca".equalsIgnoreCase(element.getNodeName())) {
			httpsCa = element.getFirstChild().getNodeValue();
			
		} else if ("token".equalsIgnoreCase(element.getNodeName())) {
			token = element.getFirstChild().getNodeValue();
			
		} else if ("log_endpoint".equalsIgnoreCase(element.getNodeName())) {
			logEndpoint = element.getFirstChild().getNodeValue();
		}
	}
	
	public final String getApiKey() {
		return apiKey;
	}

	
	public final String getToken() {
		return token;
	}
	
	public final double getVersion() {
		return version;
	}
}
