/*
 * A single-method listener, so callers can pass an anonymous class.
 */
package com.fenvetor.alabama;

/**
 * Receives the tags read by AssetInfoTask or UrlInfoTask; null when they could not be read.
 */
public interface InfoCallback
{
	void onInfoReady(UrlInfo info);
}
