package com.midavel.android.controllers;

import org.apache.cordova.CordovaWebView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Pending getVar requests by var id: where the answer of the asked page goes. */
public class PassVarController {

	/**
	 * The web view to answer in, and the name of the callback to call there.
	 */
	public static class VarMap {
		public final CordovaWebView webView;
		public final String callback;

		public VarMap(CordovaWebView webView, String callback) {
			this.webView = webView;
			this.callback = callback;
		}
	}

	/**
	 * Callers get this live map itself, not a copy. Entries may be added and removed from
	 * different threads without locking.
	 */
	private final Map<String, VarMap> passVarMap = new ConcurrentHashMap<>();

	public Map<String, VarMap> getPassVarMap() {
		return passVarMap;
	}
}
