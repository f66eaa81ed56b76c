/*
 * Forwards a Downloader's ShoutcastInfo result, together with the AudioItem captured at
 * construction, to a static method on Radio132246. Errors with any other code are ignored.
 */
package com.fenvetor.alabama;

final class Radio132246$15 implements Downloader.ResultListener {
    final Radio132246 owner;
	private final AudioItem item;
	Radio132246$15(Radio132246 radio, AudioItem item) {
		owner = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo bbsm) {
		Radio132246.access$3100(
				owner, item, bbsm);
	}

	@Override
	public final void onError(String playlistId, int errorCD) {
		// Only error codes -3 and -1 keep the playlist id.
		if ((errorCD == -3) || 
				(errorCD == -1)) {
			owner.pendingPlaylistId = playlistId;
		}
	}
}
