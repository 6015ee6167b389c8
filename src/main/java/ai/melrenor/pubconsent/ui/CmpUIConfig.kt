/*
 * Holds one process-wide, mutable set of presentation settings: size, gravity, offsets, focus and
 * touch behaviour, the presentation type, the fragment container, the window animation and
 * back-press handling. Callers either assign fields directly or call a preset. Each preset
 * overwrites only size, gravity and the full-screen flag and leaves every other field as it was.
 * Settings persist between uses until reset restores the defaults. The presets that take a Context
 * get their heights from getAcceptableHeight, which enlarges the requested share of the screen
 * until it reaches a minimum pixel height.
 */
package ai.melrenor.pubconsent.ui

import ai.melrenor.pubconsent.OnBackPressCallback
import ai.melrenor.pubconsent.R

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

import androidx.annotation.Keep

@Keep
object CmpUIConfig {

    // Smallest popup height in pixels considered acceptable
    private const val MINIMUM_SIZE = 720

    // General PopupWindow Configuration
    var width: Int = ViewGroup.LayoutParams.MATCH_PARENT
    /**
     * MATCH_PARENT is a negative flag, not a pixel count, so width and height hold either that
     * flag or real pixel sizes.
     */
    var height: Int = ViewGroup.LayoutParams.MATCH_PARENT
    var popupInteractionBlockingOverlay: Boolean = false
    var isFocusable: Boolean = false
    var isOutsideTouchable: Boolean = false
    var backgroundDrawable: Drawable? = ColorDrawable(Color.TRANSPARENT)

    // Positioning and Offsets
    var positionGravity: Int = Gravity.BOTTOM
    var xOffset: Int = 0
    var yOffset: Int = 0

    // UI Type Configuration
    var uiType : CmpUIType = CmpUIType.POPUP
    var isFullScreen: Boolean = false

    // Fragment Container ID
    var fragmentContainerId: Int = View.NO_ID

    // Window Animations
    var windowAnimations: Int = R.style.FadeInAnimation

    // Activity Configuration
    var activityPreventBackPress: Boolean = true
    var backPressCallback: OnBackPressCallback? = null

    // Reset all properties to default values
    fun reset() {
        // Each value mirrors its field initializer, so a new field needs a matching line here.
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        popupInteractionBlockingOverlay = false
        isFocusable = false
        isOutsideTouchable = false
        backgroundDrawable = ColorDrawable(Color.TRANSPARENT)
        positionGravity = Gravity.BOTTOM
        xOffset = 0
        yOffset = 0
        uiType = CmpUIType.POPUP
        isFullScreen = false
        fragmentContainerId = View.NO_ID
        windowAnimations = R.style.FadeInAnimation
        activityPreventBackPress = true
        backPressCallback = null
    }

    /**
     * This is the only preset that sets isFullScreen to true; offsets, uiType and the other fields
     * keep their current values.
     */
    fun configureFullScreen() {
        isFullScreen = true
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        positionGravity = Gravity.CENTER
    }


    /**
     * Half-height presets start at 0.5 of the screen, which short screens raise; a 1000 px screen
     * gets 800 px.
     */
    fun configureHalfScreenBottom(context: Context) {
        height = getAcceptableHeight(context, 0.5f)
        width = ViewGroup.LayoutParams.MATCH_PARENT
        isFullScreen = false
        positionGravity = Gravity.BOTTOM
    }

    fun configureHalfScreenTop(context: Context) {
        height = getAcceptableHeight(context, 0.5f)
        width = ViewGroup.LayoutParams.MATCH_PARENT
        isFullScreen = false
        positionGravity = Gravity.TOP
    }


    /**
     * Width uses the raw ratio with no minimum, while height goes through getAcceptableHeight;
     * with the defaults on a 1080 x 2400 screen this gives 972 by 1920 px.
     */
    fun configureCenterScreen(context: Context, widthRatio: Float = 0.9f, heightRatio: Float = 0.8f) {
        width = (context.resources.displayMetrics.widthPixels * widthRatio).toInt()
        height = getAcceptableHeight(context, heightRatio)
        positionGravity = Gravity.CENTER
        isFullScreen = false
    }

    /**
     * Gives the same result as configureCenterScreen(context, 0.8f, 0.6f).
     */
    fun configureSmallCenterScreen(context: Context) {
        width = (context.resources.displayMetrics.widthPixels * 0.8f).toInt()
        height = getAcceptableHeight(context, 0.6f)
        positionGravity = Gravity.CENTER
        isFullScreen = false
    }


    fun configureLargeTopScreen(context: Context) {
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = getAcceptableHeight(context, 0.7f)
        positionGravity = Gravity.TOP
        isFullScreen = false
    }

    fun configureLargeBottomScreen(context: Context) {
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = getAcceptableHeight(context, 0.7f)
        positionGravity = Gravity.BOTTOM
        isFullScreen = false
    }

    fun configureThirdScreenCenter(context: Context) {
        height = getAcceptableHeight(context, 0.3f)
        width = ViewGroup.LayoutParams.MATCH_PARENT
        isFullScreen = false
        // CENTER_VERTICAL centres only vertically, unlike the centre presets above, which use
        // CENTER.
        positionGravity = Gravity.CENTER_VERTICAL
    }

    fun configureThirdScreenTop(context: Context) {
        height = getAcceptableHeight(context, 0.3f)
        width = ViewGroup.LayoutParams.MATCH_PARENT
        isFullScreen = false
        positionGravity = Gravity.TOP
    }

    fun configureThirdScreenBottom(context: Context) {
        height = getAcceptableHeight(context, 0.3f)
        width = ViewGroup.LayoutParams.MATCH_PARENT
        isFullScreen = false
        positionGravity = Gravity.BOTTOM
    }


    /**
     * Tries the ratio and three larger ones in steps of 0.1 and returns the first height of at
     * least MINIMUM_SIZE; on a 2000 px screen at 0.3 this gives 600 and then 800, so 800 is
     * returned.
     */
    private fun getAcceptableHeight(context: Context, heightRatio: Float): Int {
        val currentHeight = context.resources.displayMetrics.heightPixels
        val heightRatios = listOf(
            heightRatio,
            heightRatio + 0.1f,
            heightRatio + 0.2f,
            heightRatio + 0.3f
        )

        // When no candidate reaches 720 px, the full height is used: 1000 px at 0.3 gives only 300
        // to 600 px.
        return heightRatios
            .map {
                // Any ratio beyond the whole screen falls back to the full height
                if (it > 1f) currentHeight else (currentHeight * it).toInt()
            }
            .firstOrNull { it >= MINIMUM_SIZE } ?: currentHeight
    }


}
