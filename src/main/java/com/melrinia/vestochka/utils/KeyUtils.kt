/*
 * Manages the device's RSA key pair and uses its private half to decrypt incoming content and sign
 * the push token. generateKey creates a 2048-bit pair, stores both halves Base64-encoded in
 * preferences under PUBLIC_KEY and PRIVATE_KEY, and broadcasts the outcome on KEY_GENERATE_ACTION.
 * decryptContent and sign read PRIVATE_KEY back through getPrivateKey, so they need generateKey to
 * have run first. Without a usable key, decryptContent throws and sign returns an empty string.
 * Encrypted content is hybrid: an RSA-wrapped AES key followed by an AES-CBC payload.
 */
package com.melrinia.vestochka.utils

import android.content.Context
import android.content.Intent
import android.util.Log
import com.melrinia.vestochka.data.model.PushToken
import com.melrinia.vestochka.utils.helper.TAG
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.InvalidKeySpecException
import java.security.spec.PKCS8EncodedKeySpec
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.spongycastle.util.encoders.Base64
import org.spongycastle.util.encoders.DecoderException

object KeyUtils {

    // Переменная, хранящая в себе название широковещательного интента на получение статуса генерации записи.
    const val KEY_GENERATE_ACTION = "com.melrinia.vestochka.utils.KeyUtils"

    // Переменная, хранящая в себе ключ широковещательного интента на получение статуса генерации записи.
    const val KEY_GENERATED = "KEY_GENERATE_SUCCESS"

    /**
     *  Функция, выполняющая генерация пары ключей(приватного и публичного).
     */
    fun generateKey(context: Context): String {
        println("Print new vestochka")
        // The intent is broadcast both on success and on the two caught failures, with
        // KEY_GENERATED telling which. Each call that returns therefore sends exactly one
        // broadcast.
        val keyIntent = Intent(KEY_GENERATE_ACTION)
        var ret: String
        try {
            val keyGen = KeyPairGenerator.getInstance("RSA")
            // A 2048-bit modulus makes every RSA ciphertext under this key 256 bytes long, which
            // is the length the header in decryptContent then carries.
            keyGen.initialize(2048, SecureRandom())
            val keyPair = keyGen.generateKeyPair()
            val pubStr = Base64.encode(keyPair.public.encoded).toString(Charsets.UTF_8)
            // The private key's encoded form is PKCS#8, matching the PKCS8EncodedKeySpec that
            // getPrivateKey parses it with.
            val privStr = Base64.encode(keyPair.private.encoded).toString(Charsets.UTF_8)

            ret = pubStr
            PrefUtils.saveToPrefs(context, "PUBLIC_KEY", ret)
            PrefUtils.saveToPrefs(context, "PRIVATE_KEY", privStr)
            keyIntent.putExtra(KEY_GENERATED, true)
        } catch (ex1: NoSuchAlgorithmException) {
            ex1.printStackTrace()
            Log.e(TAG, "$ex1")
            ret = ""
            keyIntent.putExtra(KEY_GENERATED, false)
        } catch (ex1: NoSuchProviderException) {
            ex1.printStackTrace()
            Log.e(TAG, "$ex1")
            ret = ""
            keyIntent.putExtra(KEY_GENERATED, false)
        }
        context.sendBroadcast(keyIntent)
        return ret
    }

    /**
     *  Функция, возвращающая записанный, в параметры устройства, публичный ключ.
     */
    fun getPublicKeyAsString(context: Context): String? {
        return PrefUtils.getFromPrefs(context, "PUBLIC_KEY", "")
    }

    /**
     * Функция, выполняющая удаление приватного и публичного ключа из параметров устройства.
     */
    fun deleteKeys(context: Context): String {
        // Reports the outcome as the strings "true" or "false", not as a Boolean.
        return try {
            PrefUtils.removeFromPrefs(context, "PUBLIC_KEY")
            PrefUtils.removeFromPrefs(context, "PRIVATE_KEY")
            "true"
        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.e(TAG, "$ex")
            "false"
        }
    }

    /**
     * Функция, выполняющая расшифрование зашифрованной строки при помощи приватного ключа.
     */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun decryptContent(context: Context, encryptContent: String?): String {
        // Both !! throw NullPointerException: one when no private key could be parsed from
        // preferences, the other when the content is null.
        return decryptContent(getPrivateKey(context)!!, encryptContent!!)
    }

    /**
    возвращает PushToken с токеном PUSH_KEY
    если isNeedSign = true то токен будет подписан, иначе sign будет null
    **/
    fun getInitialPushTokens(context: Context, isNeedSign: Boolean): PushToken {
        val pushToken = PushToken()
        val pushKey = PrefUtils.getFromPrefs(context, "PUSH_KEY", "")

        pushToken.type(PushToken.TypeEnum.FIREBASE)
        pushToken.token(pushKey!!)

        // The signature covers the token's UTF-8 bytes. sign is null when not requested, and an
        // empty string when signing fails.
        val sign = if (isNeedSign) sign(context, pushKey.toByteArray()) else null
        pushToken.sign(sign)

        return pushToken
    }

    /**
     * Returns the stored push token alone, without building a PushToken or signing it.
     */
    fun getInitialPushTokensStr(context: Context): String? {
        return PrefUtils.getFromPrefs(context, "PUSH_KEY", "")
    }

    /**
    возвращает подпись массива байт приватным ключом SHA256 + RSA в кодировке base64 (URL-safe, без переносов строк)
     **/
    fun sign(context: Context, data: ByteArray?): String {
        try {
            val signer = Signature.getInstance("SHA256withRSA")
            signer.initSign(getPrivateKey(context))
            signer.update(data)
            // URL_SAFE swaps + and / for - and _, and NO_WRAP keeps the result on one line, unlike
            // the standard Base64 used for the stored keys.
            return android.util.Base64.encodeToString(
                signer.sign(),
                android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP
            )
        } catch (e: Exception) {
            Log.e(TAG, "Ключ не задан", e)
        }
        // Any failure, including a missing or unparsable private key, ends here with an empty
        // string instead of an exception.
        return ""
    }


    /**
     * Функция, выполняющая расшифрование зашифрованной строки при помощи приватного ключа.
     */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    private fun decryptContent(privateKey: PrivateKey, encryptedString: String): String {
        // Input that is not valid Base64 is used as its raw bytes. The result is expected to hold
        // a two-byte length, then the RSA-encrypted AES key of that length, then the AES
        // ciphertext.
        val decryptedContent = decodeMessageToByte(encryptedString)

        var size: Int
        // The length is stored low byte first, and 2 is added to skip the header. For example,
        // bytes 0x00, 0x01 give 0 + 256 + 2 = 258, so the key occupies indices 2 through 257 (256
        // bytes) and size points at the first payload byte.
        val encryptedAesKey =
            decryptedContent.copyOfRange(
                2,
                (decryptedContent[0] + decryptedContent[1].toInt().and(0x00ff).shl(8) + 2).also {
                    size = it
                }
            )
        val encryptedMessage = decryptedContent.copyOfRange(size, decryptedContent.size)

        val cypherRsa = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cypherRsa.init(Cipher.DECRYPT_MODE, privateKey)
        val decryptedKey = cypherRsa.doFinal(encryptedAesKey)
        // The unwrapped key's length selects AES-128, -192 or -256 (16, 24 or 32 bytes). Any other
        // length is rejected when the cipher is initialised.
        val aesKey = SecretKeySpec(decryptedKey, 0, decryptedKey.size, "AES")
        val cypherAes = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // The IV is a constant, so the sender must encrypt every payload with these same 16 bytes
        // for decryption to succeed.
        cypherAes.init(
            Cipher.DECRYPT_MODE,
            aesKey,
            IvParameterSpec(byteArrayOf(0x00, 0x0F, 0x37, 0x2C, 0xC8.toByte(), 0xFF.toByte(), 0x0C, 0xC7.toByte(), 0x64, 0x0F, 0x2C, 0x0E, 0x59, 0x80.toByte(), 0x38, 0x01))
        )
        val decrypted = cypherAes.doFinal(encryptedMessage)
        return String(decrypted, Charsets.UTF_8)
    }

    /**
     * Decodes Base64 and reads the bytes as UTF-8. Text that is not valid Base64 is returned
     * unchanged, which lets plain messages pass through.
     */
    fun decodeMessage(message: String?): String? {
        return try {
            Base64.decode(message).toString(Charsets.UTF_8)
        } catch (ex: DecoderException) {
            message
        }
    }

    /**
     *Если сообщение не было закодировано Base64, то вернет тоже сообщение для кодировки
     */
    private fun decodeMessageToByte(message: String?): ByteArray {
        return try {
            Base64.decode(message)
        } catch (ex: DecoderException) {
            message?.toByteArray()!!
        }
    }

    /**
     *  Функция, выполняющая получение публичного ключа на основе данных из параметров устройства.
     */
    private fun getPublicKey(context: Context): PublicKey? {
        val publicKeyStr = PrefUtils.getFromPrefs(context, "PUBLIC_KEY", "")
        val publicKeyBytes = decodeMessageToByte(publicKeyStr)
        val keySpec =
            PKCS8EncodedKeySpec(publicKeyBytes)
        var keyFactory: KeyFactory? = null
        try {
            keyFactory = KeyFactory.getInstance("RSA")
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: NoSuchProviderException) {
            e.printStackTrace()
        }
        var publicKey: PublicKey? = null
        try {
            // keyFactory is null only when getInstance failed above, in which case !! throws. An
            // invalid key spec instead leaves the result null.
            publicKey = keyFactory!!.generatePublic(keySpec)
        } catch (e: InvalidKeySpecException) {
            e.printStackTrace()
        }
        return publicKey
    }

    /**
     *  Функция, выполняющая получение приватного ключа на основе данных из параметров устройства.
     */
    private fun getPrivateKey(context: Context): PrivateKey? {
        // Reads PRIVATE_KEY in the form generateKey stored it. Returns null when the bytes are not
        // a valid PKCS#8 RSA key, which decryptContent turns into an exception and sign into an
        // empty string.
        val privateKeyStr = PrefUtils.getFromPrefs(context, "PRIVATE_KEY", "")
        val privateKeyBytes = decodeMessageToByte(privateKeyStr)
        val keySpec =
            PKCS8EncodedKeySpec(privateKeyBytes)
        var keyFactory: KeyFactory? = null
        try {
            keyFactory = KeyFactory.getInstance("RSA")
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: NoSuchProviderException) {
            e.printStackTrace()
        }
        var privateKey: PrivateKey? = null
        try {
            privateKey = keyFactory!!.generatePrivate(keySpec)
        } catch (e: InvalidKeySpecException) {
            e.printStackTrace()
        }
        return privateKey
    }

}
