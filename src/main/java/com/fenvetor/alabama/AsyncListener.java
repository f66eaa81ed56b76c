/*
 * Only the interface is declared here; implementers get onStart first and onGotMetaData at the
 * end, where the metadata may be null.
 */
package com.fenvetor.alabama;

/**
 * Hears a track info task (StreamInfoTask, AssetInfoTask, UrlInfoTask) start and finish. It gets
 * the track as the task saw it (its stream, or a file whose tags are in the metadata) and the
 * metadata read: the stream's ShoutcastInfo, or the tags as SimpleMetaData (null when the task
 * read nothing).
 */
interface AsyncListener
{
	void onStart();

	void onGotMetaData(AudioItem item, MetaData metaData);
}
