/*
 * Models a feature's step-tracking state, serialized by Gson under the annotated names and also
 * buildable from a loosely typed map with different keys. The companion check tells whether a map
 * holds feature data, and the secondary constructor then copies those entries across.
 */
package com.torlelor.asset.quantum.core.model.message

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

data class Feature(
    @SerializedName("featureName") var featureName: String? = null,
    @SerializedName("featureType") var featureType: String? = null,
    @SerializedName("currentStep") var currentStep: Int? = null,
    @SerializedName("featureStepName") var featureStepName: String? = null,
    @SerializedName("numberOfSteps") var numberOfSteps: Int? = null,
    @SerializedName("completedSteps") var completedSteps: MutableList<String>? = null,
    @SerializedName("transactionId") var transactionId: String? = null,
    @SerializedName("featureStepChanged") var featureStepChanged: Boolean? = null,
    @SerializedName("accountNumber") var accountNumber: String? = null

) : BaseModel() {
    companion object {
        // True when the map carries at least one feature field.
        fun shouldPopulate(data: Map<String, Any?>): Boolean {
            // Only key presence is tested, so a key mapped to null still returns true and yields a
            // Feature whose fields are all null.
            return data.containsKey("msgFeatureName")
                    || data.containsKey("msgFeatureType")
                    || data.containsKey("msgFeatureCurrStep")
                    || data.containsKey("msgFeatureStepName")
                    || data.containsKey("msgFeatureNbrOfSteps")
                    || data.containsKey("msgFeatureTransactionId")
                    || data.containsKey("featureAccountNumber")
        }
    }
    /**
     * Each map key is read into its field by a cast: an absent key gives null, but a present value
     * of another type (for example a Long under msgFeatureCurrStep) throws ClassCastException.
     * completedSteps and featureStepChanged have no map key and stay null.
     */
    constructor(data: Map<String, Any?>) :
            this(
                featureName = data["msgFeatureName"] as String?,
                featureType = data["msgFeatureType"] as String?,
                currentStep = data["msgFeatureCurrStep"] as Int?,
                featureStepName = data["msgFeatureStepName"] as String?,
                numberOfSteps = data["msgFeatureNbrOfSteps"] as Int?,
                transactionId = data["msgFeatureTransactionId"] as String?,
                accountNumber = data["featureAccountNumber"] as String?,
            )
}
