/*
 * Tests the cache downloader against an in-process HTTP server on a loopback port that serves an
 * in-memory map of paths to bytes. Each test fills the map through serve, runs the downloader into
 * a cache folder inside the JUnit temp folder, and then checks the last progress message, the
 * unpacked files and how many times the zip was fetched. The server handler and the tests share
 * the files map and the downloads counter, so serve must come before run. The server starts when
 * the test instance is built and is stopped after each test.
 */
package com.client.cache

import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class SimpleCacheDownloaderTest {
    @TempDir lateinit var dir: File
    private val files = mutableMapOf<String, ByteArray>()
    private var downloads = 0
    /**
     * Port 0 lets the system pick a free port, which run reads back through server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = files[ex.requestURI.path]
            // A length of -1 sends no body; a HEAD request gets only the Content-Length header, so
            // sizes can be compared without a fetch.
            if (body == null) ex.sendResponseHeaders(404, -1)
            else if (ex.requestMethod == "HEAD") {
                ex.responseHeaders.set("Content-Length", body.size.toString())
                ex.sendResponseHeaders(200, -1)
            } else {
                // Only GET requests for the zip are counted, so HEAD size checks leave downloads
                // unchanged.
                if (ex.requestURI.path == "/cache.zip") downloads++
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.write(body)
            }
            ex.close()
        }
        start()
    }

    @AfterEach fun stop() = server.stop(0)

    private fun zip(vararg entries: Pair<String, ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z -> entries.forEach { (name, data) -> z.putNextEntry(ZipEntry(name)); z.write(data) } }
        return out.toByteArray()
    }

    private fun serve(version: Int?, vararg entries: Pair<String, ByteArray>) {
        // Passing null removes the version file, so its URL answers 404.
        if (version == null) files.remove("/version.txt") else files["/version.txt"] = "$version\n".toByteArray()
        files["/cache.zip"] = zip(*entries)
    }

    /** Runs the downloader and returns the last progress message. */
    private fun run(): String {
        val url = "http://127.0.0.1:${server.address.port}"
        var last = ""
        val progress = object : Progress {
            override fun update(percent: Int, message: String) { last = "$percent $message" }
        }
        // An empty name yields the cache folder itself, which does not exist before the first run.
        SimpleCacheDownloader(file("").path, "$url/cache.zip", "$url/version.txt", progress).downloadAndExtract()
        return last
    }

    /** A file in the cache folder, which sits one level inside the temp folder. */
    private fun file(name: String) = File(dir, "cache/$name")

    private fun read(name: String) = file(name).readText()

    @Test fun firstRunUnpacksZipAndNestedZips() {
        serve(3, "a.txt" to "A".toByteArray(), "sprites.zip" to zip("s/1.png" to "S".toByteArray()),
            "sounds.zip" to zip("2.wav" to "W".toByteArray()))
        assertEquals("100 Cache ready", run())
        assertEquals(listOf("A", "S", "W", "3"), listOf("a.txt", "s/1.png", "2.wav", "cache_version.txt").map(::read))
    }

    @Test fun sameVersionAndIntactZipIsNotDownloaded() {
        serve(1, "a.txt" to "A".toByteArray())
        run()
        assertEquals("100 Cache up-to-date", run())
        assertEquals(1, downloads)
    }

    @Test fun newVersionIsDownloadedAndRecorded() {
        serve(1, "a.txt" to "old".toByteArray())
        run()
        serve(2, "a.txt" to "new".toByteArray())
        assertEquals("100 Cache ready", run())
        assertEquals(listOf("new", "2"), listOf("a.txt", "cache_version.txt").map(::read))
    }

    @Test fun zipOfOtherSizeIsDownloadedAgain() {
        serve(1, "a.txt" to "A".toByteArray())
        run()
        // One extra byte makes the local zip one byte longer than the served Content-Length, so a
        // second fetch is expected.
        file("cache.zip").appendBytes(byteArrayOf(0))
        assertEquals("100 Cache ready", run())
        assertEquals(2, downloads)
    }

    @Test fun unreadableVersionFallsBackToOfflineCheck() {
        serve(null, "a.txt" to "A".toByteArray())
        assertEquals("100 Cache ready", run())
        assertEquals("A", read("a.txt"))
        assertFalse(file("cache_version.txt").exists())
        assertEquals("100 Cache OK (offline mode)", run())
        assertEquals(1, downloads)
        // With the server stopped, the third run is still expected to report the offline check.
        server.stop(0)
        assertEquals("100 Cache OK (offline mode)", run())
    }

    @Test fun entryOutsideFolderIsNotWritten() {
        // The entry "../x" would resolve to dir/x, one level above the cache folder.
        serve(1, "../x" to "X".toByteArray(), "a.txt" to "A".toByteArray())
        run()
        assertFalse(File(dir, "x").exists())
        assertEquals("A", read("a.txt"))
    }
}
