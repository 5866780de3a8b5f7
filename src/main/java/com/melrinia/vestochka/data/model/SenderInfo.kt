/*
 * Describes how a sender is presented: a short name, a color, a logo and a greeting message, all
 * optional strings. Gson maps each property to its @SerializedName key. The object can also be
 * flattened into an Android Parcel and rebuilt through CREATOR, with both directions sharing the
 * same four-field order.
 */
package com.melrinia.vestochka.data.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class SenderInfo() : Parcelable {
    
    /**
    * shortName
    */
    @SerializedName("shortName") var shortName: String? = null
    /**
    * color
    */
    @SerializedName("color") var color: String? = null
    /**
    * logo
    */
    @SerializedName("logo") var logo: String? = null
    /**
    * helloMessage
    */
    @SerializedName("helloMessage") var helloMessage: String? = null

    /**
     * These methods only assign their argument. Only color accepts null, so clearing any of the
     * other properties is done through the property itself.
     */
    fun shortName(shortName: String) {
        this.shortName = shortName
    }

    fun color(color: String?) {
        this.color = color
    }

    fun logo(logo: String) {
        this.logo = logo
    }

    fun helloMessage(helloMessage: String) {
        this.helloMessage = helloMessage
    }

    override fun toString(): String  {
        val sb: StringBuilder = StringBuilder()
        sb.append("class SenderInfo {\n")
        
        // Each value goes through toIndentedString, so a null prints as "null" and embedded line
        // breaks stay indented under their label.
        sb.append("    shortName: ").append(toIndentedString(shortName)).append("\n")
        sb.append("    color: ").append(toIndentedString(color)).append("\n")
        sb.append("    logo: ").append(toIndentedString(logo)).append("\n")
        sb.append("    helloMessage: ").append(toIndentedString(helloMessage)).append("\n")
        sb.append("}")
        return sb.toString()
    }

    /**
     * Fields are written in the order the Parcel constructor reads them back, so both places must
     * change together.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeValue(shortName)
        out.writeValue(color)
        out.writeValue(logo)
        out.writeValue(helloMessage)
    }

    override fun describeContents(): Int {
        return 0
    }
            
    /**
     * Each readValue takes the next written value, and a null that was written comes back as null.
     */
    private constructor(input: Parcel) : this() {
        shortName = input.readValue(SenderInfo::class.java.classLoader) as String?
        color = input.readValue(SenderInfo::class.java.classLoader) as String?
        logo = input.readValue(SenderInfo::class.java.classLoader) as String?
        helloMessage = input.readValue(SenderInfo::class.java.classLoader) as String?
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes makes an instance equal only to another object of exactly this
        // class. All four properties then have to match.
        if (javaClass != other?.javaClass) return false

        other as SenderInfo

        if (shortName != other.shortName) return false
        if (color != other.color) return false
        if (logo != other.logo) return false
        if (helloMessage != other.helloMessage) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the same four properties as equals with a multiplier of 31, and a null
        // contributes 0. When every property is null, the result is 0.
        var result = shortName?.hashCode() ?: 0
        result = 31 * result + (color?.hashCode() ?: 0)
        result = 31 * result + (logo?.hashCode() ?: 0)
        result = 31 * result + (helloMessage?.hashCode() ?: 0)
        return result
    }

    private fun toIndentedString(o: Any?): String {
        if (o == null) {
            return "null"
        }
        // Inserts four spaces after each line break, so "x\ny" becomes "x\n    y".
        return o.toString().replace("\n", "\n    ")
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SenderInfo> = object : Parcelable.Creator<SenderInfo> {
            override fun createFromParcel(input: Parcel): SenderInfo = SenderInfo(input)
            override fun newArray(size: Int): Array<SenderInfo?> = arrayOfNulls(size)
        }
    }
}
