/*
 * Decrypts Base64 secrets with an IV and key pair that a native library supplies, and caches each
 * result in memory on the shared instance. Every getter lazily calls decrypt. decrypt loads the
 * key pair through loadKeyPair once, then runs the bytes through processCipher. If the keys cannot
 * be loaded or decryption yields nothing, exitApp ends the process. isDecryptedEmpty can instead
 * build a key pair from extra parameters, and checkTestDevice matches this device's id against a
 * stored list of encrypted ids.
 */
package td368.apps.bkgonline.secrets

import android.app.Activity
import android.content.Context
import android.util.Base64
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import apps.bkgonline.ConfigKey
import apps.bkgonline.PreferencesHelper
import td368.apps.bkgonline.app.MyApplication

class SecretUtils {
    /**
     * Filled by loadKeys from the native pair and then reused for every decryption; while either
     * is null, decryptText gives back an empty string without calling the cipher.
     */
    private var iv: IvParameterSpec? = null
    private var key: SecretKeySpec? = null
    /**
     * Each string cache below stays empty until a getter stores a decrypted value in it. Because
     * emptiness is the cache test, a failed decryption is not remembered and is tried again on the
     * next call.
     */
    private var refreshToken: String = ""
    private var sessionKey: String = ""
    private var clientSecret: String = ""
    private var recoveryCode: String = ""
    private var backupKey: String = ""
    private var nonce: String = ""
    private var transportKey: String = ""
    private var salt: String = ""
    private var checksum: String = ""
    private var hmacKey: String = ""
    private var primaryToken: String = ""
    private var secondaryToken: String = ""
    private var pinHash: String = ""
    private var ivSeed: String = ""
    private var licenseKey: String = ""
    private var deviceSecret: String = ""
    private var signingKey: String = ""
    private var apiKey: String = ""
    private var accountId: String = ""

    fun getSigningKey(context: Context): String {
        if (signingKey.isEmpty()) {
            signingKey = decrypt(context, "")
        }
        return signingKey
    }

    fun getApiKey(context: Context): String {
        if (apiKey.isEmpty()) {
            apiKey = decrypt(context, "")
        }
        return apiKey
    }

    fun getPrimaryToken(context: Context): String {
        if (primaryToken.isEmpty()) {
            primaryToken = decrypt(context, "")
        }
        return primaryToken
    }

    fun getDeviceSecret(context: Context): String {
        if (deviceSecret.isEmpty()) {
            deviceSecret = decrypt(context, "")
        }
        return deviceSecret
    }

    fun getLicenseKey(context: Context): String {
        if (licenseKey.isEmpty()) {
            licenseKey = decrypt(context, "")
        }
        return licenseKey
    }

    fun getAccountId(context: Context): String {
        if (accountId.isEmpty()) {
            accountId = decrypt(context, "")
        }
        return accountId
    }

    fun combineKeys(context: Context, isRefreshToken: Boolean): String {
        // The secondary token always comes first, followed by the refresh token or the session
        // key, so the same flag always yields the same ordering.
        return getSecondaryToken(context) + (if (isRefreshToken) getRefreshToken(context) else getSessionKey(context))
    }

    fun warmUp(context: Context) {
        // The decrypted text is discarded. The call's effect is loading the key pair into iv and
        // key, or ending the process if that or the decryption fails.
        decrypt(context, "")
    }

    fun getSessionKey(context: Context): String {
        if (sessionKey.isEmpty()) {
            sessionKey = decrypt(context, "")
        }
        return sessionKey
    }

    fun getRefreshToken(context: Context): String {
        if (refreshToken.isEmpty()) {
            refreshToken = decrypt(context, "")
        }
        return refreshToken
    }

    fun getRecoveryCode(context: Context): String {
        if (backupKey.isEmpty()) {
            backupKey = decrypt(context, "")
        }
        return backupKey
    }

    fun getBackupKey(context: Context): String {
        if (recoveryCode.isEmpty()) {
            recoveryCode = decrypt(context, "")
        }
        return recoveryCode
    }

    fun getNonce(context: Context): String {
        if (transportKey.isEmpty()) {
            transportKey = decrypt(context, "")
        }
        return transportKey
    }

    fun getTransportKey(context: Context): String {
        if (checksum.isEmpty()) {
            checksum = decrypt(context, "")
        }
        return checksum
    }

    fun getIvSeed(context: Context): String {
        if (nonce.isEmpty()) {
            nonce = decrypt(context, "")
        }
        return nonce
    }

    fun getSaltValue(context: Context): String {
        if (salt.isEmpty()) {
            salt = decrypt(context, "")
        }
        return salt
    }

    fun getClientSecret(context: Context): String {
        if (clientSecret.isEmpty()) {
            clientSecret = decrypt(context, "")
        }
        return clientSecret
    }

    fun getSecondaryToken(context: Context): String {
        if (secondaryToken.isEmpty()) {
            secondaryToken = decrypt(context, "")
        }
        return secondaryToken
    }

    fun getPinHash(context: Context): String {
        if (ivSeed.isEmpty()) {
            ivSeed = decrypt(context, "")
        }
        return ivSeed
    }

    fun getHmacKey(context: Context): String {
        if (pinHash.isEmpty()) {
            pinHash = decrypt(context, "")
        }
        return pinHash
    }

    fun getChecksum(context: Context): String {
        if (hmacKey.isEmpty()) {
            hmacKey = decrypt(context, "")
        }
        return hmacKey
    }

    /**
     * Lazily read from preferences; null means not yet read, or the read threw, in which case the
     * next call reads again.
     */
    private var testDeviceId: String? = null
    /**
     * Result of checkTestDevice: -1 means not yet checked, 0 means no match and 1 means a match.
     */
    private var state: Int = -1

    fun isDecryptedEmpty(
        context: Context,
        key: String,
        secondaryToken: Int,
        firstChar: String
    ): Boolean {
        var result: String
        // Only the default parameters (-1 and an empty string) go through decrypt and its cached
        // key pair. Any other combination asks the native loader for a fresh pair, which is not
        // stored.
        if (secondaryToken == -1 && firstChar.isEmpty()) {
            result = decrypt(context, key)
        } else {
            val keys = loadKeyPair(
                context,
                StandardCharsets.UTF_8,
                secondaryToken,
                firstChar.takeIf { it.isNotEmpty() }
            )
            // The pair is accepted only as exactly two entries, IV first and key second. Anything
            // else ends the process through exitApp.
            result = if (keys != null && keys.size == 2 && keys[0] is IvParameterSpec && keys[1] is SecretKeySpec) {
                var resultBytes: ByteArray? = null
                try {
                    resultBytes = processCipher(
                        Base64.decode(key, Base64.DEFAULT),
                        keys[1] as SecretKeySpec,
                        keys[0] as IvParameterSpec,
                        Cipher.DECRYPT_MODE
                    )
                } catch (e: Throwable) {
                    // A cipher failure is only logged, so resultBytes stays null and the method
                    // reports an empty result instead of exiting.
                    e.printStackTrace()
                }
                if (resultBytes != null) String(resultBytes, Charsets.UTF_8) else ""
            } else {
                exitApp(context)
                ""
            }
        }
        // True when the decryption failed or produced no text.
        return result.isEmpty()
    }

    fun updateTestDeviceId(context: Context, deviceId: String?): Boolean {
        // A null, empty or unchanged id leaves everything as it was and returns false.
        if (!deviceId.isNullOrEmpty() && deviceId != getTestDeviceId(context)) {
            this.testDeviceId = deviceId
            // Resetting to -1 makes the next checkTestDevice call redo the match against the new
            // list.
            state = -1
            return true
        }
        return false
    }

    // The stored value holds encrypted device ids separated by '$'; entries containing '_' are skipped.
    fun checkTestDevice(context: Context): Boolean {
        if (state == -1) {
            // Set before reading, so a missing stored value still counts as checked. Later calls
            // then return false until updateTestDeviceId resets the state.
            state = 0
            val raw = getTestDeviceId(context) ?: return false
            if (raw.isNotEmpty()) {
                // Kotlin's split with limit 0 places no limit on the pieces. For example, "a$b"
                // gives the two entries "a" and "b".
                val list = Regex("\\$").split(raw, 0)
                if (list.isNotEmpty()) {
                    for (item in list) {
                        // decryptText is called with doubleVerify false, so an entry that fails to
                        // decrypt is simply skipped and does not end the process.
                        if (!item.contains("_") &&
                            decryptText(context, item, false) == MyApplication.getAndroidDeviceId()
                        ) {
                            state = 1
                            break
                        }
                    }
                }
            }
        }
        return state == 1
    }

    private fun getTestDeviceId(context: Context): String? {
        if (testDeviceId == null) {
            try {
                testDeviceId = PreferencesHelper.getInstance(context).getString(ConfigKey.ERC_ENC_ID_TEST_DEVICE)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
        return testDeviceId
    }

    private fun loadKeys(context: Context) {
        // The native loader runs only while either field is unset. After a successful load, later
        // decryptions reuse the same pair.
        if (iv == null || key == null) {
            val result = loadKeyPair(context, StandardCharsets.UTF_8, -1, null)
            // When the two entries have unexpected types, the fields stay null without exiting,
            // and decryptText then returns an empty string.
            if (result != null && result.size == 2) {
                if (result[0] is IvParameterSpec) {
                    iv = result[0] as IvParameterSpec
                }
                if (result[1] is SecretKeySpec) {
                    key = result[1] as SecretKeySpec
                }
            } else {
                exitApp(context)
            }
        }
    }

    fun decrypt(context: Context, input: String): String = decryptText(context, input, true)

    fun decryptText(context: Context, input: String, doubleVerify: Boolean): String {
        try {
            loadKeys(context)
            if (iv == null || key == null) return ""
            // A Base64 flag of 0 is the default decoding. Malformed input throws and is handled by
            // the catch below.
            val decrypted = processCipher(Base64.decode(input, 0), key!!, iv!!, Cipher.DECRYPT_MODE)
            if (decrypted != null) return String(decrypted, Charsets.UTF_8)
            // A null cipher result ends the process only when doubleVerify is true. The
            // test-device check passes false, so a failure there just falls through to the empty
            // return.
            if (doubleVerify) exitApp(context)
        } catch (e: Throwable) {
            e.printStackTrace()
            if (doubleVerify) exitApp(context)
        }
        return ""
    }

    // Closes the current activity and terminates the process.
    private fun exitApp(context: Context) {
        try {
            if (context is Activity) {
                // Finishing the activity first closes the visible screen before the process is
                // stopped.
                context.finish()
            }
            System.exit(0)
            throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    companion object {
        @Volatile
        private var instance: SecretUtils? = null

        /**
         * Runs when the companion is first initialized. A load failure is swallowed here, so it
         * only shows up when f or g is first called.
         */
        init {
            try {
                System.loadLibrary("native-helper")
            } catch (e: Throwable) {
            }
        }

        // Implemented in the native-helper library; returns the IV and key spec pair.
        @JvmStatic
        private external fun f(
            context: Context,
            charset: Charset,
            secondaryToken: Int,
            primaryToken: String?
        ): Array<Any>?

        // Implemented in the native-helper library.
        @JvmStatic
        private external fun g(
            input: ByteArray,
            key: SecretKeySpec,
            iv: IvParameterSpec,
            op: Int
        ): ByteArray?

        fun loadKeyPair(
            context: Context,
            charset: Charset,
            secondaryToken: Int,
            primaryToken: String?
        ): Array<Any>? = f(context, charset, secondaryToken, primaryToken)

        /**
         * The op argument is a Cipher mode constant; the callers shown here always pass
         * Cipher.DECRYPT_MODE.
         */
        fun processCipher(
            input: ByteArray,
            key: SecretKeySpec,
            iv: IvParameterSpec,
            op: Int
        ): ByteArray? = g(input, key, iv, op)

        /**
         * Synchronized together with the volatile field, so concurrent first calls create only one
         * instance through this path.
         */
        @Synchronized
        fun getInstance(): SecretUtils {
            if (instance == null) {
                instance = SecretUtils()
            }
            return instance ?: SecretUtils()
        }

        /**
         * JvmStatic exposes this as a static method, so Java callers can use it without going
         * through the companion.
         */
        @JvmStatic
        @Synchronized
        fun obtain(): SecretUtils = getInstance()
    }
}
