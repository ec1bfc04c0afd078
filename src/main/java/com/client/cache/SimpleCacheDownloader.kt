/*
 * Keeps a local zipped cache in step with a server copy. downloadAndExtract reads a remote version
 * number and compares it with the one stored in cache_version.txt, then checks the local zip's
 * size and structure. It downloads and extracts again only when something differs or is broken.
 * Download reports progress 0–50 and extraction 50–100 through the same listener, so one update
 * walks a single bar from 0 to 100.
 */
package com.client.cache

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream

class SimpleCacheDownloader(
    private val path: String,
    private val zipUrl: String,
    private val versionUrl: String,
    private val progressListener: Progress

) {

        /**
         * Missing or non-numeric content parses to null in downloadAndExtract, which forces an
         * update.
         */
        private val localVersionFile = File(path, "cache_version.txt")


    fun downloadAndExtract() {
        val remoteVersion = fetchRemoteVersion()


        if (remoteVersion != null) {
            // Online mode
            val localVer = localVersionFile.takeIf { it.exists() }?.readText()?.trim()?.toIntOrNull()
            // The zip is stored under the last URL segment, e.g. ".../files/cache.zip" becomes
            // path/cache.zip.
            val cacheFile = File(path, zipUrl.substringAfterLast("/"))

            // Any one of three conditions triggers an update: no stored version, a different
            // version, or a local zip that fails isCacheValid.
            if (localVer == null || localVer != remoteVersion || !isCacheValid(cacheFile)) {
                remoteUpdate(cacheFile, remoteVersion)
            } else {
                progressListener.update(100, "Cache up-to-date")
            }

        } else {

            // Offline / Link-Down mode
            progressListener.update(0, "Checking cache integrity…")
            val cacheFile = File(path, zipUrl.substringAfterLast("/"))
            if (isCacheValid(cacheFile)) {
                progressListener.update(100, "Cache OK (offline mode)")
            } else {
                // -1 tells remoteUpdate the version is unknown, so it leaves cache_version.txt
                // untouched.
                remoteUpdate(cacheFile, -1)
            }

        }
    }

    private fun fetchRemoteVersion(): Int? = try {
        // Only the first line is read. Any exception or non-integer text gives null, which
        // downloadAndExtract treats as offline.
        URL(versionUrl).openStream().bufferedReader().use { it.readLine()?.trim()?.toIntOrNull() }
    } catch (_: Exception) {
        null
    }

    private fun remoteUpdate(targetFile: File, remoteVersion: Int) {
        progressListener.update(0, "Downloading cache…")
        downloadFile(zipUrl, targetFile)
        progressListener.update(50, "Extracting cache…")
        extractZip(targetFile, File(path))
        // The version is written only after extractZip returns, so an exception during download or
        // extraction leaves the old version in place.
        if (remoteVersion >= 0) {
            localVersionFile.writeText(remoteVersion.toString())
        }
        progressListener.update(100, "Cache ready")
    }

    private fun isCacheValid(file: File): Boolean {
        if (!file.exists()) return false
        return try {
            // contentLength is -1 when the server sends no length, and the check below needs a
            // positive value, so in that case only the zip structure is checked.
            val expectedSize = try {
                val conn = URL(zipUrl).openConnection() as HttpURLConnection
                conn.requestMethod = "HEAD"
                conn.connect()
                conn.contentLength.toLong().also { conn.disconnect() }
            } catch (_: Exception) {
                -1L // server unreachable: only the ZIP structure can be checked
            }

            // Quick integrity check: size match
            if (expectedSize > 0 && file.length() != expectedSize) {
                return false
            }

            // Verify ZIP structure readable
            ZipInputStream(file.inputStream()).use { zis ->
                while (zis.nextEntry != null) { /* just scan */ }
            }

            // Reaching here means every entry header could be read without an exception.
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun downloadFile(urlString: String, destination: File) {
        val connection = URL(urlString).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connect()

        destination.parentFile.mkdirs()
        val contentLen = connection.contentLength
        var total = 0L

        connection.inputStream.buffered().use { input ->
            destination.outputStream().use { output ->
                val buf = ByteArray(4096)
                var read: Int
                while (input.read(buf).also { read = it } != -1) {
                    output.write(buf, 0, read)
                    total += read
                    if (contentLen > 0) {
                        // The download fills only the first half of the bar, e.g. 2048 of 4096
                        // bytes gives 2048*50/4096 = 25.
                        val percent = (total * 50 / contentLen).toInt()
                        progressListener.update(percent, "Downloading cache…")
                    }
                }
            }
        }
    }

    private fun extractZip(zipFile: File, outputDir: File) {
        outputDir.mkdirs()
        // Entries are counted in a separate pass over the file so that a percentage can be
        // computed for each entry.
        val totalEntries = countZipEntries(zipFile)
        var count = 0

        ZipInputStream(zipFile.inputStream()).use { zis ->
            var entry = zis.nextEntry

            while (entry != null) {
                val filePath = File(outputDir, entry.name)
                // Skip entries whose path would land outside the output directory
                if (!filePath.canonicalPath.startsWith(outputDir.canonicalPath + File.separator)) {
                    zis.closeEntry()
                    entry = zis.nextEntry
                    continue
                }
                if (entry.isDirectory) {
                    filePath.mkdirs()
                } else {
                    filePath.parentFile.mkdirs()
                    filePath.outputStream().use { fos ->
                        val buf = ByteArray(4096)
                        var len: Int
                        // read returns -1 at the end of the current entry, which ends the copy
                        // loop for that entry.
                        while (zis.read(buf).also { len = it } > 0) {
                            fos.write(buf, 0, len)
                        }
                    }
                }
                zis.closeEntry()

                // For example, the 3rd of 12 entries gives 50 + 150/12 = 62 after integer
                // division.
                count++
                val percent = 50 + (count * 50 / totalEntries)
                progressListener.update(percent, "Extracting cache…")

                // if this entry is a nested zip like "sprites.zip", unzip it into the same dir
                if (!entry.isDirectory) {
                    // The nested call counts its own entries and reports its own 50–100 progress,
                    // so the bar can move back down while an inner archive is extracted.
                    if (filePath.name == "sprites.zip" || filePath.name == "sounds.zip") {
                        extractZip(filePath, outputDir)  // recursive extraction; will create files under outputDir
                    }
                }

                entry = zis.nextEntry
            }

        }
    }

    private fun countZipEntries(zipFile: File): Int {
        var count = 0
        ZipInputStream(zipFile.inputStream()).use { zis ->
            while (zis.nextEntry != null) count++
        }
        // An empty archive reports 1 so the percentage step never divides by zero.
        return if (count == 0) 1 else count
    }
}
