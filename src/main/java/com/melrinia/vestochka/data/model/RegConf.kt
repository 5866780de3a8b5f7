/*
 * Holds the data a device sends to register or confirm itself: session, confirmation code, public
 * key, device details and push tokens. Gson maps each property to the JSON key in its
 * @SerializedName, and the nested OsTypeEnum converts through its own adapter. The same object can
 * be flattened into an Android Parcel and rebuilt through CREATOR, which calls the private Parcel
 * constructor. Parcel writing and reading depend on a shared field order. equals, hashCode and
 * toString all cover the same nine properties.
 */
package com.melrinia.vestochka.data.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.TypeAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.io.IOException

class RegConf() : Parcelable {
    
    /**
    * session
    */
    @SerializedName("session") var sessionId: String? = null
    /**
    * confirmationCode
    */
    @SerializedName("confirmationCode") var confirmationCode: String? = null
    /**
    * publicKey
    */
    @SerializedName("publicKey") var publicKey: String? = null
    /**
    * imsi
    */
    @SerializedName("imsi") var imsi: String? = null
    /**
    * osType
    */
    @SerializedName("osType") var osType: OsTypeEnum? = null
    /**
    * osVersion
    */
    @SerializedName("osVersion") var osVersion: String? = null
    /**
    * deviceModel
    */
    @SerializedName("deviceModel") var deviceModel: String? = null
    /**
    * deviceProvider
    */
    @SerializedName("deviceProvider") var deviceProvider: String? = null
    /**
    * pushTokens
    */
    @SerializedName("pushTokens") var pushTokens: MutableList<PushToken> = mutableListOf<PushToken>()

    /**
     * Each of these methods only assigns its argument to the property of the same name and returns
     * Unit, so calls cannot be chained. The first three accept null, but the others take non-null
     * arguments even though their properties are nullable, so clearing those is done through the
     * property itself.
     */
    fun sessionId(sessionId: String?) {
        this.sessionId = sessionId
    }

    fun confirmationCode(confirmationCode: String?) {
        this.confirmationCode = confirmationCode
    }

    fun publicKey(publicKey: String?) {
        this.publicKey = publicKey
    }

    fun imsi(imsi: String) {
        this.imsi = imsi
    }

    fun osType(osType: OsTypeEnum) {
        this.osType = osType
    }

    fun osVersion(osVersion: String) {
        this.osVersion = osVersion
    }

    fun deviceModel(deviceModel: String) {
        this.deviceModel = deviceModel
    }

    fun deviceProvider(deviceProvider: String) {
        this.deviceProvider = deviceProvider
    }

    /**
     * push уведомлений
     */
    fun pushTokens(pushTokens: MutableList<PushToken>) {
        // Stores the caller's list itself rather than a copy, so later changes made through either
        // reference show up in both places.
        this.pushTokens = pushTokens
    }
    fun addPushTokensItem(pushTokensItem: PushToken) {
        // Appends to whichever list is current, which after pushTokens() is the caller's list.
        pushTokens.add(pushTokensItem)
    }

    /**
     * тип устройства
     *
     * Values: ANDROID,IOS
     */
    @JsonAdapter(OsTypeEnum.Adapter::class)
    enum class OsTypeEnum(val value: String){
        /**
         * The string in parentheses, not the constant name, is what goes into JSON and what
         * toString returns, so ANDROID is written as "Android".
         */
        ANDROID("Android"),
        IOS("iOS");

        override fun toString(): String {
            return this.value
        }

        class Adapter : TypeAdapter<OsTypeEnum>() {
            @Throws(IOException::class)
            override fun write(jsonWriter: JsonWriter, enumeration: OsTypeEnum) {
                jsonWriter.value(enumeration.value)
            }
            @Throws(IOException::class)
            override fun read(jsonReader: JsonReader): OsTypeEnum? {
                // Reads a JSON string and maps it back through fromValue. A string matching no
                // constant, such as "android" in lower case, yields null rather than an exception.
                return OsTypeEnum.fromValue(jsonReader.nextString())
            }
        }
        
        companion object {
            /**
             * Searches the constants in declaration order for an exact, case-sensitive match on
             * value and returns null when none match.
             */
            fun fromValue(text: String) = enumValues<OsTypeEnum>().firstOrNull { it.value == text }
        }
    }
    override fun toString(): String  {
        val sb: StringBuilder = StringBuilder()
        sb.append("class RegConf {\n")
        
        // Every value goes through toIndentedString, so multi-line output from a nested value,
        // such as each push token's own toString, stays indented under its label.
        sb.append("    sessionId: ").append(toIndentedString(sessionId)).append("\n")
        sb.append("    confirmationCode: ").append(toIndentedString(confirmationCode)).append("\n")
        sb.append("    publicKey: ").append(toIndentedString(publicKey)).append("\n")
        sb.append("    imsi: ").append(toIndentedString(imsi)).append("\n")
        sb.append("    osType: ").append(toIndentedString(osType)).append("\n")
        sb.append("    osVersion: ").append(toIndentedString(osVersion)).append("\n")
        sb.append("    deviceModel: ").append(toIndentedString(deviceModel)).append("\n")
        sb.append("    deviceProvider: ").append(toIndentedString(deviceProvider)).append("\n")
        sb.append("    pushTokens: ").append(toIndentedString(pushTokens)).append("\n")
        sb.append("}")
        return sb.toString()
    }

    /**
     * Fields are written in a fixed order, and the Parcel constructor reads them back in that same
     * order. Adding, removing or reordering a field means changing both places together, or values
     * land in the wrong properties.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeValue(sessionId)
        out.writeValue(confirmationCode)
        out.writeValue(publicKey)
        out.writeValue(imsi)
        out.writeValue(osType)
        out.writeValue(osVersion)
        out.writeValue(deviceModel)
        out.writeValue(deviceProvider)
        out.writeValue(pushTokens)
    }

    /**
     * Returning 0 declares that the flattened data carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }
            
    private constructor(input: Parcel) : this() {
        // Each readValue consumes the next value written by writeToParcel, and the class loader
        // lets the parcel resolve the stored objects' classes. The last read casts to a non-null
        // list, which holds because pushTokens is never null when written.
        sessionId = input.readValue(RegConf::class.java.classLoader) as String?
        confirmationCode = input.readValue(RegConf::class.java.classLoader) as String?
        publicKey = input.readValue(RegConf::class.java.classLoader) as String?
        imsi = input.readValue(RegConf::class.java.classLoader) as String?
        osType = input.readValue(RegConf::class.java.classLoader) as OsTypeEnum?
        osVersion = input.readValue(RegConf::class.java.classLoader) as String?
        deviceModel = input.readValue(RegConf::class.java.classLoader) as String?
        deviceProvider = input.readValue(RegConf::class.java.classLoader) as String?
        pushTokens = (input.readValue(PushToken::class.java.classLoader) as List<PushToken>).toMutableList()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes makes an instance equal only to an object of exactly the same
        // class.
        if (javaClass != other?.javaClass) return false

        other as RegConf

        // The list comparison checks push tokens element by element and in order, so the same
        // tokens in a different order make two objects unequal.
        if (sessionId != other.sessionId) return false
        if (confirmationCode != other.confirmationCode) return false
        if (publicKey != other.publicKey) return false
        if (imsi != other.imsi) return false
        if (osType != other.osType) return false
        if (osVersion != other.osVersion) return false
        if (deviceModel != other.deviceModel) return false
        if (deviceProvider != other.deviceProvider) return false
        if (pushTokens != other.pushTokens) return false

        return true
    }

    override fun hashCode(): Int {
        // Uses the same nine properties as equals, so equal objects get equal hashes. A null
        // contributes 0 and each step multiplies by 31. With every field null and an empty list,
        // result stays 0 until the last step, giving 31 * 0 + 1 = 1, because an empty list hashes
        // to 1.
        var result = sessionId?.hashCode() ?: 0
        result = 31 * result + (confirmationCode?.hashCode() ?: 0)
        result = 31 * result + (publicKey?.hashCode() ?: 0)
        result = 31 * result + (imsi?.hashCode() ?: 0)
        result = 31 * result + (osType?.hashCode() ?: 0)
        result = 31 * result + (osVersion?.hashCode() ?: 0)
        result = 31 * result + (deviceModel?.hashCode() ?: 0)
        result = 31 * result + (deviceProvider?.hashCode() ?: 0)
        result = 31 * result + pushTokens.hashCode()
        return result
    }

    private fun toIndentedString(o: Any?): String {
        if (o == null) {
            return "null"
        }
        // Indents every line after the first by four spaces, so "a\nb" becomes "a\n    b". A null
        // value prints as the literal text "null".
        return o.toString().replace("\n", "\n    ")
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RegConf> = object : Parcelable.Creator<RegConf> {
            override fun createFromParcel(input: Parcel): RegConf = RegConf(input)
            // Returns an array of the requested size with every slot null, for the caller to fill.
            override fun newArray(size: Int): Array<RegConf?> = arrayOfNulls(size)
        }
    }
}
