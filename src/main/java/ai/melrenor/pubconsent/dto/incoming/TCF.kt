/*
 * Models an incoming consent payload as a serializable data class, binding each property to a JSON
 * key through an explicit serial name, with publisher, purpose and vendor held as nested objects.
 */
package ai.melrenor.pubconsent.dto.incoming

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default or is nullable, so kotlinx.serialization decoding throws when any key
 * is missing or null; tcString and both status fields stay raw strings.
 */
@Serializable
data class TCF(
    @SerialName("cmpId")
    val cmpId: Int,
    @SerialName("cmpVersion")
    val cmpVersion: Int,
    @SerialName("gdprApplies")
    val gdprApplies: Boolean,
    @SerialName("tcfPolicyVersion")
    val tcfPolicyVersion: Int,
    @SerialName("tcString")
    val tcString: String,
    @SerialName("eventStatus")
    val eventStatus: String,
    @SerialName("cmpStatus")
    val cmpStatus: String,
    @SerialName("isServiceSpecific")
    val isServiceSpecific: Boolean,
    @SerialName("useNonStandardTexts")
    val useNonStandardTexts: Boolean,
    @SerialName("publisherCC")
    val publisherCC: String,
    @SerialName("purposeOneTreatment")
    val purposeOneTreatment: Boolean,
    @SerialName("publisher")
    val publisher: Publisher,
    @SerialName("purpose")
    val purpose: Purpose,
    @SerialName("vendor")
    val vendor: Vendor,
    @SerialName("specialFeatureOptins")
    val specialFeatureOptins: String
)
