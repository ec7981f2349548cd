/*
 * Shows a popup card for a nearby parking lot while driving, with its name, distance, address, up
 * to two price lines with the price in bold, and a reserve button that appears only when a parking
 * URL is available. Everything starts from assigning poiAroundData. Its setter stores the reserve
 * URL, binds the texts and then calls checkVisibility. checkVisibility shows the card only in
 * drive or safety view states while data is present, and reports the result to the delegate. Every
 * button handler ends by setting poiAroundData to null, and through the same setter this hides the
 * card.
 */
package com.brisavik.knsdk.popupinfo

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import com.brisavik.knsdk.R
import com.brisavik.knsdk.api.objects.KNPoiAroundData
import com.brisavik.knsdk.ui.databinding.PopupInfoParkingBinding
import com.brisavik.knsdk.formatting.StringFormatter
import com.brisavik.knsdk.livedata.BitmapCache
import com.brisavik.knsdk.livedata.TextBinder
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.ui.component.KNComponentPopupInfoSubViewDelegate
import com.brisavik.knsdk.ui.component.KNComponentView
import com.brisavik.knsdk.ui.view.KNNaviViewState
import com.brisavik.knsdk.ui.view.KNTextView

class PopupInfoParkingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                     defStyleAttr: Int = 0) : KNComponentView(context, attrs, defStyleAttr) {
    /**
     * Inflating with this view as the parent attaches the layout's views to this component when it
     * is constructed.
     */
    internal val binding: PopupInfoParkingBinding = PopupInfoParkingBinding.inflate(LayoutInflater.from(context), this)

    /**
     * This flag is read only inside the poiAroundData setter, so changing it takes effect the next
     * time different data is assigned.
     */
    var enableKakaoNaviGuide = false
    var poiAroundData: KNPoiAroundData? = null
        set(value) {
            // Assigning a value equal by == to the current one returns early, so nothing is
            // rebound and checkVisibility does not run again.
            if (field == value) return
            field = value
            // The URL is kept only when the guide flag is on. Null data or a disabled flag gives
            // null, which hides the reserve button.
            val parkingLotUrl = if (enableKakaoNaviGuide) value?.parkingLot?.parkingLotUrl else null
            applyParkingUrl(parkingLotUrl)
            // When value is null the text views keep their old content, and only checkVisibility
            // below changes what is shown.
            value?.let {
                when {
                    it.parkingLot == null -> binding.icon.setImageResource(R.drawable.ic_popup_parking)
                    it.parkingLot.launchScheme.isNullOrEmpty() ||
                            it.parkingLot.launchScheme == "null" -> binding.icon.setImageResource(R.drawable.ic_popup_parking)
                    else -> binding.icon.setImageResource(R.drawable.ic_popup_parking)
                }

                TextBinder.bind(binding.title, it.name)
                TextBinder.bind(binding.dist, it.distance)
                // The road-name address is preferred. The code falls back to addr when rnaddr is
                // null or empty.
                binding.address.text = if (!TextUtils.isEmpty(it.rnaddr)) it.rnaddr else it.addr

                // The first charge entry supplies the prefix (its name) and the bold part (its
                // value formatted with kn_around_price). A missing or empty charge list gives two
                // nulls and hides typeFirst.
                bindHighlightedText(it.parkingLot?.chargeList?.firstOrNull()?.name,
                    it.parkingLot?.chargeList?.firstOrNull()?.let { charge ->
                        StringFormatter.format(arrayOf<Any?>(charge.value), 1, context.getString(R.string.kn_around_price), "format(...)")
                    }, binding.typeFirst)

                // The second line is filled only when the list has at least two entries, so a
                // one-entry list hides typeSecond.
                bindHighlightedText(it.parkingLot?.chargeList?.takeIf { list -> list.size >= 2 }?.get(1)?.name,
                    it.parkingLot?.chargeList?.takeIf { list -> list.size >= 2 }?.let { list ->
                        StringFormatter.format(arrayOf<Any?>(list[1].value), 1, context.getString(R.string.kn_around_price), "format(...)")
                    }, binding.typeSecond)
            }
            // This runs for null as well, which is how clearing the data hides the card.
            checkVisibility()
        }

    var delegate: KNComponentPopupInfoSubViewDelegate? = null
    /**
     * Written only by applyParkingUrl and read by openParkingUrl.
     */
    private var parkingUrl: String? = null
    /**
     * The card is visible only in the five listed drive and safety states and only when
     * poiAroundData is set. Every other state gives GONE, and the delegate is notified on every
     * call, even when the visibility is unchanged.
     */
    override fun checkVisibility() {
        val naviBitmapCache: BitmapCache = NaviStateHolder.bitmapCache
        val viewState: KNNaviViewState = NaviStateHolder.naviViewState
        var _visibility = android.view.View.GONE

        when (viewState) {
            KNNaviViewState.DriveNormal,
            KNNaviViewState.DriveTouch,
            KNNaviViewState.DriveHighwayMode,
            KNNaviViewState.SafetyNormal,
            KNNaviViewState.SafetyTouch -> if (poiAroundData != null) {
                _visibility = android.view.View.VISIBLE
            }
            else -> Unit
        }
        visibility = _visibility
        val delegate = delegate
        delegate?.popupInfoSubViewDidChangedVisibility(this, _visibility == android.view.View.VISIBLE)
    }

    override fun setViewState() {}
    override fun setStatusBarHeight() {}
    override fun layoutSubViews() {}
    override fun setComponentValue() {}
    override fun setDarkMode() {}

    // Shows the prefix followed by the highlight in bold; hides the view when there is no text.
    private fun bindHighlightedText(prefix: String?, highlight: String?, textView: KNTextView) {
        // A null prefix counts as empty text.
        var fullText = prefix ?: ""

        if (highlight != null) {
            // A space is inserted only after a non-empty prefix. For example, prefix "A" and
            // highlight "B" give "A B", with the bold span from 2 to 3.
            fullText += if (!TextUtils.isEmpty(fullText)) " $highlight" else highlight
            val spannable = SpannableString(fullText)
            val start = fullText.indexOf(highlight)
            spannable.setSpan(StyleSpan(Typeface.BOLD), start, start + highlight.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            textView.text = spannable
        } else {
            textView.text = fullText
        }

        // The view is hidden only when both the prefix and the highlight are null or empty.
        textView.visibility = if (TextUtils.isEmpty(fullText)) View.GONE else View.VISIBLE
    }

    private fun applyParkingUrl(url: String?) {
        parkingUrl = url
        // A null or empty URL hides the reserve button.
        binding.btnReserve.visibility = if(parkingUrl.isNullOrEmpty()) View.GONE else View.VISIBLE
        addLayoutListener()
    }
    private var layoutListenerAdded = false
    private fun addLayoutListener() {
        if (layoutListenerAdded) return
        layoutListenerAdded = true
        binding.btnReserve.addOnLayoutChangeListener { view: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int ->
            onLayoutChanged(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
        }
    }

    // The button row holds three buttons while the reserve button is shown, two otherwise.
    private fun onLayoutChanged(view: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // With the reserve button gone the row divides its weight between two buttons. Otherwise
        // it divides it among three.
        if(binding.btnReserve.visibility == View.GONE){
            binding.btnConstraintLayout.weightSum = 2.0f
        } else{
            binding.btnConstraintLayout.weightSum = 3.0f
        }
        // Posting the request makes it run after the current layout pass instead of during it.
        binding.btnConstraintLayout.post { requestButtonLayout() }
    }

    /**
     * The buttons respond to clicks only after this wiring has run.
     */
    override fun initialize() {
        binding.btnAddVia.setOnClickListener { view -> onGoClick(view) }
        binding.btnReserve.setOnClickListener { view -> onShowClick(view) }
        binding.moveApp.setOnClickListener { view -> openParkingUrl(view) }
        binding.btnClose.setOnClickListener { view -> onCloseClick(view) }
        binding.close.setOnClickListener { view -> onHideClick(view) }
    }

    /**
     * All sizes come from dimension resources, so running this again after a density change
     * recomputes them in pixels.
     */
    override fun onDensityChanged() {
        with(binding) {
            icon.setSizeDimens(R.dimen.size_24, R.dimen.size_24)
            icon.applyMargins(start = R.dimen.size_16, top = R.dimen.size_20)
            title.applyMargins(start = R.dimen.size_8, end = R.dimen.size_16)
            title.setTextSizeRes(R.dimen.size_18)
            dist.applyMargins(top = R.dimen.size_6)
            dist.setTextSizeRes(R.dimen.size_19)
            address.applyMargins(top = R.dimen.size_5)
            address.setTextSizeRes(R.dimen.size_13)
            typeFirst.applyMargins(start = R.dimen.size_48, top = R.dimen.size_13, end = R.dimen.size_13)
            typeFirst.setTextSizeRes(R.dimen.size_15)
            typeSecond.applyMargins(start = R.dimen.size_48, end = R.dimen.size_13)
            typeSecond.setTextSizeRes(R.dimen.size_15)

            //Button
            btnConstraintLayout.setSizeDimens(height = R.dimen.size_56)
            btnAddVia.applyMargins(top = R.dimen.size_0_5)
            btnAddVia.setTextSizeRes(R.dimen.size_18)
            btnReserve.applyMargins(start = R.dimen.size_0_5, top = R.dimen.size_0_5)
            btnReserve.setTextSizeRes(R.dimen.size_18)
            btnClose.applyMargins(start = R.dimen.size_0_5, top = R.dimen.size_0_5)
            btnClose.setTextSizeRes(R.dimen.size_18)

            reserveLogo.setSizeDimens(R.dimen.size_32, R.dimen.size_32)
            btnLayout.setSizeDimens(height = R.dimen.size_56)
            moveApp.applyMargins(top = R.dimen.size_0_5, end = R.dimen.size_0_5)
            moveApp.setTextSizeRes(R.dimen.size_18)
            close.applyMargins(start = R.dimen.size_0_5, top = R.dimen.size_0_5)
            close.setTextSizeRes(R.dimen.size_18)
        }
    }

    private fun onShowClick(view: View?) {
        // Shows the reserve layout, whose moveApp button then opens the parking URL.
        binding.reserveLayout.visibility = VISIBLE
    }

    private fun requestButtonLayout() {
        binding.btnConstraintLayout.requestLayout()
    }

    /**
     * Does nothing while parkingUrl is null. Any exception from startActivity is swallowed, and
     * the finally block closes the reserve layout and clears the data whether or not the launch
     * succeeded.
     */
    private fun openParkingUrl(view: View) {
        parkingUrl?.let {
            val nextIntent = Intent(Intent.ACTION_VIEW, Uri.parse(parkingUrl))
            try {
                context.startActivity(nextIntent)
            } catch (e: Exception) {
            } finally {
                binding.reserveLayout.visibility = GONE
                poiAroundData = null
            }
        }
    }

    /**
     * Clears the data only; the reserve layout keeps its current visibility.
     */
    private fun onCloseClick(view: View) {
        poiAroundData = null
    }

    /**
     * Clears the data and also closes the reserve layout.
     */
    private fun onHideClick(view: View) {
        poiAroundData = null
        binding.reserveLayout.visibility = GONE
    }

    /**
     * The delegate receives the converted POI before the data is cleared, because the setter then
     * sets the field to null.
     */
    private fun onGoClick(view: View) {
        delegate?.popupInfoSubViewWillGoToGoal(poiAroundData!!.toKNPOI())
        poiAroundData = null
    }
}
