/*
 * A ViewModel factory that builds every requested model by calling one supplied lambda.
 */
package com.velbelix.lib.common

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class BaseViewModelFactory<T>(
    val creator: () -> T
) : ViewModelProvider.Factory {
    /**
     * modelClass is ignored, so callers must request the type creator returns, because the
     * unchecked cast does not check it.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <VM : ViewModel> create(modelClass: Class<VM>): VM =
        creator() as VM
}
