package com.renneza.ilockersecurenotes.encryption

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object CryptoUtils {

    /**
     * P_SHA256 pseudo random function
     *
     * @throws CryptoException if the algorithm is not available or the key is invalid.
     */
    @Throws(CryptoException::class)
    fun P_SHA256(secret: ByteArray, seed: ByteArray, required: Int): ByteArray {
        val mac: Mac
        try {
            mac = Mac.getInstance("HmacSHA256")

        } catch (e: NoSuchAlgorithmException) {
            throw CryptoException("Error in createTokenSecret: ${e.localizedMessage}", e)
        }

        // The data to hold the result
        val result = ByteArray(required)

        var A = seed
        var length = required
        var resultIndex = 0

        while (length > 0) {
            val key = SecretKeySpec(secret, "HMACSHA256")

            try {
                mac.init(key)
                mac.update(A)
                A = mac.doFinal() // HMAC(secret, A(n-1))
                // Reuse to HMAC(secret, A(n)) in next iterations
                mac.reset()
                mac.init(key)
                mac.update(A) // At this point mac is HMAC(secret, A(n))
                mac.update(seed) // Now HMAC(secret, A(n) + seed (passed))
                val p = mac.doFinal() // Save temp result

                // Use the min value, the expected required bytes or the
                // implementation one (if we ask a compact size of 10 using a
                // 256-bit algorithm we should resize to 10 instead of 32)
                val size = p.size
                val min = min(length, size)
                System.arraycopy(p, 0, result, resultIndex, min)

                // Update the remaining variables
                resultIndex += min
                length -= min

                // Repeat until we have the total expected size

            } catch (e: InvalidKeyException) {
                throw CryptoException("Error in P_SHA256: ${e.localizedMessage}", e)
            }
        }

// Return our generated keys
        return result
    }

    /**
     * Utility method to return the minimum of two integer values.
     *
     * @param a Value 1
     * @param b Value 2
     * @return Minimum value of either a or b
     * @see Math.min
     */
    private fun min(a: Int, b: Int): Int {
        return if (a > b) b else a
    }
}
