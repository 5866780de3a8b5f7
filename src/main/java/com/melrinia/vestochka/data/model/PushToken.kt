/*
 * Describes a device's push token together with its delivery type and a signature. It is exchanged
 * as JSON through Gson and passed between Android components as a Parcelable. The nested TypeEnum
 * goes through its own adapter, so it is serialized as its display string instead of its constant
 * name, and unknown strings map to null. The Parcel constructor reads token, type and sign back in
 * the order writeToParcel writes them.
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

class PushToken : Parcelable {
    /**
     * Push-токен
     */
    @SerializedName("token")
    var token: String? = null

    /**
     * Тип токена
     */
    @SerializedName("type")
    var type: TypeEnum? = null

    /**
     * Цифровая подпись
     */
    @SerializedName("sign")
    var sign: String? = null

    /**
     * Тип токена
     */
    @JsonAdapter(TypeEnum.Adapter::class)
    enum class TypeEnum(val value: String) {

        FIREBASE("Firebase"),
        APNS("APNs"),
        MQTT("MQTT");

        /**
         * Returns value, so output shows "APNs" rather than "APNS".
         */
        override fun toString(): String {
            return value
        }

        class Adapter : TypeAdapter<TypeEnum>() {
            @Throws(IOException::class)
            override fun write(jsonWriter: JsonWriter, enumeration: TypeEnum) {
                jsonWriter.value(enumeration.value)
            }

            @Throws(IOException::class)
            override fun read(jsonReader: JsonReader): TypeEnum? {
                // Unrecognised strings, including ones that differ only in letter case such as
                // "mqtt", yield null instead of an exception.
                return fromValue(jsonReader.nextString())
            }
        }

        companion object {
            /**
             * Scans every constant in a linear pass and compares value exactly.
             */
            fun fromValue(text: String): TypeEnum? {
                for (b in values()) {
                    if (b.value == text) {
                        return b
                    }
                }
                return null
            }
        }

    }

    constructor()

    /**
     * Reads token, type and sign in the order writeToParcel writes them. Any of them may be null.
     */
    private constructor(input: Parcel) {
        // readValue returns type as the enum constant, since writeValue stores an enum through its
        // Serializable form.
        token = input.readValue(javaClass.classLoader) as String?
        type = input.readValue(javaClass.classLoader) as TypeEnum?
        sign = input.readValue(javaClass.classLoader) as String?
    }

    fun token(token: String) {
        this.token = token
    }

    fun type(type: TypeEnum) {
        this.type = type
    }

    /**
     * Unlike token and type, sign accepts null.
     */
    fun sign(sign: String?) {
        this.sign = sign
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("class PushToken {\n")
        sb.append("    token: ").append(toIndentedString(token)).append("\n")
        sb.append("    type: ").append(toIndentedString(type)).append("\n")
        sb.append("    sign: ").append(toIndentedString(sign)).append("\n")
        sb.append("}")
        return sb.toString()
    }

    /**
     * Returns true only for an object of exactly this class with matching token, type and sign,
     * with nulls included.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PushToken

        if (token != other.token) return false
        if (type != other.type) return false
        if (sign != other.sign) return false

        return true
    }

    /**
     * An object with every field null hashes to 0. The type term uses the enum constant's
     * identity-based hash, so it can differ between processes.
     */
    override fun hashCode(): Int {
        var result = token?.hashCode() ?: 0
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + (sign?.hashCode() ?: 0)
        return result
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private fun toIndentedString(o: Any?): String {
        return if (o == null) {
            "null"
        } else {
            o.toString().replace("\n", "\n    ")
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order must match the Parcel constructor.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeValue(token)
        out.writeValue(type)
        out.writeValue(sign)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PushToken?> = object : Parcelable.Creator<PushToken?> {
            override fun createFromParcel(`in`: Parcel): PushToken? {
                return PushToken(`in`)
            }

            override fun newArray(size: Int): Array<PushToken?> {
                return arrayOfNulls(size)
            }
        }
    }
}
