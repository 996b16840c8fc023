/*
 * Starts crash reporting and then sets up Koin with one module that the app resolves its
 * dependencies from. Singletons hold the app Context, the trust service, analytics and lab
 * authorization, and the view models are registered through Koin's viewModel DSL. Each Kermit
 * request gets its own tag and derives from one shared logger that writes to Logcat and forwards
 * breadcrumbs and handled errors to Bugsnag and New Relic.
 */
package org.dalnevio.commonpass.android

import android.app.Application
import android.content.Context
import co.touchlab.kermit.Kermit
import co.touchlab.kermit.LogcatLogger
import com.bugsnag.android.Bugsnag
import com.newrelic.agent.android.NewRelic
import org.dalnevio.commonpass.AnalyticsHelper
import org.dalnevio.commonpass.CrashLogger
import org.dalnevio.commonpass.LabAuthorizationDelegate
import org.dalnevio.commonpass.android.viewmodel.CodeEntryViewModel
import org.dalnevio.commonpass.android.viewmodel.DataServicesViewModel
import org.dalnevio.commonpass.android.viewmodel.LabListViewModel
import org.dalnevio.commonpass.android.viewmodel.PassCardViewModel
import org.dalnevio.commonpass.android.viewmodel.PassCreationViewModel
import org.dalnevio.commonpass.android.viewmodel.PassListViewModel
import org.dalnevio.commonpass.android.viewmodel.QRViewModel
import org.dalnevio.commonpass.commontrust.CommonTrustService
import org.dalnevio.commonpass.commontrust.attestation.AttestationAppInfo
import org.dalnevio.commonpass.createCommonTrustService
import org.dalnevio.commonpass.initKoin
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

class MainApp: Application() {
	override fun onCreate() {
		super.onCreate()

		// Runs before initKoin, so Bugsnag is already started before any Koin-built object can log
		// through the shared logger's breadcrumb hook.
		Bugsnag.start(this)


		initKoin {
			modules(
				module {
					single<Context> { this@MainApp }

					// Built on first request and then reused. The package name, version name and
					// version number in the attestation info are fixed literals, not values read
					// from the installed package.
					single<CommonTrustService> {
						createCommonTrustService(
							this,
							AttestationAppInfo(
								"org.thecommonsproject.android.commonpass",
								"1.7.1",
								12370
							)
						)
					}

					viewModel<CodeEntryViewModel> {
						CodeEntryViewModel(
							get(),
							get{ parametersOf("OnboardingViewModel") }
						)
					}

					viewModel<PassListViewModel> {
						PassListViewModel(
							get(),
							get(),
							get()
						)
					}

					viewModel<PassCardViewModel> {
						PassCardViewModel(get())
					}

					viewModel<LabListViewModel> {
						LabListViewModel(
							get(),
							get(),
							get(),
							get{ parametersOf("CommonTrustViewModel") }
						)
					}

					viewModel<DataServicesViewModel> {
						DataServicesViewModel(
							get(),
							get(),
							get(),
							get{ parametersOf("DataServicesViewModel") }
						)
					}

					viewModel<QRViewModel> {
						QRViewModel(
							get(),
							get(),
							get(),
							get{ parametersOf("QRViewModel") }
						)
					}

					viewModel<PassCreationViewModel> {
						PassCreationViewModel(get(), get{ parametersOf("PassCreationViewModel") } )
					}

					single<AnalyticsHelper> { AnalyticsHelperImpl() }

					single<LabAuthorizationDelegate> {
						LabAuthorizationDelegate(get(), get(), get(), get{ parametersOf("EvidenceHelper") })
					}

					// Shared base logger; each injected Kermit is tagged from it
					val baseLogger = Kermit(LogcatLogger(), CrashLogger(
								BuildConfig.DETAILED_ERRORS,
								{ Bugsnag.leaveBreadcrumb(it); NewRelic.recordBreadcrumb(it) },
								{ (it as? Exception)?.let { NewRelic.recordHandledException(it) } ?: NewRelic.recordHandledException(Exception(it)) }
					)
					).withTag("CommonPass")

					// The tag is the single parameter passed by the caller's parametersOf. A null
					// tag yields the base logger tagged "CommonPass", and any other tag, such as
					// "QRViewModel", yields a child logger. In the base logger, a non-Exception
					// throwable is wrapped in an Exception before it is sent to New Relic.
					factory<Kermit> { (tag: String?) ->
						tag?.let { baseLogger.withTag(it) } ?: baseLogger
					}
				}
			)
		}
	}
}
