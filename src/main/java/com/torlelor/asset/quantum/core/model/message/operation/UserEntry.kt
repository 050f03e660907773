/*
 * Gathers entry, feedback and survey fields for an operation from a raw key-value map into twelve
 * nullable properties that Gson serializes under their own names. The map constructor reads twelve
 * keys, mostly prefixed op, and shouldPopulate returns true when any one of those same keys is
 * present, so a caller can tell whether building the object would give more than nulls.
 */
package com.torlelor.asset.quantum.core.model.message.operation

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

data class UserEntry(
    @SerializedName("text")
    var text: String? = null,
    @SerializedName("entryType")
    var entryType: String? = null,
    @SerializedName("pinType")
    var pinType: String? = null,
    @SerializedName("category")
    var category: String? = null,
    @SerializedName("feedback")
    var feedback: String? = null,
    @SerializedName("numeric")
    var numeric: Int? = null,
    @SerializedName("surveyId")
    var surveyId: String? = null,
    @SerializedName("questionId")
    var questionId: Int? = null,
    @SerializedName("feedbackId")
    var feedbackId: String? = null,
    @SerializedName("feedbackTarget")
    var feedbackTarget: String? = null,
    @SerializedName("questionType")
    var questionType: String? = null,
    @SerializedName("strValue")
    var strValue: String? = null
) : BaseModel() {
    /**
     * entryType is read from userName, while feedbackTarget and questionType use unprefixed keys.
     * numeric and questionId are cast to Int?, so a Double or Long value there throws
     * ClassCastException, and absent keys give null.
     */
    constructor(data: Map<String, Any?>) : this(
        text = data["opUserText"] as String?,
        entryType = data["userName"] as String?,
        pinType = data["opUserPinType"] as String?,
        category = data["opUserCat"] as String?,
        feedback = data["opUserFeedback"] as String?,
        numeric = data["opUserEntryNumeric"] as Int?,
        surveyId = data["opSurveyId"] as String?,
        questionId = data["opQuestionId"] as Int?,
        feedbackId = data["opFeedbackId"] as String?,
        feedbackTarget = data["feedbackTarget"] as String?,
        questionType = data["questionType"] as String?,
        strValue = data["opUserEntryStrValue"] as String?
    )

    companion object {
        // Presence is tested rather than value, so a key mapped to null still counts, and the keys
        // match those the constructor reads one for one.
        fun shouldPopulate(data: Map<String, Any?>): Boolean = data.containsKey("opUserText") ||
                data.containsKey("userName") ||
                data.containsKey("opUserPinType") ||
                data.containsKey("opUserCat") ||
                data.containsKey("opUserFeedback") ||
                data.containsKey("opUserEntryNumeric") ||
                data.containsKey("opSurveyId") ||
                data.containsKey("opQuestionId") ||
                data.containsKey("opFeedbackId") ||
                data.containsKey("feedbackTarget") ||
                data.containsKey("questionType") ||
                data.containsKey("opUserEntryStrValue")
    }
}
