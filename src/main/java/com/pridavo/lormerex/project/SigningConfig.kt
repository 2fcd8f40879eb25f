package com.pridavo.lormerex.project

/** A keystore entry to sign with; [id] is its saved row. */
class SigningConfig(
    val keystore: String?,
    val alias: String?,
    val uuid: String?,
    val password: String?,
    val aliasPassword: String?,
    val hasSavedPassword: Boolean
) {
    var id: Long = 0
}
