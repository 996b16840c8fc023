/*
 * Describes the fixed set of onboarding pages as a sealed hierarchy: one first page with no data,
 * and two privacy pages that each carry resource IDs for a title, a subtitle and three
 * icon-and-text bullet points. Because the class is sealed, a `when` over its subtypes can be
 * exhaustive.
 */
package org.dalnevio.commonpass.android.fragment.onboarding

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import org.dalnevio.commonpass.android.R

sealed class OnboardingViewPagerData {
    /**
     * PageOne has no fields, so none of its content comes from this class.
     */
    object PageOne : OnboardingViewPagerData()

    /**
     * Bullet arguments come in pairs, a drawable and then its description string; swapping them
     * pairs the wrong icon with the wrong text. The annotations let lint flag a drawable ID passed
     * where a string ID is expected.
     */
    sealed class PrivacyRelatedPage(
        @StringRes val titleResId: Int,
        @StringRes val subtitleResId: Int,
        @DrawableRes val pointOneDrawable: Int,
        @StringRes val pointOneDescription: Int,
        @DrawableRes val pointTwoDrawable: Int,
        @StringRes val pointTwoDescription: Int,
        @DrawableRes val pointThreeDrawable: Int,
        @StringRes val pointThreeDescription: Int
    ) : OnboardingViewPagerData() {
        /**
         * Uses the page_2 and title_2 resources.
         */
        object PrivacyRelatedPageOne: PrivacyRelatedPage(
            R.string.onboarding_title_2,
            R.string.onboarding_subtitle_2,
            R.drawable.ic_onboarding_page_2_bullet_1,
            R.string.onboarding_page_2_bullet_1,
            R.drawable.ic_onboarding_page_2_bullet_2,
            R.string.onboarding_page_2_bullet_2,
            R.drawable.ic_onboarding_page_2_bullet_3,
            R.string.onboarding_page_2_bullet_3
        )
        /**
         * Uses the page_3 and title_3 resources.
         */
        object PrivacyRelatedPageTwo: PrivacyRelatedPage(
            R.string.onboarding_title_3,
            R.string.onboarding_subtitle_3,
            R.drawable.ic_onboarding_page_3_bullet_1,
            R.string.onboarding_page_3_bullet_1,
            R.drawable.ic_onboarding_page_3_bullet_2,
            R.string.onboarding_page_3_bullet_2,
            R.drawable.ic_onboarding_page_3_bullet_3,
            R.string.onboarding_page_3_bullet_3
        )
    }
}
