package com.client.cache

/** Listener the caller hands to [SimpleCacheDownloader]: gets each step as a percent (0-100) and a message. */
interface Progress {
    fun update(percent: Int, message: String)
}
