/*
 * Wraps an AndroidX Preferences DataStore as a string key-value store for the PlutoJS runtime and
 * can encrypt what it stores. Each public operation has two forms: a promise form that runs the
 * suspend helper inside a V8Promise tied to the runtime, and a Sync form that blocks the calling
 * thread with runBlocking. Every helper passes caller keys through encryptKey and values through
 * encrypt or decrypt. Stored data therefore reads back correctly only with the same name and key.
 * commit applies a batch of Operation records inside one edit.
 */
package org.lormerex.autojspro.v8.api.datastore

import android.util.Base64
import androidx.annotation.Keep
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import crypto.md5
import crypto.toBytes
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import org.lormerex.autojspro.v8.PlutoJS
import org.lormerex.autojspro.v8.util.V8Promise
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

@Keep
class Datastore(private val datastore: DataStore<Preferences>, name: String, key: ByteArray?) {
    /**
     * Read once at construction, so a PlutoJS instance must be current when this object is
     * created. Every promise method runs on this runtime.
     */
    private val runtime = PlutoJS.requireCurrent().runtime

    /**
     * opType takes one of the companion codes. key is required for set and remove, and value for
     * set; a missing one throws through the !! in commitAsync. An unknown opType is skipped.
     */
    class Operation(
        val opType: Int,
        val key: String?,
        val value: String?
    )

    /**
     * A null key turns encryption off: values pass through unchanged and keys are stored as given.
     * The IV comes from name, so the same name, key and value always produce the same ciphertext.
     */
    private val encryptionParams = key?.let {
        Pair(
            SecretKeySpec(it, "AES"),
            IvParameterSpec(name.toBytes())
        )
    }

    internal fun decrypt(ciphertext: String) =
        when (encryptionParams) {
            null -> ciphertext
            else -> {
                val (key, iv) = encryptionParams
                val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
                cipher.init(Cipher.DECRYPT_MODE, key, iv)
                // Expects the NO_WRAP Base64 text that encrypt produces. Data written under
                // another key or name fails in doFinal or decodes to different text.
                String(cipher.doFinal(Base64.decode(ciphertext, Base64.NO_WRAP)), Charsets.UTF_8)
            }
        }

    internal fun encrypt(plaintext: String) =
        when (encryptionParams) {
            null -> plaintext
            else -> {
                val (key, iv) = encryptionParams
                val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
                cipher.init(Cipher.ENCRYPT_MODE, key, iv)
                Base64.encodeToString(
                    cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8)),
                    Base64.NO_WRAP
                )
            }
        }

    /**
     * Exists only when a key is given, so encryptKey hashes keys exactly when values are
     * encrypted.
     */
    private val keySalt = key?.let { md5(md5(name) + "WoroMonCBj8U2t13fMGOO25Ueky7obO0") }

    // With encryption enabled, keys are stored as salted MD5 hashes.
    private fun encryptKey(key: String) =
        keySalt.let {
            when (it) {
                null -> key
                else -> md5(it + key)
            }
        }

    internal fun toPreferencesKey(key: String) = stringPreferencesKey(encryptKey(key))

    private suspend fun clearAsync() {
        datastore.edit { it.clear() }
    }

    private suspend fun commitAsync(opList: Array<Operation>) {
        datastore.edit { preferences ->
            opList.forEach { op ->
                when (op.opType) {
                    // Steps run in array order within one edit. A CLEAR after SETs wipes them,
                    // while SETs placed after a CLEAR remain.
                    OP_CLEAR -> preferences.clear()
                    OP_REMOVE -> preferences.remove(stringPreferencesKey(encryptKey(op.key!!)))
                    OP_SET -> preferences[stringPreferencesKey(encryptKey(op.key!!))] = encrypt(op.value!!)
                }
            }
        }
    }

    private suspend fun containsAsync(key: String) =
        datastore.data.map {
            val preferencesKey = stringPreferencesKey(encryptKey(key))
            it.contains(preferencesKey)
        }.first()

    private suspend fun getAsync(key: String) =
        datastore.data.map {
            it[stringPreferencesKey(encryptKey(key))]
                ?.let { ciphertext -> decrypt(ciphertext) }
        }.first()

    private suspend fun removeAsync(key: String): String? {
        var oldVal: String? = null
        // The read and the removal share one edit, so the returned value is the one actually
        // removed. It is null when the key was absent.
        datastore.edit {
            val preferencesKey = stringPreferencesKey(encryptKey(key))
            oldVal = it[preferencesKey]?.let { ciphertext -> decrypt(ciphertext) }
            it.remove(preferencesKey)
        }
        return oldVal
    }

    private suspend fun setAsync(key: String, value: String) {
        datastore.edit {
            it[stringPreferencesKey(encryptKey(key))] = encrypt(value)
        }
    }

    fun clear() = V8Promise(runtime) {
        clearAsync()
    }

    fun clearSync() = runBlocking {
        clearAsync()
    }

    fun commit(opList: Array<Operation>) = V8Promise(runtime) {
        commitAsync(opList)
    }

    fun commitSync(opList: Array<Operation>) = runBlocking {
        commitAsync(opList)
    }

    fun contains(key: String) = V8Promise(runtime) {
        containsAsync(key)
    }

    fun containsSync(key: String) = runBlocking {
        containsAsync(key)
    }

    fun get(key: String) =
        V8Promise(runtime) {
            getAsync(key)
        }

    fun getSync(key: String) = runBlocking {
        getAsync(key)
    }

    fun remove(key: String) = V8Promise(runtime) {
        removeAsync(key)
    }

    fun removeSync(key: String) = runBlocking {
        removeAsync(key)
    }

    fun set(key: String, value: String) = V8Promise(runtime) {
        setAsync(key, value)
    }

    fun setSync(key: String, value: String) = runBlocking {
        setAsync(key, value)
    }
    /**
     * These codes must match the opType values that callers put in Operation.
     */
    internal companion object {
        const val OP_CLEAR = 2
        const val OP_REMOVE = 1
        const val OP_SET = 0
    }
}
