package com.caldarel.library;

/**
 * Live view or search (playback) of the connected site.
 */
public enum PLAYMODE {
	LIVEMODE,
	SEARCHMODE
}
