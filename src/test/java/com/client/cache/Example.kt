package com.client.cache

/** Example caller: args are the cache folder, the zip URL and the version URL. */
fun main(args: Array<String>) {
    val (folder, zipUrl, versionUrl) = args
    val progress = object : Progress {
        override fun update(percent: Int, message: String) = println("$percent% $message")
    }
    SimpleCacheDownloader(folder, zipUrl, versionUrl, progress).downloadAndExtract()
}
