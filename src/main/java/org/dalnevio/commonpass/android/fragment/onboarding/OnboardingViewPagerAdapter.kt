/*
 * Supplies the ViewPager2 pages. Position 0 uses the first-page layout with fixed resources, and
 * every later position uses the privacy layout filled from its data entry. getItemViewType returns
 * a layout resource id, and onCreateViewHolder inflates that id and picks the holder class from
 * it. onBindViewHolder then dispatches by holder type.
 */
package org.dalnevio.commonpass.android.fragment.onboarding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.dalnevio.commonpass.android.R

class OnboardingViewPagerAdapter(val data: List<OnboardingViewPagerData>) :
	RecyclerView.Adapter<OnboardingViewPagerAdapter.OnboardingViewHolder>() {

	/**
	 * Ignores its data entry; the title, subtitle and image always come from fixed resources.
	 */
	inner class PageOneViewHolder(val view: View) : OnboardingViewHolder(view) {
		fun bind() {
			view.findViewById<TextView>(R.id.title).apply {
				text = view.resources.getText(R.string.onboarding_title_1)
			}
			view.findViewById<TextView>(R.id.subtitle).apply {
				text = view.resources.getText(R.string.onboarding_subtitle_1)
			}
			view.findViewById<ImageView>(R.id.image_view).apply {
				setImageResource(R.drawable.ic_onboarding_1)
			}
		}
	}

	inner class PrivacyRelatedViewHolder(val view: View) : OnboardingViewHolder(view) {
		fun bind(data: OnboardingViewPagerData) {
			// Any entry that is not a PrivacyRelatedPage leaves the inflated views unchanged. In
			// the fragment's list only position 0 is such an entry, and it gets PageOneViewHolder
			// instead.
			if (data is OnboardingViewPagerData.PrivacyRelatedPage) {
				view.findViewById<TextView>(R.id.title).apply {
					text = view.resources.getText(data.titleResId)
				}

				view.findViewById<TextView>(R.id.subtitle).apply {
					text = view.resources.getText(data.subtitleResId)
				}
				view.findViewById<TextView>(R.id.point_one_description).let {
					it.setText(data.pointOneDescription)
				}

				view.findViewById<TextView>(R.id.point_two_description).let {
					it.setText(data.pointTwoDescription)
				}

				view.findViewById<TextView>(R.id.point_three_description).let {
					it.setText(data.pointThreeDescription)
				}

				view.findViewById<ImageView>(R.id.point_one_image).let {
					it.setImageResource(data.pointOneDrawable)
				}

				view.findViewById<ImageView>(R.id.point_two_image).let {
					it.setImageResource(data.pointTwoDrawable)
				}

				view.findViewById<ImageView>(R.id.point_three_image).let {
					it.setImageResource(data.pointThreeDrawable)
				}
			}
		}
	}


	abstract inner class OnboardingViewHolder(view: View) :
		RecyclerView.ViewHolder(view)

	// The view type is the layout resource id returned by getItemViewType
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OnboardingViewHolder {
		return LayoutInflater.from(parent.context).run {
			// Any view type other than the first-page layout gets the privacy holder, so another
			// layout id returned by getItemViewType would be bound as a privacy page.
			if (viewType == R.layout.onboarding_subfragment) {
				val view = inflate(viewType, parent, false)
				PageOneViewHolder(view)
			} else {
				val view = inflate(viewType, parent, false)
				PrivacyRelatedViewHolder(view)
			}
		}
	}

	override fun onBindViewHolder(holder: OnboardingViewHolder, position: Int) {
		if (holder is PageOneViewHolder) {
			holder.bind()
		} else if (holder is PrivacyRelatedViewHolder) {
			holder.bind(data[position])
		}
	}

	override fun getItemCount(): Int = data.size

	override fun getItemViewType(position: Int): Int {
		// Chosen by position, not by the entry's type. With the list PageOne,
		// PrivacyRelatedPageOne, PrivacyRelatedPageTwo, positions 1 and 2 get
		// fragment_onboarding_privacy.
		return if (position == 0) {
			R.layout.onboarding_subfragment
		} else {
			R.layout.fragment_onboarding_privacy
		}
	}
}
