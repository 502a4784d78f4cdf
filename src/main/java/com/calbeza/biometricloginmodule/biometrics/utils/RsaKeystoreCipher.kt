/*
 * Encrypts and decrypts short strings with an RSA key pair held in the Android keystore under one
 * fixed alias, returning Base64 text or null. encrypt creates the key pair on first use through
 * buildKeySpec and then hands off to rsaEncrypt, which uses the public key. decrypt needs that
 * pair to already exist and uses the private key. Both entry points first require a secure lock
 * screen via hasSecureKeyguard. Every failure is reported through ErrorReporter and turned into
 * null rather than thrown.
 */
package com.calbeza.biometricloginmodule.biometrics.utils

import android.annotation.TargetApi
import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.sportsbook.App
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.interfaces.RSAPublicKey
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream

internal object RsaKeystoreCipher {

    private const val KEY_ALIAS = "bet365.Fingerprint.ID"
    private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
    private const val CHARSET_NAME = "UTF-8"
    /**
     * This must use the same PKCS1 padding that buildKeySpec allows, or the keystore rejects
     * cipher initialization.
     */
    private const val TRANSFORMATION = "RSA/ECB/PKCS1Padding"

    @TargetApi(Build.VERSION_CODES.M)
    fun encrypt(stringToEncrypt: String): String? {
        return try {
            if (!hasSecureKeyguard())
                return null

            // The Android keystore has to be loaded, with a null parameter, before its aliases can
            // be queried.
            val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }

            if (keyStore.containsAlias(KEY_ALIAS)) {
                rsaEncrypt(stringToEncrypt, keyStore)
            } else {
                // Generating the pair stores it under the alias, so later calls take the first
                // branch. This happens even when the input is empty and rsaEncrypt then returns
                // null.
                val keySpec = buildKeySpec() ?: return null

                val keyGen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE_PROVIDER)
                keyGen.initialize(keySpec)
                keyGen.generateKeyPair()

                rsaEncrypt(stringToEncrypt, keyStore)
            }
        } catch (exception: Exception) {
            ErrorReporter.trace("encryption failed with exception: ${exception.message}")
            null
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    fun decrypt(stringToDecrypt: String?): String? {
        return try {
            if (stringToDecrypt.isNullOrEmpty()) {
                ErrorReporter.trace("string to decrypt is null or empty")
                return null
            }

            if (!hasSecureKeyguard())
                return null

            val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
            if (!keyStore.containsAlias(KEY_ALIAS)) {
                ErrorReporter.trace("keystore doesn't contain alias")
                return null
            }

            // The cast throws if the alias holds some other kind of entry, and the catch turns
            // that into null.
            val privateKeyEntry = keyStore.getEntry(KEY_ALIAS, null) as KeyStore.PrivateKeyEntry
            val cipher: Cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, privateKeyEntry.privateKey)

            // Input must be the Base64 output of encrypt; malformed Base64 throws and ends in
            // null.
            val decodedBytes = Base64.decode(stringToDecrypt, Base64.DEFAULT)
            val input = CipherInputStream(ByteArrayInputStream(decodedBytes), cipher)
            // Reads one byte at a time until -1, then decodes the collected bytes as UTF-8,
            // matching the encoding used in rsaEncrypt.
            input.use {
                val bytes = ArrayList<Byte>(8)
                do {
                    val nextByte = input.read()
                    if (nextByte == -1) break
                    bytes.add(nextByte.toByte())
                } while (true)
                String(bytes.toByteArray(), Charset.forName(CHARSET_NAME))
            }
        } catch (exception: Exception) {
            ErrorReporter.trace("decrypt failed with exception: ${exception.message}")
            null
        }
    }

    /**
     * Returns false when there is no application context or the device has no secure lock screen,
     * which makes both encrypt and decrypt return null.
     */
    private fun hasSecureKeyguard(): Boolean {
        val context = App.applicationContext
        if (context == null) {
            ErrorReporter.trace("No context to get Keyguard Manager")
            return false
        } else {
            val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            if (!keyguardManager.isKeyguardSecure) {
                ErrorReporter.trace("Keyguard Manager is insecure")
                return false
            }
            return true
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun rsaEncrypt(secret: String, keyStore: KeyStore): String? {
        return try {
            if (secret.isEmpty())
                return null

            val privateKeyEntry = keyStore.getEntry(KEY_ALIAS, null) as KeyStore.PrivateKeyEntry
            val publicKey = privateKeyEntry.certificate.publicKey as RSAPublicKey

            // Encrypt the text
            val inputCipher: Cipher = Cipher.getInstance(TRANSFORMATION)
            inputCipher.init(Cipher.ENCRYPT_MODE, publicKey)

            val outputStream = ByteArrayOutputStream()
            val cipherOutputStream = CipherOutputStream(outputStream, inputCipher)
            // Closing the stream in use finishes the cipher, so outputStream holds the full
            // ciphertext only after this block. With PKCS1 padding, the encoded secret must fit in
            // a single RSA block.
            cipherOutputStream.use {
                it.write(secret.toByteArray(Charset.forName(CHARSET_NAME)))
            }
            Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT)
        } catch (exception: Exception) {
            ErrorReporter.trace("encryption failed with exception: ${exception.message}")
            null
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun buildKeySpec(): KeyGenParameterSpec? {
        return try {
            val keySpecBuilder = KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
            // The key only permits SHA-256 and PKCS1 paddings, so the keystore refuses any other
            // cipher setup against it.
            keySpecBuilder.run {
                setDigests(KeyProperties.DIGEST_SHA256)
                setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
            }
            keySpecBuilder.build()
        } catch (exception: Exception) {
            ErrorReporter.trace("rsa key gen failed with exception: ${exception.message}")
            null
        }
    }
}
