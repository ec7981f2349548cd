/*
 * A TextView that picks one of eight bundled font resources from an XML index and can draw its
 * text with an outline and an optional drop shadow. The init block reads the font index, text
 * style and stroke settings from attributes, falling back to font 0 and no outline if reading
 * fails. onDraw first draws an outline pass in the stroke colour, then the normal fill pass on
 * top. Between passes it temporarily swaps the paint style and text colours and then restores
 * them.
 */
package com.brisavik.knsdk.ui.view

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.brisavik.knsdk.R

/**
 * SDK 폰트 종류와 외곽선(stroke), 외곽선 그림자 옵션을 지원하는 TextView
 */

open class KNTextView @JvmOverloads constructor(
    context: Context,
    val attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
): AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * Set only from XML attributes here. onDraw checks both flags to choose between no outline,
     * outline only, or outline with shadow.
     */
    private var strokeEnabled: Boolean = false
    private var strokeShadowEnabled: Boolean = false
    /**
     * Outline width in pixels, used as the paint's stroke width during the outline pass.
     */
    private var strokeWidth: Int = 0
    private var strokeColor: Int = 0

    init {
        if (attrs != null) {
            val typedArray: TypedArray = this.context.obtainStyledAttributes(attrs, R.styleable.KNTextView)
            try {
                val fontType = typedArray.getInt(R.styleable.KNTextView_naviFontType, 0)
                val style = typedArray.getInt(R.styleable.KNTextView_android_textStyle, 0)

                applyFont(fontType = fontType , style = style)

                strokeEnabled = typedArray.getBoolean(R.styleable.KNTextView_strokeEnable, false)
                strokeShadowEnabled = typedArray.getBoolean(R.styleable.KNTextView_strokeShadowEnable, false)
                strokeWidth = typedArray.getDimensionPixelSize(R.styleable.KNTextView_strokeWidth, 0)
                strokeColor = typedArray.getColor(R.styleable.KNTextView_strokeColor, ContextCompat.getColor(context, R.color.white))

            } catch (e: RuntimeException) {
                // Any attribute read error resets to font 0 with regular style and turns the
                // outline off.
                setKNTextViewTypeFace(naviFontType = 0)
                strokeEnabled = false
                strokeShadowEnabled = false
                strokeWidth = 0
                strokeColor = 0
            }
            typedArray.recycle()
        } else {
            setKNTextViewTypeFace(naviFontType = 0)
        }
    }

    fun applyFont(fontType: Int, style: Int) {

        // Indexes outside 0..7 fall back to the same font as index 0.
        val fontFamilyId = when (fontType) {
            0 -> R.font.notosanskr_regular
            1 -> R.font.notosanskr_medium
            2 -> R.font.notosanskr_bold
            3 -> R.font.roboto_regular
            4 -> R.font.roboto_medium
            5 -> R.font.roboto_bold
            6 -> R.font.pretendard_medium
            7 -> R.font.pretendard_semibold
            else -> R.font.notosanskr_regular
        }

        // Resources.getFont requires API level 26 or higher.
        val typeface = context.resources.getFont(fontFamilyId)
        setTypeface(typeface, style)
    }

    final override fun onDraw(canvas: Canvas) {

        // The outline pass is drawn first so the later fill pass covers the stroke's inner half,
        // leaving only its outer part visible.
        if (strokeEnabled && strokeShadowEnabled) {
            //Save the fill color
            val saveColor: ColorStateList = textColors
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = strokeWidth.toFloat()
            //shade draw
            paint.setShadowLayer(
                15.0f, //blur
                0.0f, //dx
                5.0f, //dy
                -1224736768//shadow color
            )

            //set stroke color
            setTextColor(strokeColor)
            super.onDraw(canvas)
            //restore the original fill paint
            paint.style = Paint.Style.FILL
            //clear the shadow
            paint.setShadowLayer(
                15.0f, //blur
                0.0f, //dx
                5.0f, //dy
                0x00FF0000//shadow color
            )

            // Restores the whole ColorStateList, not just the current colour, so state-dependent
            // text colours are kept.
            setTextColor(saveColor)
        } else if (strokeEnabled) {
            val saveColor = textColors
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = strokeWidth.toFloat()
            setTextColor(strokeColor)
            super.onDraw(canvas)
            paint.style = Paint.Style.FILL
            setTextColor(saveColor)
        }
        // Always runs. It is the only pass when the outline is off, and otherwise the fill pass
        // drawn over the outline.
        super.onDraw(canvas)
    }

    /**
     * @param naviFontType [0 : NotoSansKR Regular, 1 : NotoSansKR Medium, 2 : NotoSansKR Bold, 3 : Roboto Regular, 4 : Roboto Medium, 5 : Roboto Bold, 6 : Pretendard Medium, 7 : Pretendard SemiBold]
     */

    fun setKNTextViewTypeFace(naviFontType: Int) {
        applyFont(fontType = naviFontType, style = 0)
    }

    /**
     * Takes a colour resource id and resolves it, whereas the XML attribute already supplies a
     * resolved colour value.
     */
    fun setStrokeColor(color: Int) {
        this.strokeColor = ContextCompat.getColor(context, color)
        invalidate()
    }
}
