package com.lanvenix.http.apache;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;

/**
 * Holds the credentials that every Apache request offers when a server asks for authentication.
 */
public final class ApacheCredentialManager {

	private static final ApacheCredentialManager instance = new ApacheCredentialManager();

	private final Map<AuthScope, Credentials> credentials = new LinkedHashMap<AuthScope, Credentials>();

	private ApacheCredentialManager() {
	}

	public static ApacheCredentialManager getInstance() {
		return instance;
	}

	/**
	 * Registers credentials for a scope, replacing any the scope had.
	 */
	public synchronized void setCredentials(AuthScope scope, Credentials credentials) {
		this.credentials.put(scope, credentials);
	}

	/**
	 * Puts every registered credential into the provider of a request.
	 */
	public synchronized void updateCredentials(CredentialsProvider provider) {
		for (Map.Entry<AuthScope, Credentials> entry : credentials.entrySet()) {
			provider.setCredentials(entry.getKey(), entry.getValue());
		}
	}
}
