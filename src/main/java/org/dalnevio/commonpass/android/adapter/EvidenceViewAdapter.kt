/*
 * Shows SupportingFactDisplayData items as rows with an icon, a header and an optional detail
 * line, built on ListAdapter so submitted lists are diffed before rows are updated. Rows are
 * matched across lists by header and type and rebound when any field differs. The class is open so
 * a subclass can swap the layout and icon mapping while reusing the holder and diff rules.
 */
package org.dalnevio.commonpass.android.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textview.MaterialTextView
import org.dalnevio.commonpass.android.R
import org.dalnevio.commonpass.models.FactType
import org.dalnevio.commonpass.models.SupportingFactDisplayData

open class EvidenceViewAdapter(val context: Context) :
    ListAdapter<SupportingFactDisplayData, EvidenceViewAdapter.EvidenceViewHolder>(ruleCallback) {


    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): EvidenceViewHolder {
        return LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.evidence_view_adapter, viewGroup, false)
            .let {
                EvidenceViewHolder(
                    it,
                    it.findViewById<ImageView>(R.id.evidence_image_view),
                    it.findViewById<MaterialTextView>(R.id.result_title),
                    it.findViewById<MaterialTextView>(R.id.result_message)
                )
            }
    }

    override fun onBindViewHolder(holder: EvidenceViewHolder, position: Int) {
        val supportingResultData = getItem(position)
        holder.titleTextView.text = supportingResultData.header
        holder.messageTextView.text = supportingResultData.detail
        // Visibility is set on every bind because holders are recycled: a row without detail hides
        // the line, and a later row with detail must show it again.
        holder.messageTextView.visibility = if (supportingResultData.detail == null) View.GONE else View.VISIBLE
        holder.imageView.setImageDrawable(
            when (supportingResultData.type) {
                FactType.User -> ContextCompat.getDrawable(context, R.drawable.ic_circle_user)
                FactType.Time -> ContextCompat.getDrawable(context, R.drawable.ic_circle_time)

                FactType.VaccineShot -> ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_circle_vaccination
                )

                // Test and Lab facts share the lab icon.
                FactType.Test, FactType.Lab -> ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_circle_lab
                )

                FactType.Location -> ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_circle_location
                )
                else -> ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_circle_time
                )
            }
        )

    }

    /**
     * Holds the child views looked up once at creation, so binding does not search the row's view
     * tree again.
     */
    class EvidenceViewHolder(
        itemView: View,
        val imageView: ImageView,
        val titleTextView: MaterialTextView,
        val messageTextView: MaterialTextView
    ) :
        RecyclerView.ViewHolder(itemView)

    companion object {
        private val ruleCallback =
            object : DiffUtil.ItemCallback<SupportingFactDisplayData>() {

                override fun areItemsTheSame(
                    oldItem: SupportingFactDisplayData,
                    newItem: SupportingFactDisplayData
                ): Boolean {
                    // Identity is header plus type. For example, two rows headed "Dose 1" with
                    // types VaccineShot and Test are separate items, while a row whose detail
                    // changes stays the same item and is only rebound.
                    return oldItem.header == newItem.header && oldItem.type == newItem.type
                }

                override fun areContentsTheSame(
                    oldItem: SupportingFactDisplayData,
                    newItem: SupportingFactDisplayData
                ): Boolean {
                    // Compares every field, so a change in detail alone rebinds a visible row.
                    return oldItem == newItem
                }
            }
    }
}
