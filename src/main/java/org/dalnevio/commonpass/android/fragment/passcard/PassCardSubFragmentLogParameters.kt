package org.dalnevio.commonpass.android.fragment.passcard

import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

// Parameters for the logger injected into PassCardSubFragment.
internal object PassCardSubFragmentLogParameters : Function0<ParametersHolder> {
  /**
   * Gives the logger a fixed "PassCardSubFragment" tag each time it is resolved.
   */
  override fun invoke(): ParametersHolder = parametersOf("PassCardSubFragment")
}
