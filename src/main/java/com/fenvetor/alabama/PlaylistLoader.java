package com.fenvetor.alabama;

/**
 * Marks the service that the screens keep a handle to while its cache is bound
 * (AudioCacheService). It asks for no members. Not to be mixed up with Playlist.PlaylistLoader.
 */
public interface PlaylistLoader
{
}
