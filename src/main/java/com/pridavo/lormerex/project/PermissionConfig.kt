/*
 * Gson-mapped permission lists for a project. Unless set, the startup request list holds only the
 * external-storage write permission.
 */
package com.pridavo.lormerex.project

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class PermissionConfig(
    @SerializedName("manifestPermissions")
    var manifestPermissions: ArrayList<String>? = null,
    @SerializedName("requestListOnStartup")
    var requestListOnStartup: ArrayList<String>? = arrayListOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
)
