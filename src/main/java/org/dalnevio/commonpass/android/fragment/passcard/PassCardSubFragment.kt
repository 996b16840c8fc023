/*
 * Renders one pass onto the front-of-card layout: sample and vaccine flags, title, holder name,
 * birth date and government ID, validity, a details list and a QR code whose tap opens the QR code
 * screen. bind and setScrollListener store their argument and apply it at once only while a
 * binding exists, and onViewCreated replays whatever was stored, so callers may use either order.
 * populate fills every view from the pass, with showValidity deciding the expiry views.
 * startCountdown runs a per-second timer between onResume and onPause, and its finish calls
 * showValidity again. binding is null outside the view lifecycle, and the timer's callbacks reach
 * views only through it.
 */
package org.dalnevio.commonpass.android.fragment.passcard

import android.graphics.Bitmap
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import co.touchlab.kermit.Kermit
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import java.util.EnumMap
import org.dalnevio.commonpass.DateDuration
import org.dalnevio.commonpass.android.CustomBarcodeEncoder
import org.dalnevio.commonpass.android.R
import org.dalnevio.commonpass.android.adapter.DarkModeEvidenceViewAdapter
import org.dalnevio.commonpass.android.databinding.PassCardFrontBinding
import org.dalnevio.commonpass.android.extensions.navigateSafely
import org.dalnevio.commonpass.countdownStringFromMillis
import org.dalnevio.commonpass.dateOfBirthFromString
import org.dalnevio.commonpass.models.FactType
import org.dalnevio.commonpass.models.PassInfoContainer
import org.dalnevio.commonpass.models.PassType
import org.dalnevio.commonpass.models.SupportingFactDisplayData
import org.dalnevio.commonpass.models.administrationMethod
import org.dalnevio.commonpass.models.dateOfBirth
import org.dalnevio.commonpass.models.facility
import org.dalnevio.commonpass.models.facilityAddress
import org.dalnevio.commonpass.models.vaccineDoses
import org.dalnevio.commonpass.models.identification
import org.dalnevio.commonpass.models.name
import org.dalnevio.commonpass.models.passDescription
import org.dalnevio.commonpass.models.qrCodeString
import org.dalnevio.commonpass.models.testTimeMillis
import org.dalnevio.commonpass.models.testType
import org.dalnevio.commonpass.models.usingDays
import org.dalnevio.commonpass.models.vaccineType
import org.dalnevio.commonpass.testEvidenceStringFromMillis
import org.dalnevio.commonpass.validUntilTimestampFromMillis

/**
 * One page of the pass card: the front of one pass with its QR code. The pass and the scroll
 * listener may be given before the view exists; they are applied when it is created.
 */
class PassCardSubFragment : Fragment() {
    private val log: Kermit by lazy(
        PassCardSubFragmentKermitLookup(this, null, PassCardSubFragmentLogParameters)
    )
    private var binding: PassCardFrontBinding? = null
    private var pass: PassInfoContainer? = null
    private var scrollListener: NestedScrollView.OnScrollChangeListener? = null
    /**
     * On each resume the previous timer is cancelled and a new one stored; onPause cancels it, so
     * a timer ticks only while the page is resumed.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * 0 while there is no view.
     */
    val verticalScrollPosition: Int
        get() = binding?.scrollView?.scrollY ?: 0

    /**
     * Calling bind again repopulates every view, but the countdown keeps the old pass until the
     * next onResume restarts it.
     */
    fun bind(pass: PassInfoContainer) {
        this.pass = pass
        binding?.let { populate(it, pass) }
    }

    fun setScrollListener(listener: NestedScrollView.OnScrollChangeListener) {
        scrollListener = listener
        binding?.scrollView?.setOnScrollChangeListener(listener)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = PassCardFrontBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.let { b ->
            b.detailsRecyclerView.layoutManager = LinearLayoutManager(requireContext())
            // Set before populate runs, because populate submits the details through this adapter
            // and skips the list if the adapter is of another type.
            b.detailsRecyclerView.adapter = DarkModeEvidenceViewAdapter(requireContext())
            scrollListener?.let { b.scrollView.setOnScrollChangeListener(it) }
            pass?.let { populate(b, it) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Restarted on each resume, so the remaining time is recomputed from the clock instead of
        // continuing from a paused value.
        startCountdown()
    }

    override fun onPause() {
        countDownTimer?.cancel()
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the destroyed view is not held; afterwards bind and setScrollListener only
        // store their values and timer callbacks do nothing.
        binding = null
    }

    private fun populate(b: PassCardFrontBinding, pass: PassInfoContainer) {
        // Mapped once and reused for the icon, title, description, time-since-test and details
        // choices.
        val passType = PassType.toPassType(pass.passDetail.passType)
        b.sampleHeader.isVisible = pass.passDetail.isSample
        b.icnVaccination.isVisible = passType == PassType.VACCINE
        // Same title as the pass list's delete dialog: the description, else the general-use name.
        b.passCardTitle.text = pass.passDescription.ifEmpty {
            getString(
                if (passType == PassType.VACCINE) R.string.vaccination_pass_for_general_use
                else R.string.test_for_general_use
            )
        }
        // Vaccine passes show the vaccine type, others the test type; an empty value hides the
        // line.
        b.description.text = if (passType == PassType.VACCINE) pass.vaccineType else pass.testType
        b.description.isVisible = b.description.text.isNotEmpty()
        // Whole hours since the test was taken; vaccine passes and passes without a test date
        // show none.
        b.timeSinceTest.isVisible = passType != PassType.VACCINE && pass.testTimeMillis > 0
        if (b.timeSinceTest.isVisible) {
            b.timeSinceTest.text = getString(
                R.string.time_since_test,
                DateDuration(pass.testTimeMillis, System.currentTimeMillis()).hoursBetweenDates()
            )
        }

        b.name.text = pass.name
        // Label and value are hidden together when the pass carries no date of birth.
        val dateOfBirth = pass.dateOfBirth
        b.dateOfBirth.text = dateOfBirth?.let { dateOfBirthFromString(it) }
        b.dateOfBirth.isVisible = dateOfBirth != null
        b.dateOfBirthLabel.isVisible = dateOfBirth != null

        val identification = pass.identification
        // The four ID views show only together, and the not-provided note takes their place when
        // the pass has no identification.
        listOf(b.idTypeLabel, b.idType, b.jurisdictionLabel, b.jurisdiction).forEach {
            it.isVisible = identification != null
        }
        b.governmentIdNotProvided.isVisible = identification == null
        identification?.let {
            // Label and value are joined by a space, so a label "ID" with value "123" shows "ID
            // 123".
            b.idType.text = "${it.label} ${it.value}"
            b.jurisdiction.text = it.authority
        }

        showValidity(b, pass)

        val details = getDetails(pass, passType)
        (b.detailsRecyclerView.adapter as? DarkModeEvidenceViewAdapter)?.submitList(details)
        // The heading and the list are hidden together when no detail rows were built.
        b.detailsTextView.isVisible = details.isNotEmpty()
        b.detailsRecyclerView.isVisible = details.isNotEmpty()

        b.passId.text = pass.passDetail.id
        // Read once, so the drawn bitmap and the tap's navigation argument use the same string.
        val qrCodeString = pass.qrCodeString
        b.passQrCode.setImageBitmap(showQRCode(qrCodeString))
        // Going through navigateSafely, a tap made when the current destination no longer has this
        // action is logged instead of thrown.
        b.passQrCode.setOnClickListener {
            findNavController().navigateSafely(
                PassCardFragmentDirections.actionPassCardFragmentToQrCodeFragment(qrCodeString),
                log
            )
        }
    }

    /**
     * A valid-until timestamp of zero or below means the pass does not expire, so no date,
     * countdown or expired banner is shown.
     */
    private fun showValidity(b: PassCardFrontBinding, pass: PassInfoContainer) {
        val validUntil = pass.passDetail.validUntilTimestamp
        val expires = validUntil > 0
        // With validUntil 1000 and now 2000, expires and expired are both true: date and banner
        // show, countdown hides; with now 500 the countdown shows instead of the banner.
        val expired = expires && validUntil <= System.currentTimeMillis()
        b.validThrough.isVisible = expires
        b.validDate.isVisible = expires
        b.expiredBanner.isVisible = expired
        b.passCountdown.isVisible = expires && !expired
        if (expires) {
            // usingDays picks the "valid through" wording and is also passed to the date
            // formatter.
            b.validThrough.setText(if (pass.usingDays) R.string.valid_through else R.string.valid_until)
            b.validDate.text = validUntilTimestampFromMillis(pass.usingDays, true, validUntil)
        }
    }

    /**
     * Ticks every second while the page is resumed; when time runs out the page shows the pass
     * as expired.
     */
    private fun startCountdown() {
        val pass = pass ?: return
        val validUntil = pass.passDetail.validUntilTimestamp
        // A pass that does not expire gets no timer; showValidity has already hidden its countdown
        // view.
        if (validUntil <= 0) return
        countDownTimer?.cancel()
        // The length is the time left at resume; for a pass already past its end it is zero or
        // negative and the timer finishes at once, applying the expired state.
        countDownTimer = object : CountDownTimer(validUntil - System.currentTimeMillis(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // binding is read on every tick, so a tick after onDestroyView changes nothing.
                binding?.passCountdown?.text =
                    countdownStringFromMillis(millisUntilFinished, pass.passDetail.validUntilChronoUnit)
            }

            override fun onFinish() {
                // showValidity now sees the end time passed, hiding the countdown and showing the
                // expired banner.
                binding?.let { showValidity(it, pass) }
            }
        }.start()
    }

    /**
     * Vaccine passes list each dose, earliest first; other passes list the test and where it was
     * taken. The dark adapter has icons for exactly these fact types.
     */
    private fun getDetails(pass: PassInfoContainer, passType: PassType): List<SupportingFactDisplayData> =
        if (passType == PassType.VACCINE) {
            // The index gives the dose number: the first dose becomes "name #1", the second "name
            // #2".
            pass.vaccineDoses.mapIndexed { index, dose ->
                SupportingFactDisplayData(
                    FactType.VaccineShot,
                    "${dose.name} #${index + 1}",
                    testEvidenceStringFromMillis(dose.date)
                )
            }
        } else {
            // Each row is kept or dropped on its own: an empty test type drops the test row and an
            // empty facility the location row, so either can appear alone. The test row's body
            // joins the collection line and the test time with a newline, leaving out whichever is
            // absent.
            listOfNotNull(
                pass.testType.takeIf { it.isNotEmpty() }?.let { testType ->
                    SupportingFactDisplayData(
                        FactType.Test,
                        testType,
                        listOfNotNull(
                            pass.administrationMethod(getString(R.string.collected_by)),
                            pass.testTimeMillis.takeIf { it > 0 }?.let { testEvidenceStringFromMillis(it) }
                        ).joinToString("\n")
                    )
                },
                pass.facility.takeIf { it.isNotEmpty() }?.let { facility ->
                    SupportingFactDisplayData(FactType.Location, facility, pass.facilityAddress)
                }
            )
        }

    /**
     * Encodes the string as a 600 by 600 pixel QR bitmap drawn in the CommonPassBlack colour.
     */
    private fun showQRCode(qrCodeStr: String): Bitmap? {
        val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java)
        // The white background of the image view gives the quiet zone.
        hints[EncodeHintType.MARGIN] = 0
        return try {
            CustomBarcodeEncoder().encodeBitmap(
                qrCodeStr, BarcodeFormat.QR_CODE, 600, 600,
                hints.toMap(), ContextCompat.getColor(requireContext(), R.color.CommonPassBlack)
            )
        } catch (e: WriterException) {
            // The image stays empty.
            log.e(e, PassCardSubFragmentShowQRCodeLabel)
            null
        }
    }
}
