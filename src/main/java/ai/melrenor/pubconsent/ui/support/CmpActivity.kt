/*
 * Full-screen activity that shows the shared CmpWebView held in CmpViewActivityType inside a frame
 * sized and positioned from CmpUIConfig. onCreate builds the layout, adds the WebView and stores a
 * weak reference to itself in CmpViewActivityType.currentActivity. onDestroy undoes both, but only
 * while that reference still points at this instance. closeActivity fades the layout out and then
 * finishes, and setup failures are reported through the static onErrorCallback instead of being
 * thrown.
 */
package ai.melrenor.pubconsent.ui.support

import ai.melrenor.pubconsent.OnErrorCallback
import ai.melrenor.pubconsent.R
import ai.melrenor.pubconsent.ui.CmpUIConfig
import ai.melrenor.pubconsent.ui.CmpWebView
import ai.melrenor.pubconsent.ui.view.CmpViewActivityType
import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import java.lang.ref.WeakReference

class CmpActivity : AppCompatActivity() {
    private var mainLayout: FrameLayout? = null
    private var contentLayout: FrameLayout? = null
    companion object {
        /**
         * Static so it can be set before the activity exists and read in onCreate; this class
         * never clears it.
         */
        @SuppressLint("StaticFieldLeak")
        var onErrorCallback: OnErrorCallback? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            mainLayout = FrameLayout(this).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                try {
                    val backgroundDrawable = CmpUIConfig.backgroundDrawable
                    // Only a ColorDrawable is applied, as its plain colour; any other drawable
                    // type leaves the outer layout without a background.
                    if (backgroundDrawable is ColorDrawable) {
                        setBackgroundColor(backgroundDrawable.color)
                    }
                }catch (_: Exception){

                }
            }
            contentLayout = FrameLayout(this).apply {
                layoutParams = FrameLayout.LayoutParams(
                    CmpUIConfig.width,
                    CmpUIConfig.height
                ).apply {
                    gravity = CmpUIConfig.positionGravity
                    // xOffset and yOffset go into the left and top margins; the right and bottom
                    // margins stay 0.
                    setMargins(
                        CmpUIConfig.xOffset,
                        CmpUIConfig.yOffset,
                        0,
                        0
                    )
                }

                // The same WebView instance is shared through CmpViewActivityType; if it still had
                // a parent, addView would throw and the catch below would report it as an error.
                CmpViewActivityType.cmpWebView?.let { addView(it) }
            }
            mainLayout!!.addView(contentLayout)
            setContentView(mainLayout)
            CmpViewActivityType.currentActivity = WeakReference(this)
        }catch (e: Exception){
            onErrorCallback?.onError("An error occurred initializing the app. "+ e.message)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // When activityPreventBackPress is set, the back press is consumed and the activity stays
        // open.
        if (CmpUIConfig.activityPreventBackPress) {
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Another CmpActivity may already have replaced currentActivity; this check keeps an older
        // instance's destruction from detaching the newer one's WebView.
        if (CmpViewActivityType.currentActivity?.get() === this) {
            // Detach the WebView from the parent FrameLayout if it is not null
            CmpViewActivityType.cmpWebView?.let {
                contentLayout?.removeView(it)
                mainLayout?.removeView(contentLayout)
                CmpViewActivityType.cmpWebView = null
            }
            CmpViewActivityType.currentActivity = null // Clear the reference
        }
    }

    fun closeActivity() {
        // Posted to the UI thread so callers on other threads can close the activity; finish runs
        // only after the fade-out ends.
        runOnUiThread {
            // Set the background of the window to transparent before starting the fade-out
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            // Load the fade-out animation and apply it to the mainLayout
            val fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out)
            mainLayout!!.startAnimation(fadeOutAnimation)
            mainLayout!!.visibility = View.INVISIBLE
            // Set up an animation listener to finish the activity after the animation ends
            fadeOutAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}

                override fun onAnimationEnd(animation: Animation?) {
                    finish() // Finish the activity after the fade-out animation ends
                    // Passing 0 gives the activity underneath no enter animation, while
                    // CmpUIConfig.windowAnimations is used as this activity's exit animation.
                    overridePendingTransition(0, CmpUIConfig.windowAnimations)
                }

                override fun onAnimationRepeat(animation: Animation?) {}
            })
        }
    }
}
