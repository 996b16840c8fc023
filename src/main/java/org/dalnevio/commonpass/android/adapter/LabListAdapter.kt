/*
 * Lists labs from a submitted list and always appends one help footer row after them, with a
 * separate click callback for each row kind. Item count and view type both derive from the lab
 * count. With three labs, positions 0 to 2 are labs, position 3 is the footer and the count is 4;
 * an empty list shows just the footer.
 */
package org.dalnevio.commonpass.android.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import org.dalnevio.commonpass.android.databinding.LabListHelpFooterBinding
import org.dalnevio.commonpass.android.databinding.LabListItemBinding
import org.dalnevio.commonpass.commontrust.models.Lab

class LabListAdapter(
    private val itemClickListener: (View) -> Unit,
    private val footerClickListener: (View) -> Unit
) :
    ListAdapter<Lab, RecyclerView.ViewHolder>(ruleCallback) {

    companion object {
        private const val TYPE_ITEM = 1
        private const val TYPE_FOOTER = 2
        /**
         * Labs are the same item when identifiers match. Contents also compare name, the only
         * field bound, so a change in any other Lab field does not rebind a row.
         */
        private val ruleCallback = object : DiffUtil.ItemCallback<Lab>() {
            override fun areItemsTheSame(oldItem: Lab, newItem: Lab): Boolean {
                return oldItem.identifier == newItem.identifier
            }

            override fun areContentsTheSame(oldItem: Lab, newItem: Lab): Boolean {
                return oldItem.identifier == newItem.identifier
                        && oldItem.name == newItem.name
            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_ITEM ->
                LabViewHolder(
                    LabListItemBinding.inflate(
                        LayoutInflater.from(viewGroup.context),
                        viewGroup,
                        false
                    )
                        .also {
                            // Listeners receive only the clicked view, not the lab or its
                            // position.
                            it.root.setOnClickListener { v -> itemClickListener(v) }
                        })

            else ->
                FooterViewHolder(
                    LabListHelpFooterBinding.inflate(
                        LayoutInflater.from(viewGroup.context),
                        viewGroup,
                        false
                    )
                        .also { it.root.setOnClickListener { v -> footerClickListener(v) } }
                )
        }
    }

    /**
     * Made public so other code can read a lab. The footer's position lies past the submitted list
     * and is not a valid argument here.
     */
    public override fun getItem(position: Int): Lab {
        return super.getItem(position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Footer holders are skipped because the footer has no data to bind.
        if (holder is LabViewHolder) {
            with(getItem(position)) {
                holder.binding.facilityTitle.text = name
            }
        }
    }

    // The last position is the help footer
    override fun getItemViewType(position: Int): Int {
        // super.getItemCount() is the lab count, which is exactly the one extra position that
        // getItemCount below adds.
        return if (position == super.getItemCount())
            TYPE_FOOTER
        else
            TYPE_ITEM
    }

    override fun getItemCount(): Int {
        return super.getItemCount() + 1
    }

    class FooterViewHolder(val binding: LabListHelpFooterBinding) :
        RecyclerView.ViewHolder(binding.root)

    class LabViewHolder(val binding: LabListItemBinding) :
        RecyclerView.ViewHolder(binding.root)
}
