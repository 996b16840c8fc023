/*
 * Carries a title, a description and an error code for display on an error screen. One variant
 * copies all three values from the server error inside a ServerResult exception. The other two
 * load fixed title and message strings from resources, and the caller supplies the code.
 */
package org.dalnevio.commonpass.android.fragment

import android.content.res.Resources
import org.dalnevio.commonpass.android.R
import org.dalnevio.commonpass.commontrust.NotSatisfiedException

sealed class ErrorScreenInfo(val message: String, val description: String,
  val code: String) {

  class FromException(exception: NotSatisfiedException.ServerResult) :
      ErrorScreenInfo(exception.error.errorMessage, exception.error.errorDescription,
      exception.error.code)

  class CouldNotConnect(r: Resources, code: String) : ErrorScreenInfo(
      r.getString(R.string.error_couldnt_connect_title),
      r.getString(R.string.error_couldnt_connect_message),
      code)

  class SomethingWentWrong(r: Resources, code: String): ErrorScreenInfo(
      r.getString(R.string.error_something_went_wrong_title),
      r.getString(R.string.error_something_went_wrong_message),
      code)
}
