package com.jalnobex.boda;

/**
 * Helper kept by the player screen with its cache service connection; it holds no state of its
 * own and is dropped when the connection goes.
 */
public final class CacheHelper {
}
