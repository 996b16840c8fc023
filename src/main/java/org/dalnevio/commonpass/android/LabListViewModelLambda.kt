/*
 * Deferred factory that fetches a LabListViewModel from Koin only when invoked, using the stored
 * owner, qualifier and parameters.
 */
package org.dalnevio.commonpass.android

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import org.dalnevio.commonpass.android.viewmodel.LabListViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class LabListViewModelLambda(
    private val owner: ViewModelStoreOwner,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
): () -> ViewModel {
    override fun invoke(): ViewModel {
        // Because the lookup goes through the owner's ViewModel store, repeated calls with the
        // same owner can yield the same instance.
        return owner.getViewModel(qualifier, LabListViewModel::class, parameters)
    }
}
