package com.midavel.android.jscore;

/**
 * Native side of a JS proxy object.
 */
public interface IJsProxyListener {
}
