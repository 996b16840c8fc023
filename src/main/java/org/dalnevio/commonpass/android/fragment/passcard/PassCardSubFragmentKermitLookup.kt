/*
 * Wraps Koin's logger lookup as a Function0 so it can be passed around. The constructor stores the
 * component, qualifier and parameter supplier, and each invoke asks that component's default scope
 * for a Kermit with them, so nothing is resolved before the first call.
 */
package org.dalnevio.commonpass.android.fragment.passcard

import android.content.ComponentCallbacks
import co.touchlab.kermit.Kermit
import org.koin.android.ext.android.getDefaultScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves the Kermit logger from the default Koin scope of the given component.
class PassCardSubFragmentKermitLookup : Function0<Kermit> {
  private val callbacks: ComponentCallbacks

  private val qualifier: Qualifier?

  private val parameters: Function0<ParametersHolder>?

  constructor(
    callbacks: ComponentCallbacks,
    qualifier: Qualifier?,
    parameters: Function0<ParametersHolder>?
  ) {
    this.callbacks = callbacks
    this.qualifier = qualifier
    this.parameters = parameters
  }

  override fun invoke(): Kermit = callbacks.getDefaultScope().get(Kermit::class,
      qualifier, parameters)
}
