/*
 * Mutable holder for one multi-step flow, covering its name, type, step position, completed steps,
 * preferences, account and transaction.
 */
package com.torlelor.asset.quantum.core.model

class FlowModel {
    var accountNumber: String? = null
    var currentStep: Int? = null
    var completedSteps: MutableList<String>? = null
    var name: String? = null
    var preferenceCategory: String? = null
    var preferenceSelections: List<String>? = null
    var stepName: String? = null
    var totalSteps: Int? = null
    var transactionId: String? = null
    var type: String? = null

    /**
     * Sets all ten fields to null, so the step counters read null rather than 0 afterward.
     */
    fun reset() {
        this.name = null
        this.type = null
        this.stepName = null
        this.totalSteps = null
        this.currentStep = null
        this.completedSteps = null
        this.transactionId = null
        this.preferenceCategory = null
        this.preferenceSelections = null
        this.accountNumber = null
    }
}
