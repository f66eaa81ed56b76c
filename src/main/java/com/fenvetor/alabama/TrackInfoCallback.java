package com.fenvetor.alabama;

/**
 * Receives the tags read by AssetInfoTask or UrlInfoTask; null when they could not be read.
 * Radio132272's helper class of this name is nested in Radio132272.
 */
interface TrackInfoCallback
{
	void onTrackInfo(TrackInfo info);
}
