/*
 * Holds the current page's global, primary and secondary navigation names, each wrapped in a Name.
 * shouldPopulate checks a flat key map for any navigation key, the map constructor builds the
 * three Names, and merge folds a newer instance into this one.
 */
package com.torlelor.asset.quantum.core.model.state.content.view.currentpage

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

data class Navigation(
    // Name built from currPageNavGlobalName | Global navigation option
    @SerializedName("navGlobal")
    var navGlobal: Name? = null,

    // Name built from currPageNavPrimaryName | Primary navigation option
    @SerializedName("navPagePrimary")
    var navPagePrimary: Name? = null,

    // Name built from currPageNavSecondaryName | Secondary navigation option
    @SerializedName("navPageSecondary")
    var navPageSecondary: Name? = null
) : BaseModel() {
    companion object {
        /**
         * A key that is present with a null value still counts.
         */
        fun shouldPopulate(
            data: Map<String, Any?>
        ): Boolean = data.containsKey("currPageNavGlobalName") ||
                data.containsKey("currPageNavPrimaryName") ||
                data.containsKey("currPageNavSecondaryName")
    }

    /**
     * Every key yields a Name even when it is absent, so no field stays null; a value that is not
     * a String throws ClassCastException.
     */
    constructor(data: Map<String, Any?>) : this(
        Name(data["currPageNavGlobalName"] as String?),
        Name(data["currPageNavPrimaryName"] as String?),
        Name(data["currPageNavSecondaryName"] as String?)
    )

    /**
     * Only non-null fields of the argument replace this one's, so merging a map-built instance
     * replaces all three, even with Name(null).
     */
    fun merge(navigation: Navigation) {
        navigation.navGlobal?.let { navGlobal = it }
        navigation.navPagePrimary?.let { navPagePrimary = it }
        navigation.navPageSecondary?.let { navPageSecondary = it }
    }
}
