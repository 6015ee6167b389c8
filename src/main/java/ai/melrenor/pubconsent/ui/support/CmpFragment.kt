/*
 * Places a given CmpWebView in a full-size FrameLayout styled from CmpUIConfig. It detaches the
 * WebView from any earlier parent before adding it and again when the view is destroyed, so one
 * WebView can move between layouts. Enter and exit animations are read from the style resource in
 * CmpUIConfig.windowAnimations.
 */
package ai.melrenor.pubconsent.ui.support

import ai.melrenor.pubconsent.ui.CmpUIConfig
import ai.melrenor.pubconsent.ui.CmpWebView
import android.content.Context
import android.content.res.TypedArray
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

class CmpFragment : Fragment() {
    private var webView: CmpWebView? = null

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        // Without an attached context the style can't be read, so the default animation is used.
        val context = context ?: return super.onCreateAnimation(transit, enter, nextAnim)

        val enterAnimationResId = getAnimationResourceId(context,  CmpUIConfig.windowAnimations, android.R.attr.windowEnterAnimation)
        val exitAnimationResId = getAnimationResourceId(context, CmpUIConfig.windowAnimations,android.R.attr.windowExitAnimation)

        return if (enter) {
            AnimationUtils.loadAnimation(context, enterAnimationResId)
        } else {
            AnimationUtils.loadAnimation(context, exitAnimationResId)
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Detach the WebView from the old parent layout if it is not null
        webView?.parent?.let {
            (it as ViewGroup).removeView(webView)
        }

        val mainLayout = FrameLayout(requireContext()).apply {
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            webView?.let { addView(it) }

            CmpUIConfig.backgroundDrawable?.let {
                background = it
            }

            isFocusable = CmpUIConfig.isFocusable
            // A clickable layout consumes touches so they don't reach views beneath; when outside
            // touches are allowed it is left unclickable and touches pass through.
            isClickable = !CmpUIConfig.isOutsideTouchable
        }

        return mainLayout
    }

    /**
     * The WebView is only removed here, not destroyed; whoever created the CmpWebView keeps it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Clean up by removing the WebView from its parent when the fragment is destroyed
        webView?.let { view ->
            (view.parent as? ViewGroup)?.removeView(view)
        }
    }

    /**
     * Reads one attribute from the given style; getResourceId returns 0 when the style doesn't set
     * it, and recycle must follow because TypedArray instances are pooled.
     */
    private fun getAnimationResourceId(
        context: Context,
        styleResId: Int,
        attributeId: Int
    ): Int {
        val attrs = intArrayOf(attributeId)
        val typedArray: TypedArray = context.obtainStyledAttributes(styleResId, attrs)
        val animationResourceId = typedArray.getResourceId(0, 0)
        typedArray.recycle()
        return animationResourceId
    }

    companion object {
        fun newInstance(cmpWebView: CmpWebView): CmpFragment {
            return CmpFragment().apply {
                // The WebView is kept in a plain field, not in the fragment's arguments.
                webView = cmpWebView
            }
        }
    }
}
