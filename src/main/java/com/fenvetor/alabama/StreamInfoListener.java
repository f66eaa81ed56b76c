package com.fenvetor.alabama;

final class StreamInfoListener implements Downloader.ResultListener {

	final Radio132242 radio;
	final AudioItem item;
	
	StreamInfoListener(Radio132242 radioActivity, AudioItem audioItem) {
		radio = radioActivity;
		item = audioItem;
	}
	
	@Override
	public final void onResult(ShoutcastInfo info) {
		radio.onStreamInfo(item, info);
	}

	@Override
	public final void onError(String url, int error) {
    	// Only errors -3 and -1 record the failing URL on the activity. Every other code is
    	// ignored.
    	switch (error){
    	case -3:
    	case -1:
    		radio.errorStreamUrl = url;
    		break;
    	default:
    		break;
    	}
	}
}
