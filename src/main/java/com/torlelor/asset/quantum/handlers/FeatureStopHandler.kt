/*
 * For featureStop events, defaults triggeredBy to user. It copies the flow's preference category
 * and selections into the packaged Operation, creating one when data had none. In afterEnterState
 * it resets the flow, after the base persistence rules.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.FlowModel
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.message.Operation

class FeatureStopHandler(data: Map<String, Any?>,
                         options: Map<EventOptions, Any?>?,
                         private val flowModel: FlowModel)
    : EventHandler("featureStop", data, options)
{

    override fun handleState(visit: Visit, state: State) {
        if (message.triggeredBy == null) message.triggeredBy = "user"

        // An Operation is created only when there is a preference to carry.
        if ((flowModel.preferenceCategory != null || flowModel.preferenceSelections != null) &&
                operation == null) {

            operation = Operation()
        }

        //Update operation fields with flowModel's values
        flowModel.preferenceCategory?.let { operation?.userPreferenceCategory = it }
        flowModel.preferenceSelections?.let { operation?.userPreferencesSelections = it }
    }

    override fun afterEnterState(visit: Visit, state: State) {
        super.afterEnterState(visit, state)
        flowModel.reset()
    }
}
