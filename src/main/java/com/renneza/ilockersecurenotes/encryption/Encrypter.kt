package com.renneza.ilockersecurenotes.encryption

import com.renneza.ilockersecurenotes.utils.FileUtils
import com.renneza.ilockersecurenotes.utils.StringUtils
import java.io.InputStream
import java.io.OutputStream
import java.security.GeneralSecurityException
import java.security.Key
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES encrypter
 *
 * @param secretKey
 */
class Encrypter(private val secretKey: String) {

    companion object {
        private const val IV_LENGTH = 16
        /**
         * SecureRandom for initialization vectors
         */
        private val _secureRandom = SecureRandom()
    }


    /**
     * Encrypts a plaintext string using AES with the supplied parameters.
     *
     * @param data What to encrypt
     * @return encryptedText
     */
    fun encrypt(data: String): String {
        val unsecuredBytes = StringUtils.toBytes(data)

        // Generate key
        val secret = generateKey()

        // Generates an IV (initialization vector) for encryption randomly
        val ivBytes = ByteArray(IV_LENGTH)
        _secureRandom.nextBytes(ivBytes)

        // Encrypt value
        val encryptedValue: ByteArray
        try {
            val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
            cipher.init(Cipher.ENCRYPT_MODE, secret, IvParameterSpec(ivBytes))
            encryptedValue = cipher.doFinal(unsecuredBytes)

        } catch (e: GeneralSecurityException) {
            throw CryptoException(e)
        }

        // pack ciphertext to contain the IV followed by the encrypted value
        val valueAndIv = ByteArray(ivBytes.size + encryptedValue.size)
        System.arraycopy(ivBytes, 0, valueAndIv, 0, ivBytes.size)
        System.arraycopy(encryptedValue, 0, valueAndIv, ivBytes.size, encryptedValue.size)

        // Base64 the ciphertext
        return StringUtils.toBase64(valueAndIv)
    }

    /**
     * Decrypts a ciphertext string using the AES encryption with the supplied parameters.
     *
     * @param data What to decrypt
     * @return decrypted plaintext
     * @throws CryptoException if the data can't be decoded or is too short.
     */
    fun decrypt(data: String): String {
        // Base64 decode the data
        val cipherBytes: ByteArray?
        try {
            cipherBytes = StringUtils.fromBase64(data)

        } catch (e: IllegalArgumentException) {
            throw CryptoException("base64 failed to decode.", e)
        }

        if (cipherBytes == null || cipherBytes.size < IV_LENGTH) {
            throw CryptoException("Value to decrypt is too short.")
        }

        // Generate key
        val secret = generateKey()

        // extract IV
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        cipher.init(Cipher.DECRYPT_MODE, secret, IvParameterSpec(cipherBytes, 0, IV_LENGTH))
        val decoded = cipher.doFinal(cipherBytes, IV_LENGTH, cipherBytes.size - IV_LENGTH)

        return StringUtils.toString(decoded)
    }

    // Writes the IV first, then the encrypted content of the input stream
    fun encryptStream(inputStream: InputStream, outputStream: OutputStream) {
        val key: Key = generateKey()

        val ivBytes = ByteArray(IV_LENGTH)
        _secureRandom.nextBytes(ivBytes)

        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(ivBytes))

        outputStream.write(ivBytes)

        val cis = CipherInputStream(inputStream, cipher)

        FileUtils.copy(cis, outputStream)
    }

    fun decryptStream(inputStream: InputStream, outputStream: OutputStream) {
        if (inputStream.available() < IV_LENGTH) {
            throw CryptoException("Value to decrypt is too short.")
        }

        val key = generateKey()

        val ivBytes = ByteArray(IV_LENGTH)
        val totalBytesRead = inputStream.read(ivBytes)
        if (totalBytesRead < IV_LENGTH) {
            throw CryptoException("Failed to decrypt (#113)")
        }

        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(ivBytes))

        val cos = CipherOutputStream(outputStream, cipher)

        FileUtils.copy(inputStream, cos)
    }

    /**
     * Generates a 16 byte key (SHA256 truncated)
     *
     * @return Key
     */
    private fun generateKey(): Key {
        val keyBytes: ByteArray = CryptoUtils.P_SHA256(
            StringUtils.toBytes(secretKey),
            StringUtils.toBytes(secretKey), 16
        )

        return SecretKeySpec(keyBytes, "AES")
    }

}
