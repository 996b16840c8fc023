/*
 * Renders a list of passes as swipeable cards, grouped under section headers by pass type.
 * ListAdapter diffs each submitted list with the companion callback. onCreateViewHolder inflates a
 * card, and onBindViewHolder sets the header and then fills the icon and texts by pass type. Each
 * holder inflates its header from a ViewStub only when first needed and keeps the header binding
 * afterwards. Taps and deletions go to the PassListListener; a delete comes from either the
 * right-side view or a full swipe.
 */
package org.dalnevio.commonpass.android.adapter

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.zerobranch.layout.SwipeLayout
import org.dalnevio.commonpass.android.R
import org.dalnevio.commonpass.android.databinding.PassListHeaderBinding
import org.dalnevio.commonpass.android.databinding.PassListItemBinding
import org.dalnevio.commonpass.models.PassInfoContainer
import org.dalnevio.commonpass.models.PassType
import org.dalnevio.commonpass.models.vaccineDoses
import org.dalnevio.commonpass.models.name
import org.dalnevio.commonpass.models.originalTestDate
import org.dalnevio.commonpass.models.passDescription
import org.dalnevio.commonpass.models.testType
import org.dalnevio.commonpass.models.usingDays
import org.dalnevio.commonpass.models.vaccineType
import org.dalnevio.commonpass.testEvidenceStringFromMillis
import org.dalnevio.commonpass.testEvidenceStringFromString
import org.dalnevio.commonpass.validUntilTimestampFromMillis

class PassListAdapter(val context: Context, val listener: PassListListener) :
    ListAdapter<PassInfoContainer, PassListAdapter.PassViewHolder>(ruleCallback) {
    /**
     * Holds one card. Its click and swipe listeners are set once here and look up the item through
     * adapterPosition when the event fires, so a recycled holder acts on whatever item it is bound
     * to now.
     */
    inner class PassViewHolder(val passListItemBinding: PassListItemBinding) :
        RecyclerView.ViewHolder(passListItemBinding.root) {
        /**
         * Stays null until this holder's header stub is inflated. Only the inflate listener below
         * sets it, so null means no header view exists yet.
         */
        var passListHeaderBinding: PassListHeaderBinding? = null
        init {
            passListItemBinding.rightView.setOnClickListener {
                // NO_POSITION means the row is no longer bound to an item, so it has no pass
                // to delete.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    listener.onItemDeleted(getItem(adapterPosition))
                }
            }

            passListItemBinding.swipeLayout.setOnActionsListener(object :
                SwipeLayout.SwipeActionsListener {
                override fun onOpen(direction: Int, isContinuous: Boolean) {
                    // A full continuous swipe in direction 1 deletes the pass
                    if (direction == 1 && isContinuous && adapterPosition != RecyclerView.NO_POSITION) {
                              listener.onItemDeleted(getItem(adapterPosition))
                    }
                }

                override fun onClose() {}
            });

            // This listener runs inside stub.inflate(), so the binding is already set when that
            // call returns in updateDateHeaderVisibilityIfNecessary.
            passListItemBinding.stub.setOnInflateListener { stub, view ->
                passListHeaderBinding = PassListHeaderBinding.bind(view);
            }
        }

    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): PassViewHolder {
        val itemBinding =
            PassListItemBinding.inflate(LayoutInflater.from(viewGroup.context), viewGroup, false)
        return PassViewHolder(itemBinding)
    }

    override fun onBindViewHolder(
        holder: PassViewHolder, position: Int
    ) {
        val passListItemBinding = holder.passListItemBinding

        // The ambient shadow color property exists only from API 28, so older devices keep the
        // default shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            passListItemBinding.cardBackground.outlineAmbientShadowColor = Color.parseColor("#A2AFD6")
        }

        updateDateHeaderVisibilityIfNecessary(holder, position)

        val item = getItem(position)
        // The item is captured when the row is bound, while the index is read from adapterPosition
        // when the card is clicked.
        passListItemBinding.cardBackground.setOnClickListener { listener.onItemSelected(holder.adapterPosition, item) }
        if (item.passDetail.passType == PassType.FLIGHT.name) {
            populateFlightPass(passListItemBinding, item)
        } else if (item.passDetail.passType == PassType.TEST.name) {
            populateTestPass(passListItemBinding, item)
        } else if (item.passDetail.passType == PassType.VACCINE.name) {
            populateVaccinePass(passListItemBinding, item)
        }

        passListItemBinding.swipeLayout.setEnabledSwipe(true)
    }

    // Shows a section header only above the first pass of each pass type
    private fun updateDateHeaderVisibilityIfNecessary(holder: PassViewHolder, position: Int) {
        // Each header depends on the previous item. For types [FLIGHT, FLIGHT, TEST], positions 0
        // and 2 show a header and position 1 hides it. A list not grouped by type gets a header at
        // every change of type.
        val isFirst = position == 0
        val item = getItem(position)
        val previousItem = if (isFirst) {
            null
        } else {
            getItem(position - 1)
        }

        if (!isFirst && item.passDetail.passType == previousItem?.passDetail?.passType) {
            // A holder whose stub was never inflated has no header to hide.
            if (holder.passListHeaderBinding == null) return;
            holder.passListHeaderBinding!!.root.visibility = View.GONE
        } else {
            // A ViewStub can be inflated only once, so this null check limits inflation to the
            // holder's first header.
            if (holder.passListHeaderBinding == null) {
                holder.passListItemBinding.stub.inflate()
            }

            if (holder.passListHeaderBinding == null) return;
            holder.passListHeaderBinding!!.root.visibility = View.VISIBLE

            holder.passListHeaderBinding!!.root.text = getHeaderTextFromPass(item)
        }
    }

    /**
     * Any type other than the three known ones gets an empty header text.
     */
    private fun getHeaderTextFromPass(pass: PassInfoContainer): String {
        return if (pass.passDetail.passType == PassType.FLIGHT.name) {
            context.getString(R.string.travel_title)
        } else if (pass.passDetail.passType == PassType.TEST.name) {
            context.getString(R.string.tests_title)
        } else if (pass.passDetail.passType == PassType.VACCINE.name) {
            context.getString(R.string.vaccinations_title)
        } else {
            ""
        }
    }

    private fun populateFlightPass(binding: PassListItemBinding, pass: PassInfoContainer) {
        var drawableRes = R.drawable.ic_circle_flights
        binding.icon.setImageResource(drawableRes)
        // An empty description falls back to the general-use string.
        binding.title.text = if (pass.passDescription.isNotEmpty())
            pass.passDescription
        else
            context.getString(R.string.test_for_general_use)
        binding.subtitle.text = pass.name
        // With a positive timestamp, the date shows the valid_through label when usingDays is set
        // and the valid_until label otherwise, followed by the formatted timestamp. A zero or
        // negative timestamp leaves the date blank.
        binding.date.text =
            if (pass.passDetail.validUntilTimestamp > 0) "${
                if (pass.usingDays) context.getString(R.string.valid_through) else context.getString(
                    R.string.valid_until
                )
            } ${
                validUntilTimestampFromMillis(
                    pass.usingDays,
                    true,
                    pass.passDetail.validUntilTimestamp
                )
            }"
            else ""
    }

    private fun populateTestPass(binding: PassListItemBinding, pass: PassInfoContainer) {
        var drawableRes = R.drawable.ic_circle_lab
        binding.icon.setImageResource(drawableRes)
        binding.title.text = pass.testType
        binding.subtitle.text = pass.name
        binding.date.text =
            testEvidenceStringFromString(pass.originalTestDate)
    }

    private fun populateVaccinePass(binding: PassListItemBinding, pass: PassInfoContainer) {
        var drawableRes = R.drawable.ic_circle_vaccination
        binding.icon.setImageResource(drawableRes)
        binding.title.text = pass.vaccineType
        binding.subtitle.text = pass.name
        val doses = pass.vaccineDoses
        // Lists one dose per line, numbered from 1: two doses give "#1 <date>", a newline, then
        // "#2 <date>". isNotBlank checks what is already built, so no newline comes before the
        // first entry, and no doses give empty text.
        binding.date.text = buildString {
            doses.forEachIndexed { index, dose ->
                if (isNotBlank()) {
                    appendLine()
                }
                append("#${index + 1} ${testEvidenceStringFromMillis(dose.date)}")
            }
        }
    }

    companion object {
        private val ruleCallback = object : DiffUtil.ItemCallback<PassInfoContainer>() {
            override fun areItemsTheSame(
                oldItem: PassInfoContainer,
                newItem: PassInfoContainer
            ): Boolean {
                // Rows count as the same pass when their passDetail ids match, which lets DiffUtil
                // animate moves and changes instead of removing and re-adding.
                return oldItem.passDetail.id == newItem.passDetail.id
            }

            override fun areContentsTheSame(
                oldItem: PassInfoContainer,
                newItem: PassInfoContainer
            ): Boolean {
                // A row rebinds only when the policy short code changes or when the ids of the
                // evidence pairs' first elements change, compared as ordered lists. Edits to other
                // fields leave the row as drawn.
                return oldItem.passDetail.policyShortCode == newItem.passDetail.policyShortCode && setOf(
                    oldItem.evidenceSupportingFactsPairList.map { it.first.id }
                ) == setOf(
                    newItem.evidenceSupportingFactsPairList.map { it.first.id }
                )
            }
        }
    }


}
