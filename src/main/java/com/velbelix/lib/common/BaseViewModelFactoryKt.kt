/*
 * Wraps a creator lambda in a BaseViewModelFactory for fragments and activities. The receiver only
 * scopes the call and is not used.
 */
package com.velbelix.lib.common

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

fun <T : ViewModel> Fragment.viewModelFactory(creator: () -> T): ViewModelProvider.Factory =
    BaseViewModelFactory<T>(creator)

fun <T : ViewModel> FragmentActivity.viewModelFactory(creator: () -> T): ViewModelProvider.Factory =
    BaseViewModelFactory<T>(creator)
