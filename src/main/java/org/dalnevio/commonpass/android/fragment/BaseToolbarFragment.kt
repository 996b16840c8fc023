/*
 * Gives fragments a shared toolbar whose colors, navigation icon and dropdown menu come from the
 * MenuConfig passed in by each subclass. In onViewCreated the toolbar menu is cleared and the
 * options menu is enabled, so onCreateOptionsMenu can inflate the dropdown into the toolbar. Next
 * the toolbar and status bar are styled, and then the attachLiveDataObservers hook runs. Clicks on
 * the toolbar menu go to menuClickHandler first, and items it does not claim fall back to
 * onOptionsItemSelected. launchEmail builds a support email whose subject depends on an error
 * code.
 */
package org.dalnevio.commonpass.android.fragment

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import co.touchlab.kermit.Kermit
import com.google.android.material.appbar.MaterialToolbar
import org.dalnevio.commonpass.android.R
import org.dalnevio.commonpass.android.extensions.navigateSafely
import org.dalnevio.commonpass.android.extensions.showConsentSummary
import org.dalnevio.commonpass.android.extensions.showFaq
import org.dalnevio.commonpass.android.extensions.showPrivacyPolicy
import org.dalnevio.commonpass.android.extensions.showTermsOfUse
import org.dalnevio.commonpass.commontrust.NotSatisfiedException
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

/**
 * Base fragment that implements custom menu items and options menu inflation for the Toolbar
 *
 * You can add new screens with their own menu requirements by creating a new MenuConfig
 */
abstract class BaseToolbarFragment(private val menuConfig: MenuConfig) : Fragment(), Toolbar.OnMenuItemClickListener {

    /**
     * Lazily injected through Koin and given the runtime class's simple name, so each subclass
     * logs under its own name.
     */
    protected val log: Kermit by inject { parametersOf(this::class.java.simpleName) }

    /**
     * refreshToolbarStyles maps this to the navigation icon: ARROW gives the back arrow, CLOSE
     * gives the close icon and NONE leaves no icon.
     */
    enum class NavigationOption {
        ARROW, CLOSE, NONE
    }

    /**
     * Toggles for base menu items
     */
    abstract class MenuConfig private constructor(
        val showChangeCode: Boolean,
        val showHome: Boolean,
        val showSupport: Boolean,
        val navigationOption: NavigationOption,
        val navigationBarColor: Int = R.color.CommonPassWhite,
    ) {

        /**
         * Menu configuration that shows all menu items with a back arrow
         */
        class WithHomeNavigation : MenuConfig(true, true, true, navigationOption = NavigationOption.ARROW)

        /**
         * Hides the change code and home items, shows support and uses the back arrow.
         */
        class CodeEntryScreen : MenuConfig(false, false, true, navigationOption = NavigationOption.ARROW)

        /**
         * Menu configuration that hides the change code and home items and shows no navigation icon
         */
        class WithoutHomeNavigation : MenuConfig(false, false, true, navigationOption = NavigationOption.NONE)

        /**
         * Shows change code and support, hides home and has no navigation icon. It uses the
         * background color instead of the white default for the toolbar and status bar.
         */
        class HomeScreen : MenuConfig(
            true,
            false,
            true,
            navigationOption = NavigationOption.NONE,
            navigationBarColor = R.color.CommonPassBackground,
        )

        /**
         * Menu configuration that displays all menu items without a navigation icon
         */
        class WithoutBackButton : MenuConfig(true, true, true, navigationOption = NavigationOption.NONE)

        /**
         * Shows all three items, with a close icon instead of an arrow.
         */
        class ScannerScreen : MenuConfig(true, true, true, navigationOption = NavigationOption.CLOSE)

        /**
         * Same items and icon as ScannerScreen, but colored with the background color.
         */
        class PassCardScreen : MenuConfig(
            true,
            true,
            true,
            navigationOption = NavigationOption.CLOSE,
            navigationBarColor = R.color.CommonPassBackground,
        )

        /**
         * Shows all three items and uses the close icon, the same settings as ScannerScreen.
         */
        class QrFullscreenScreen : MenuConfig(true, true, true, navigationOption = NavigationOption.CLOSE)

        /**
         * Hides only the customer support item and uses the back arrow.
         */
        class CustomerSupportScreen : MenuConfig(true, true, false, navigationOption = NavigationOption.ARROW)
    }

    /**
     * Defaults to the activity's toolbar. Subclasses may override this, and a null value turns the
     * styling and menu code into no-ops through the safe calls.
     */
    open val toolbar: MaterialToolbar? get() = getActivityToolbar()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Removes items left by a previous fragment before this fragment's menu is inflated.
        toolbar?.menu?.clear()
        // Enables onCreateOptionsMenu, which inflates the dropdown menu
        setHasOptionsMenu(true)
        refreshToolbarStyles()
        // Runs after styling, so observers that call refreshToolbarStyles or touch the toolbar see
        // it already configured.
        attachLiveDataObservers()
    }

    /**
     * Hook for subclasses that does nothing by default. It is called once per onViewCreated.
     */
    protected open fun attachLiveDataObservers() {}

    /**
     * The config's color is resolved once and used for both the status bar and the toolbar
     * background. The title and icon tint are always the blue color. This is public so callers can
     * reapply styles, and it needs an attached context because requireContext throws otherwise.
     */
    fun refreshToolbarStyles() {
        val navigationBarColor = ContextCompat.getColor(requireContext(), menuConfig.navigationBarColor)
        updateStatusBarColor(navigationBarColor)
        val textColor = ContextCompat.getColor(requireContext(), R.color.CommonPassBlue)
        val navigationDrawable = when (menuConfig.navigationOption) {
            NavigationOption.ARROW -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_back)
            NavigationOption.CLOSE -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_close)
            else -> null
        }
        styleToolbar(textColor, navigationBarColor, navigationDrawable)
    }

    /**
     * Inflate the standard menu items and customize based on individual screen menu config properties
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu parameter is ignored. Items are inflated into the toolbar's own menu, and this
        // fragment is registered as its click listener.
        addMenu(
            requireContext(), inflater, this,
            menuConfig.showChangeCode,
            menuConfig.showHome,
            menuConfig.showSupport,
        )
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Falls back to onOptionsItemSelected for items not handled by the base menu
     */
    override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
        // A non-null result from menuClickHandler means a base item handled the click. A null item
        // also makes the handler return null, so the !! then throws.
        return menuClickHandler(menuItem) ?: onOptionsItemSelected(menuItem!!)
    }

    /**
     * Inflate the dropdown menu XML/add listeners to menu items
     */
    private fun addMenu(
        context: Context,
        inflater: MenuInflater,
        menuItemClickListener: Toolbar.OnMenuItemClickListener,
        showChangeCode: Boolean = true,
        showHome: Boolean = true,
        showSupport: Boolean = true,
    ) {
        toolbar?.apply {
            // Clearing first keeps repeated calls from adding the dropdown items twice.
            menu.clear()
            // This is the three-dot looking icon (dropdown menu)
            overflowIcon = ContextCompat.getDrawable(context, R.drawable.ic_more_vert_blue)
            inflater.inflate(R.menu.dropdown_menu, menu)
            setOnMenuItemClickListener(menuItemClickListener)
            // Each findItem expects the id to exist in dropdown_menu, and only these three items
            // change visibility.
            menu.findItem(R.id.change_code).isVisible = showChangeCode
            menu.findItem(R.id.home).isVisible = showHome
            menu.findItem(R.id.customer_support).isVisible = showSupport
            // The version entry's title is the package's versionName formatted into
            // R.string.version.
            menu.findItem(R.id.version_number).apply {
                title = this@BaseToolbarFragment.resources.getString(
                    R.string.version,
                    requireContext().packageManager.getPackageInfo(requireContext().packageName, 0).versionName,
                )
            }
        }
    }

    /**
     * Each of the consistent menu items' onClickListeners
     */
    private fun menuClickHandler(item: MenuItem?): Boolean? {
        // Returns true when a base item consumed the click, or null for any other id so the caller
        // can fall back.
        return when (item?.itemId) {
            R.id.change_code -> {
                // Opens code entry with reentry set to true, through navigateSafely with this
                // fragment's logger.
                findNavController().navigateSafely(R.id.action_global_codeEntryFragment, bundleOf("reentry" to true), log)
                true
            }
            R.id.privacy_policy -> {
                showPrivacyPolicy()
                true
            }
            R.id.terms_of_service -> {
                showTermsOfUse()
                true
            }
            R.id.consent_summary -> {
                showConsentSummary()
                true
            }
            R.id.faq -> {
                showFaq()
                true
            }
            R.id.customer_support -> {
                // Opens the customer support destination with a plain navigate call.
                findNavController().navigate(R.id.action_global_customerSupportFragment)
                true
            }
            R.id.home -> {
                // The home item opens the organization list with no arguments.
                findNavController().navigateSafely(R.id.action_global_organizationListFragment, null, log)
                true
            }
            else -> null
        }
    }

    /**
     * Launches an email intent with default subject and body text launched from text field error codes
     */
    protected fun launchEmail(errorCode: String? = null) {
        val packageName = requireContext().packageName
        val packageManager = requireContext().packageManager
        // Package info supplies the versionName that is appended to the subject.
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        val intent = Intent(Intent.ACTION_SENDTO)
        // ACTION_SENDTO with a mailto: URI limits the chooser to email apps, and the recipient
        // comes from R.string.support_email.
        intent.data = Uri.parse("mailto:")
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.support_email)))
        val commonSubject = getString(R.string.common_pass)
        // The subject is chosen from the error code. For example, QR_NOT_RECOGNIZED's code becomes
        // "<common_pass> - <not recognized title> (<code>)", while null or an unknown code gives
        // "<common_pass> Support ".
        val emailTitle = when (errorCode) {
            // No new vaccination records error
            NotSatisfiedException.Companion.NotSatisfiedCodes.NO_NEW_VACCINATION_RECORDS.code -> {
                "$commonSubject - ${getString(R.string.error_no_new_vaccine_results_title)} ($errorCode)"
            }

            NotSatisfiedException.Companion.NotSatisfiedCodes.QR_NOT_RECOGNIZED.code -> {
                "$commonSubject - ${getString(R.string.error_qr_code_not_recognized_title)} ($errorCode)"
            }

            NotSatisfiedException.Companion.NotSatisfiedCodes.QR_NOT_SUPPORTED.code -> {
                "$commonSubject - ${getString(R.string.error_qr_file_not_supported_title)} ($errorCode)"
            }

            // This branch uses the no_record_found string, and its subject keeps a trailing space
            // before the version suffix.
            NotSatisfiedException.Companion.NotSatisfiedCodes.NO_EXPECTED_EVIDENCE.code -> {
                "$commonSubject - ${getString(R.string.no_record_found)} ($errorCode) "
            }

            else -> "$commonSubject Support "
        }
        // Final subject, for example: "<common_pass> Support  - v.<versionName> (Android)".
        intent.putExtra(
            Intent.EXTRA_SUBJECT,
            emailTitle + " - v." + packageInfo.versionName + " (Android)",
        )
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_body))
        // startActivity throws ActivityNotFoundException when no app can handle the intent.
        startActivity(intent)
    }

    /**
     * We directly modify the activity toolbar here since this fragment "changes" its style
     */
    private fun styleToolbar(toolbarTextColor: Int, toolbarColor: Int, navigationDrawable: Drawable?) {
        // Colors the toolbar directly, so the change lasts until another fragment restyles it.
        toolbar?.apply {
            setBackgroundColor(toolbarColor)
            setTitleTextColor(toolbarTextColor)
            // Style navigation drawable
            setNavigationIcon(navigationDrawable)
            navigationIcon?.apply {
                DrawableCompat.setTint(this, toolbarTextColor)
            }
        }
    }
}
