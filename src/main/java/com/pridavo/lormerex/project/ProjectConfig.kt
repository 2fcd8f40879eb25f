package com.pridavo.lormerex.project

import com.google.gson.Gson

/** A project's configuration; JSON of its parts goes through [GSON]. */
class ProjectConfig {
    @JvmField
    var buildInfo: BuildInfo? = null

    companion object {
        internal val GSON = Gson()
    }
}

/** How the project was built. */
class BuildInfo(val isRelease: Boolean)
