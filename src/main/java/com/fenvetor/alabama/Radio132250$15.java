/*
 * Passes a stream-info result for one AudioItem to its Radio132250 through access$3100. On error
 * code -3 or -1 it keeps the returned HTML in lastBadHtml.
 */
package com.fenvetor.alabama;

final class Radio132250$15 implements StreamInfoTask.ResultListener
{
	final Radio132250 owner;
	final AudioItem item;

	Radio132250$15(Radio132250 radio, AudioItem audioItem)
	{
		this.owner = radio;
		this.item = audioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo info)
	{
		Radio132250.access$3100(this.owner, this.item, info);
	}

	@Override
	public final void onError(String html, int code)
	{
		if ((code == -3) || (code == -1))
			this.owner.lastBadHtml = html;
	}
}
