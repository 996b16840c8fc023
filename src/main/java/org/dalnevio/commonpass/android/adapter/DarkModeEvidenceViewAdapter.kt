/*
 * Variant of EvidenceViewAdapter that inflates the dark-mode row layout and maps fact types to its
 * own icon set, while keeping the base adapter's list diffing and view holder.
 */
package org.dalnevio.commonpass.android.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.google.android.material.textview.MaterialTextView
import org.dalnevio.commonpass.android.R
import org.dalnevio.commonpass.models.FactType
import org.dalnevio.commonpass.models.SupportingFactDisplayData

class DarkModeEvidenceViewAdapter(context: Context) :
    EvidenceViewAdapter(context) {


    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): EvidenceViewHolder {
        return LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.dark_mode_evidence_view_adapter, viewGroup, false)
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
        // Unlike the base adapter, this never changes the message view's visibility, so a null
        // detail leaves it as the layout declares it.
        holder.titleTextView.text = supportingResultData.header
        holder.messageTextView.text = supportingResultData.detail
        // Only vaccine shots, tests and locations get an icon. Every other type sets null, which
        // also clears an icon left on a recycled row.
        holder.imageView.setImageDrawable(when (supportingResultData.type) {
            FactType.VaccineShot -> ContextCompat.getDrawable(context, R.drawable.ic_vaccine)
            FactType.Test -> ContextCompat.getDrawable(context, R.drawable.ic_test)
            FactType.Location -> ContextCompat.getDrawable(context, R.drawable.ic_icon_location)
            else -> null
        })

    }

}
