package com.jalnobex.boda;

/**
 * How a web track is played: streamed as it plays, or downloaded to the cache first.
 */
public enum PlayerType {
	STREAM,
	DOWNLOAD
}
