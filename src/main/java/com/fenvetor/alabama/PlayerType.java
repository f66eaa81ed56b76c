/*
 * A plain two-value enum with no fields or methods.
 */
package com.fenvetor.alabama;

/**
 * How files are played: streamed as they download, or downloaded to the cache first.
 */
public enum PlayerType
{
	STREAM, DOWNLOAD
}
