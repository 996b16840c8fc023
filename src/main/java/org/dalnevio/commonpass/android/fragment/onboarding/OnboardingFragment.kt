/*
 * Shows a three-page onboarding pager on first use, and otherwise forwards straight to the
 * organization list. onViewCreated registers the back callback, hides the continue button and asks
 * PassListViewModel whether onboarding was already shown. Only when it was not does
 * showOnboardingScreens set up the adapter, the tab indicators, the page listener and the button.
 * The continue button advances one page at a time; on the last page it navigates away, popping
 * this fragment, and records the flag. Back steps to the previous page until the first page, where
 * it hands control back to the activity.
 */
package org.dalnevio.commonpass.android.fragment.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayoutMediator
import org.dalnevio.commonpass.android.R
import org.dalnevio.commonpass.android.extensions.navigateSafely
import org.dalnevio.commonpass.android.fragment.BaseToolbarFragment
import org.dalnevio.commonpass.android.viewmodel.PassListViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class OnboardingFragment : BaseToolbarFragment(BaseToolbarFragment.MenuConfig.HomeScreen()) {
	/**
	 * Button labels indexed by page position. This list must have at least as many entries as the
	 * adapter has pages, or onPageSelected throws on the missing index.
	 */
	private lateinit var buttonStrings: List<String>
	/**
	 * Assigned only in showOnboardingScreens. onContinueClicked can read it because the click
	 * listener is attached after this is set.
	 */
	private lateinit var pagerAdapter: OnboardingViewPagerAdapter

	private val viewModel: PassListViewModel by viewModel()

	/**
	 * Enabled from creation. On page 0 it disables itself before re-dispatching back, so the
	 * activity's own handling runs instead of this callback again. On page 2, back moves to page
	 * 1.
	 */
	private val onBackPressedCallback = object : OnBackPressedCallback(true) {
		override fun handleOnBackPressed() {
			val viewPager = requireView().findViewById<ViewPager2>(R.id.onboarding_view_pager)
			if (viewPager.currentItem == 0) {
				isEnabled = false
				requireActivity().onBackPressed()
			} else {
				viewPager.currentItem = viewPager.currentItem - 1
			}
		}
	}

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		return inflater.inflate(R.layout.onboarding_fragment, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// Bound to the view lifecycle, so the callback is removed when the view is destroyed.
		requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, onBackPressedCallback)

		// Kept hidden until the pager is set up; on the already-shown path it stays hidden while
		// navigation leaves.
		view.findViewById<MaterialButton>(R.id.continue_button).visibility = View.INVISIBLE

		if (viewModel.getOnboardingShown()) {
			OnboardingFragmentDirections.actionOnboardingFragmentToOrganizationListFragment()
				.let {
					findNavController().navigateSafely(
						it, log
					)
				}
		} else {
			showOnboardingScreens()
		}
	}

	private fun showOnboardingScreens() {
		buttonStrings = listOf(
			resources.getString(R.string.next),
			resources.getString(R.string.next),
			resources.getString(R.string.onboarding_button_3)
		)
		pagerAdapter = OnboardingViewPagerAdapter(
			listOf(
				OnboardingViewPagerData.PageOne,
				OnboardingViewPagerData.PrivacyRelatedPage.PrivacyRelatedPageOne,
				OnboardingViewPagerData.PrivacyRelatedPage.PrivacyRelatedPageTwo,
			)
		)
		requireView().findViewById<ViewPager2>(R.id.onboarding_view_pager).adapter = pagerAdapter

		// Page indicator tabs are decorative only: not focusable by accessibility and not clickable
		TabLayoutMediator(
			requireView().findViewById(R.id.onboarding_tab_layout),
			requireView().findViewById(R.id.onboarding_view_pager)
		) { tab, _ ->
			tab.view.importantForAccessibility =
				View.IMPORTANT_FOR_ACCESSIBILITY_NO
			tab.view.isClickable = false
		}.attach()

		requireView().findViewById<ViewPager2>(R.id.onboarding_view_pager)
			.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
				override fun onPageSelected(position: Int) {
					super.onPageSelected(position)
					// Sets the label for the selected page; for example, position 2 shows
					// onboarding_button_3.
					requireView().findViewById<MaterialButton>(R.id.continue_button).let {
						it.text = buttonStrings[position]
					}
				}
			})

		requireView().findViewById<MaterialButton>(R.id.continue_button).let {
			it.visibility = View.VISIBLE
			it.setOnClickListener {
				onContinueClicked()
			}
		}
	}

	private fun onContinueClicked() {
		val page =
			requireView().findViewById<ViewPager2>(R.id.onboarding_view_pager).currentItem
		// The last index is itemCount - 1, so with three pages the finishing press happens on page
		// 2.
		if (page == pagerAdapter.itemCount - 1) {
			// Pops onboardingFragment inclusively, so back from the organization list does not
			// return to onboarding.
			val navOptions = NavOptions.Builder()
				.setPopUpTo(R.id.onboardingFragment, true)
				.build()
			findNavController().navigateSafely(
				R.id.organizationListFragment,
				null,
				navOptions,
				log
			)
			// Stored after the navigate call; on the next visit onViewCreated takes the skip
			// branch.
			viewModel.setOnboardingShown(true)
		} else {
			// Animated scroll; onPageSelected then updates the button label for the new page.
			requireView().findViewById<ViewPager2>(R.id.onboarding_view_pager)
				.setCurrentItem(page + 1, true)
		}
	}
}
