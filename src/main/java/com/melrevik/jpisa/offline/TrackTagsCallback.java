/*
 * Single-method callback through which tag readers such as StreamInfoTask deliver tags.
 */
package com.melrevik.jpisa.offline;

/**
 * Receives a file's tags on the main thread, once they have been read.
 */
interface TrackTagsCallback {
	void onTagsRead(TrackTags tags);
}
