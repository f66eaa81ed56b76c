/*
 * Downloader result listener that passes a ShoutcastInfo result, together with the captured audio
 * item, to Radio132245.access$3100.
 */
package com.fenvetor.alabama;

final class Radio132245$15 implements com.fenvetor.alabama.Downloader.ResultListener {
	
	final Radio132245 this$0;
	final AudioItem audioItem;
	
	Radio132245$15(final Radio132245 this$0, final AudioItem audioItem) {
		this.this$0 = this$0;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo httpInfo) {
		Radio132245.access$3100(this.this$0, this.audioItem, httpInfo);
	}
	@Override
	public final void onError (String url, int errorCode)
	{
		// Only codes -3 and -1 store the URL in lastFailedUrl; any other error code is ignored.
		if (errorCode == -3 || errorCode == -1)
		{
			this$0.lastFailedUrl = url;
		}
		
	}
}
