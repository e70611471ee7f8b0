package com.midavel.android.plugin;

/** Outcome of an authorization request. */
public enum RequestState {
	/**
	 * Renaming a constant changes its name() and what valueOf accepts.
	 */
	None,
	Success,
	StatusFail,
	NotPortal,
	NoConnection,
	NotAuthData,
	NotExecutedRequest,
	UntrustedCertificate,
	UriFormatNotSupported
}
