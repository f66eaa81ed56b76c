package com.fenvetor.alabama;

/**
 * What a track info task read about a track: a stream's status (ShoutcastInfo) or a file's tags
 * (SimpleMetaData).
 */
public abstract class MetaData
{
	/**
	 * Whether the read found something to show.
	 */
	public abstract boolean ok();
}
