/*
 * Holds one notification as received in JSON and as passed between Android components. Gson fills
 * the fields by their serialized names, so the JSON keys "encrypted" and "mime" land in encrypt
 * and mimeType. The Parcel constructor and writeToParcel must agree on field order, and CREATOR
 * exposes that constructor to Android. The single-argument setter methods return nothing, so
 * callers set several fields inside an apply block, as Mapper does.
 */
package com.melrinia.vestochka.data.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class NotificationInfo : Parcelable {

    @SerializedName("id")
    var id: Long? = null

    @SerializedName("senderId")
    var senderId: Long? = null

    @SerializedName("acceptTime")
    var acceptTime: Long? = null

    @SerializedName("deliveryTime")
    var deliveryTime: Long? = null

    @SerializedName("content")
    var content: String? = null

    /**
     * Mapper.map(context, info) stores the received text here, while content may hold the
     * decrypted form.
     */
    @SerializedName("encryptedContent")
    var encryptedContent: String? = null

    @SerializedName("encrypted")
    var encrypt: Boolean? = null

    @SerializedName("mime")
    var mimeType: String? = null

    /**
     * Mapper uses this to build a copy field by field, and every field starts null.
     */
    constructor()

    /**
     * Reads in the order writeToParcel writes: id, senderId, acceptTime, deliveryTime, content,
     * encrypt, encryptedContent, mimeType. Any of them may be null.
     */
    private constructor(input: Parcel) {
        // readValue returns the boxed value, or null, exactly as writeValue stored it, so the
        // nullable casts keep absent fields null.
        id = input.readValue(javaClass.classLoader) as Long?
        senderId = input.readValue(javaClass.classLoader) as Long?
        acceptTime = input.readValue(javaClass.classLoader) as Long?
        deliveryTime = input.readValue(javaClass.classLoader) as Long?
        content = input.readValue(javaClass.classLoader) as String?
        encrypt = input.readValue(javaClass.classLoader) as Boolean?
        encryptedContent = input.readValue(javaClass.classLoader) as String?
        mimeType = input.readValue(javaClass.classLoader) as String?
    }

    fun id(id: Long?) {
        this.id = id
    }

    fun senderId(senderId: Long?) {
        this.senderId = senderId
    }

    fun acceptTime(acceptTime: Long?) {
        this.acceptTime = acceptTime
    }

    fun deliveryTime(deliveryTime: Long?) {
        this.deliveryTime = deliveryTime
    }

    fun content(content: String) {
        this.content = content
    }

    fun encryptedContent(encryptedContent: String) {
        this.encryptedContent = encryptedContent
    }

    fun encrypt(encrypt: Boolean) {
        this.encrypt = encrypt
    }

    fun mimeType(mimeType: String) {
        this.mimeType = mimeType
    }

    override fun toString(): String {
        val sb: StringBuilder = StringBuilder()
        sb.append("class NotificationInfo {\n")
        sb.append("    id: ").append(toIndentedString(id)).append("\n")
        sb.append("    senderId: ").append(toIndentedString(senderId)).append("\n")
        sb.append("    acceptTime: ").append(toIndentedString(acceptTime)).append("\n")
        sb.append("    deliveryTime: ").append(toIndentedString(deliveryTime)).append("\n")
        sb.append("    content: ").append(toIndentedString(content)).append("\n")
        sb.append("    encryptedContent: ").append(toIndentedString(encryptedContent)).append("\n")
        sb.append("    encrypt: ").append(toIndentedString(encrypt)).append("\n")
        sb.append("}")
        return sb.toString()
    }

    /**
     * Returns true only for an object of exactly this class whose eight fields all match, with
     * nulls included.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as NotificationInfo

        if (id != other.id) return false
        if (senderId != other.senderId) return false
        if (acceptTime != other.acceptTime) return false
        if (deliveryTime != other.deliveryTime) return false
        if (content != other.content) return false
        if (mimeType != other.mimeType) return false
        if (encrypt != other.encrypt) return false
        if (encryptedContent != other.encryptedContent) return false

        return true
    }

    /**
     * Combines the same eight fields as equals, multiplying by 31 at each step and adding the
     * field's hash, or 0 for null. For example, with only id = 1L set the result is 31^7, which
     * wraps in Int arithmetic to 1742810335.
     */
    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + (senderId?.hashCode() ?: 0)
        result = 31 * result + (acceptTime?.hashCode() ?: 0)
        result = 31 * result + (deliveryTime?.hashCode() ?: 0)
        result = 31 * result + (content?.hashCode() ?: 0)
        result = 31 * result + (mimeType?.hashCode() ?: 0)
        result = 31 * result + (encrypt?.hashCode() ?: 0)
        result = 31 * result + (encryptedContent?.hashCode() ?: 0)
        return result
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private fun toIndentedString(o: Any?): String {
        // For example, "a\nb" becomes "a\n    b", so nested multi-line values stay aligned under
        // their label.
        return if (o == null) {
            "null"
        } else {
            o.toString().replace("\n", "\n    ")
        }
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order must match the Parcel constructor. writeValue records a type tag for each value,
     * which lets nulls and boxed numbers round-trip.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeValue(id)
        out.writeValue(senderId)
        out.writeValue(acceptTime)
        out.writeValue(deliveryTime)
        out.writeValue(content)
        out.writeValue(encrypt)
        out.writeValue(encryptedContent)
        out.writeValue(mimeType)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NotificationInfo?> =
            object : Parcelable.Creator<NotificationInfo?> {
                override fun createFromParcel(`in`: Parcel): NotificationInfo? {
                    return NotificationInfo(`in`)
                }

                // Slots start null and are filled by the caller.
                override fun newArray(size: Int): Array<NotificationInfo?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
