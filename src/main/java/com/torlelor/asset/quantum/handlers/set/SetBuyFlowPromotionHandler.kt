/*
 * Replaces the buy-flow part of the visit's promotion with one built from the whole data map,
 * creating the promotion first when the visit has none.
 */
package com.torlelor.asset.quantum.handlers.set

import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.visit.Promotion
import com.torlelor.asset.quantum.core.model.visit.promotion.BuyFlow
import com.torlelor.asset.quantum.handlers.SetHandler

/**
 *  This handler is used for setting promotion's buyflow related parameters.
 */
class SetBuyFlowPromotionHandler(data: Map<String, Any?>) : SetHandler("setBuyflowPromotionFields", data) {

    override fun handleSet(visit: Visit, state: State) {
        if (visit.promotion == null) {
            visit.promotion = Promotion()
        }
        // Any earlier buyflow is replaced outright on each call, not merged with the new fields.
        visit.promotion?.buyflow = BuyFlow(data)
    }
}
