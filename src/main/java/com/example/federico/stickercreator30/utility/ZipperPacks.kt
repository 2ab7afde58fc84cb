package com.example.federico.stickercreator30.utility

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/** Packs a folder into a zip (under its own name) and back. */
class ZipperPacks {

    /** Writes zipPath (replacing it) with the folder sourcePath as its one root entry. */
    fun zipFileAtPath(sourcePath: String, zipPath: String) {
        val source = File(sourcePath)
        ZipOutputStream(FileOutputStream(zipPath)).use { zip ->
            source.walkTopDown().forEach {
                val name = source.name + "/" + it.relativeTo(source).invariantSeparatorsPath
                if (it.isDirectory) {
                    zip.putNextEntry(ZipEntry(name.trimEnd('/') + "/"))
                } else {
                    zip.putNextEntry(ZipEntry(name))
                    it.inputStream().use { input -> input.copyTo(zip) }
                }
                zip.closeEntry()
            }
        }
    }

    /**
     * Extracts the zip into targetDir and returns the path of its top folder. An entry that would
     * land outside targetDir is skipped.
     */
    @Throws(IOException::class)
    fun unzip(zipFile: File, targetDir: File): String {
        val target = targetDir.canonicalFile
        var top: String? = null
        ZipInputStream(zipFile.inputStream()).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                val out = File(target, entry.name).canonicalFile
                if (!out.path.startsWith(target.path + File.separator)) {
                    Log.d("zip", "entry outside the target folder refused: ${entry.name}")
                } else {
                    if (top == null) top = File(target, out.relativeTo(target).path.substringBefore(File.separator)).path
                    if (entry.isDirectory) out.mkdirs()
                    else {
                        out.parentFile?.mkdirs()
                        FileOutputStream(out).use { zip.copyTo(it) }
                    }
                }
                entry = zip.nextEntry
            }
        }
        return top ?: throw IOException("empty zip: $zipFile")
    }
}
