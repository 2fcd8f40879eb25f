/*
 * Copies a named project template from the app's bundled assets into a destination directory,
 * walking subdirectories recursively and never overwriting anything already there. `write` creates
 * the destination and starts the copy at the template's asset folder.
 */
package com.pridavo.lormerex.project

import android.content.res.AssetManager
import com.pridavo.pio.PFiles
import java.io.File
import java.io.FileOutputStream

class AssetProjectTemplate(name: String) {
    private val dir = PFiles.join(ASSET_DIR, name)
    private fun copyDirNotOverwrite(
        assets: AssetManager,
        assetsPath: String,
        dstDir: File,
        listing: Array<out String>? = null
    ) {
        val list = listing ?: assets.list(assetsPath)
        list?.forEach {
            val dst = File(dstDir, it)
            // An existing entry is skipped whole. A directory already present is not entered, so
            // any files missing inside it are not filled in.
            if (!dst.exists()) {
                val assetPath = PFiles.join(assetsPath, it)
                val childListing = assets.list(assetPath)
                // A null or empty listing marks a file, which is streamed out. A non-empty listing
                // marks a directory, and that listing is passed down so it is not fetched twice.
                if (childListing.isNullOrEmpty()) {
                    if (dst.parentFile != null) {
                        dst.parentFile!!.mkdirs()
                    }
                    assets.open(assetPath).use { input ->
                        FileOutputStream(dst).use { output ->
                            input.copyTo(output)
                        }
                    }
                } else {
                    copyDirNotOverwrite(assets, assetPath, dst, childListing)
                }
            }
        }
    }

    fun write(assets: AssetManager, dest: File) {
        dest.mkdirs()
        copyDirNotOverwrite(assets, dir, dest)
    }

    companion object {
        private const val ASSET_DIR = "flutter_assets/assets/project_templates"
    }
}
