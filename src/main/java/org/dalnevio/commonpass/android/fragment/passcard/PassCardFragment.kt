/*
 * Shows the passes of one pass type as swipeable cards, starting at the index given in the
 * navigation arguments. onViewCreated hides the activity toolbar, sends both back paths to the
 * organization list, wires the pager and asks the view model to load passes. Each passInfoLiveData
 * emission rebuilds the adapter and the tab indicator. All page fragments report scrolling through
 * one shared listener, which extends or collapses the create-new-pass button. onDestroyView
 * restores the activity toolbar and drops the binding.
 */
package org.dalnevio.commonpass.android.fragment.passcard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayoutMediator
import java.lang.ref.WeakReference
import kotlin.LazyThreadSafetyMode
import org.dalnevio.commonpass.android.R
import org.dalnevio.commonpass.android.databinding.PassCardFragmentBinding
import org.dalnevio.commonpass.android.extensions.navigateSafely
import org.dalnevio.commonpass.android.extensions.updateExtendStateForVerticalScrollChange
import org.dalnevio.commonpass.android.fragment.BaseToolbarFragment
import org.dalnevio.commonpass.android.fragment.getActivityToolbar
import org.dalnevio.commonpass.android.viewmodel.PassCardViewModel
import org.dalnevio.commonpass.models.PassInfoContainer
import org.koin.androidx.viewmodel.ext.android.viewModel

class PassCardFragment: BaseToolbarFragment(MenuConfig.PassCardScreen()) {
    private val fragmentArgs by navArgs<PassCardFragmentArgs>()
    private val viewModel: PassCardViewModel by viewModel()
    /**
     * Set only between onCreateView and onDestroyView; every access uses ?. so late callbacks do
     * nothing once the view is gone.
     */
    private var binding: PassCardFragmentBinding? = null
    private var pagerAdapter: PassCardPagerAdapter? = null
    private var tabLayoutMediator: TabLayoutMediator? = null

    override val toolbar get() = binding?.toolbar

    /**
     * Shared by every page fragment the adapter creates, so scrolling on any page drives the
     * button's extend state from that page's scrollY.
     */
    private val scrollListener = NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
        binding?.bttnCreateNewPass?.let {
            it.updateExtendStateForVerticalScrollChange(scrollY)
        }
    }
    /**
     * The scroll listener fires only on scroll, so after a swipe the button would keep the
     * previous page's state. This callback reapplies it from the newly selected page's stored
     * position. If that fragment has not been recorded or has been collected, the lookup yields
     * null and nothing changes.
     */
    private val pageChangeCallback = object: ViewPager2.OnPageChangeCallback(){
        override fun onPageSelected(position: Int) {
            pagerAdapter?.positionFragmentMap?.get(position)?.get()?.let {
                binding?.bttnCreateNewPass?.updateExtendStateForVerticalScrollChange(it.verticalScrollPosition)
            }
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = PassCardFragmentBinding.inflate(
            inflater,
            container,
            false
        )
        return binding?.root
    }



    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Hidden so only this screen's own toolbar shows.
        getActivityToolbar()?.visibility = View.GONE

        // Bound to viewLifecycleOwner so the callback is removed with the view. System back and
        // the toolbar icon both go to navigateToHome instead of popping the back stack.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    navigateToHome()
                }
            }
        )
        toolbar?.setNavigationOnClickListener { navigateToHome() }

        configureViews()
        // Results arrive through passInfoLiveData and are handled in handlePassInfoResult.
        viewModel.observePassInfo(fragmentArgs.passType)

    }

    private fun configureViews(){
        binding?.let {
            it.passViewPager.registerOnPageChangeCallback(pageChangeCallback)
            it.bttnCreateNewPass.setOnClickListener {
                findNavController()
                    .navigateSafely(
                        PassCardFragmentDirections.actionPassCardFragmentToDataServicesFragment("")
                    )
            }
        }

    }

    private fun navigateToHome(){
        // The pass type is passed as its name string.
        findNavController().navigate(
            PassCardFragmentDirections
                .actionGlobalOrganizationListFragment(fragmentArgs.passType.name)
        )
    }

    override fun attachLiveDataObservers() {
        // Observed with viewLifecycleOwner so emissions stop reaching a destroyed view.
        viewModel.passInfoLiveData.observe(viewLifecycleOwner) {
            handlePassInfoResult(it)
        }
    }

    private fun handlePassInfoResult(passes: List<PassInfoContainer>){
        // A new adapter is built for every emission.
        pagerAdapter = PassCardPagerAdapter(
            this,
            passes
        )
        binding?.let {
            it.passViewPager.adapter = pagerAdapter
            // Tabs only act as page indicators. The mediator of an earlier emission is detached first.
            tabLayoutMediator?.detach()
            // The configuration callback makes each tab non-clickable and hides it from
            // accessibility services.
            tabLayoutMediator = TabLayoutMediator(it.passTabLayout, it.passViewPager){tab, _ ->
                tab.view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                tab.view.isClickable = false
            }.apply { attach() }

            // For example, three passes show three indicator tabs, while one pass or an empty list
            // hides the row.
            it.passTabLayout.visibility =
                if(passes.size > 1){
                    View.VISIBLE
                } else {
                    View.GONE
                }


            // -1 maps to the first page. Any other value is used as given; for example, 2 opens
            // the third pass without animation.
            if(fragmentArgs.selectedIndex == -1){
                it.passViewPager.setCurrentItem(
                    0,
                    false
                )
            } else {
                it.passViewPager.setCurrentItem(
                    fragmentArgs.selectedIndex,
                    false
                )
            }

        }



    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Undoes the hiding done in onViewCreated.
        getActivityToolbar()?.visibility = View.VISIBLE
        binding  = null
    }

    /**
     * Declared inner so createFragment can reach the outer scrollListener.
     */
    private inner class PassCardPagerAdapter(
        fa: Fragment,
        val passes: List<PassInfoContainer>
    ): FragmentStateAdapter(fa) {

        /**
         * Item IDs come from each pass's hashCode. getItemId and containsItem both read this list,
         * so FragmentStateAdapter identifies page fragments by pass content rather than by
         * position.
         */
        private var passIds = passes.map {
            it.hashCode().toLong()
        }
        /**
         * Weak references keep this map from holding destroyed page fragments alive. A recreated
         * position overwrites its entry.
         */
        val positionFragmentMap = mutableMapOf<Int, WeakReference<PassCardSubFragment?>>()

        override fun getItemId(position: Int): Long {
            return passIds[position]
        }

        override fun containsItem(itemId: Long): Boolean {
            return passIds.contains(itemId)
        }

        override fun getItemCount() = passes.size

        /**
         * Each new page gets its pass and the shared scroll listener, and is recorded for
         * pageChangeCallback.
         */
        override fun createFragment(position: Int) = PassCardSubFragment()
            .apply {
                bind(passes[position])
                setScrollListener(scrollListener)
                positionFragmentMap[position] = WeakReference(this)
            }
    }
}
