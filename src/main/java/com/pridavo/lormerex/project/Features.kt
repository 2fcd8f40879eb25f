/*
 * Gson-mapped project feature settings, kept from shrinking by `@Keep`. Each field is typed `Any?`
 * so any JSON value deserializes, and the companion holds the string values defined for the OCR
 * and `nodejs` settings.
 */
package com.pridavo.lormerex.project

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Features(
    @SerializedName("builtInOCR")
    var builtInOCR: Any? = null,
    @SerializedName("activityIntentTasks")
    var activityIntentTasks: Any? = null,
    @SerializedName("nodejs")
    var nodejs: Any? = null
) {
    companion object {
        const val OCR_DISABLED = "disabled"
        const val OCR_WITHOUT_MODELS = "without-models"
        const val OCR_WITH_DEFAULT_MODELS = "with-default-models"
        const val OCR_WITH_SLIM_MODELS = "with-slim-models"
        const val OCR_WITH_MODELS = "with-models"

        const val NODEJS_DISABLED = "disabled"
        const val NODEJS_ENABLED = "enabled"
        const val NODEJS_AUTO = "auto"
    }
}
