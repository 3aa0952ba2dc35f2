/*
 * Keeps transparent FrameLayouts that hold banner views: a full-width center strip and, only when
 * portrait is disabled, left and right halves nested inside it. attachContainers must run before
 * the rest, because showContainer dereferences the center container with !!. Every view is built
 * from ActivityHolder.activity, which must be non-null. showContainer sizes the strip to the
 * banner height, pins it to the top or bottom and adds it once to the activity's decor root view.
 * showAd and clearPosition then fill or empty one position, and hideContainer only makes the strip
 * invisible.
 */
package com.landevo.sdk.business.ads

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.landevo.sdk.business.ads.BannerManager.AdPosition
import com.landevo.sdk.common.ActivityHolder
import com.landevo.sdk.helper.DeviceInfo
import com.landevo.sdk.helper.ResourceHelper

/**
 * 广告视图容器基类
 */
abstract class AdViewContainer {
    open val refreshSupported = true

    open val adaptive = DeviceInfo.isAdaptiveDevice()

    private var centerContainer: FrameLayout? = null
    private var leftContainer: FrameLayout? = null
    private var rightContainer: FrameLayout? = null

    /**
     * Width to height in dp, of which only the height is read here. It is computed on first
     * access, so the activity must exist then, and it stays fixed afterwards: a tablet gets 90 dp
     * strips and a phone 50 dp.
     */
    open val sizeConfig: Pair<Int, Int> by lazy {
        if (DeviceInfo.isTablet(ActivityHolder.activity!!)) {
            728 to 90 // 平板广告尺寸
        } else {
            320 to 50 // 手机广告尺寸
        }
    }

    /**
     * Pixel width of the display, read only in the two-sided layout; each side takes half, so 1080
     * px gives two 540 px containers.
     */
    private var screenWidth = 0

    fun attachContainers(disablePortrait: Boolean) {
        centerContainer = FrameLayout(ActivityHolder.activity!!).apply {
            setBackgroundColor(Color.TRANSPARENT)
        }
        // The side containers are cleared on every attach, so in the single-banner layout any LEFT
        // or RIGHT call falls through the safe calls and does nothing.
        leftContainer = null
        rightContainer = null
        if (!disablePortrait) return
        screenWidth = ActivityHolder.activity!!.resources.displayMetrics.widthPixels
        leftContainer = FrameLayout(ActivityHolder.activity!!).apply {
            setBackgroundColor(Color.TRANSPARENT)
        }.apply {
            layoutParams = FrameLayout.LayoutParams(
                screenWidth / 2,
                ResourceHelper.dpToPx(ActivityHolder.activity!!, sizeConfig.second),
                Gravity.START
            )
        }
        rightContainer = FrameLayout(ActivityHolder.activity!!).apply {
            setBackgroundColor(Color.TRANSPARENT)
        }.apply {
            layoutParams = FrameLayout.LayoutParams(
                screenWidth / 2,
                ResourceHelper.dpToPx(ActivityHolder.activity!!, sizeConfig.second),
                Gravity.END
            )
        }
        // The sides are children of the center strip, so showing, hiding or positioning the strip
        // moves both banners together.
        centerContainer?.addView(leftContainer)
        centerContainer?.addView(rightContainer)
    }

    fun showContainer(isBottom: Boolean) {
        val gravityValue = if (isBottom) Gravity.BOTTOM else Gravity.TOP

        // Layout params are rebuilt unless they are already FrameLayout params with the wanted
        // gravity; a newly created container has none yet and takes the else branch.
        centerContainer!!.layoutParams.let {
            if (it is FrameLayout.LayoutParams) {
                if (it.gravity == gravityValue) {
                    // do nothing
                } else {
                    centerContainer!!.layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ResourceHelper.dpToPx(ActivityHolder.activity!!, sizeConfig.second),
                        gravityValue
                    )
                }
            } else {
                centerContainer!!.layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ResourceHelper.dpToPx(ActivityHolder.activity!!, sizeConfig.second),
                    gravityValue
                )
            }
        }
        centerContainer!!.visibility = View.VISIBLE
        // The container is added to the decor root only while it has no parent, since adding a
        // view that already has one throws.
        if (centerContainer!!.parent == null) {
            ActivityHolder.activity!!.window.decorView.rootView
                .let {
                    (it as ViewGroup).addView(centerContainer!!)
                }
        }
    }

    fun isContainerVisible(): Boolean {
        val container = this.centerContainer
        return container != null && container.visibility == View.VISIBLE
    }

    fun hideContainer() {
        // The view stays attached, so showContainer only has to make it visible again; until then
        // isContainerVisible reports false.
        centerContainer?.visibility = View.INVISIBLE
    }

    fun clearPosition(position: AdPosition) {
        when (position) {
            // In the two-sided layout the center's children are the side containers, so clearing
            // CENTER detaches them too.
            AdPosition.CENTER -> centerContainer?.removeAllViews()
            AdPosition.LEFT -> leftContainer?.removeAllViews()
            AdPosition.RIGHT -> rightContainer?.removeAllViews()
        }
    }

    /**
     * Each position holds at most one banner, because the old one is removed before the new one is
     * added.
     */
    fun showAd(bannerAd: View, position: AdPosition) {
        when (position) {
            AdPosition.CENTER -> {
                centerContainer?.visibility = View.VISIBLE
                centerContainer?.removeAllViews()
                centerContainer?.addView(bannerAd)
            }

            AdPosition.LEFT -> {
                leftContainer?.visibility = View.VISIBLE
                leftContainer?.removeAllViews()
                leftContainer?.addView(bannerAd)
            }

            AdPosition.RIGHT -> {
                rightContainer?.visibility = View.VISIBLE
                rightContainer?.removeAllViews()
                rightContainer?.addView(bannerAd)
            }
        }
    }

    fun setCenterContainer(container: FrameLayout?) {
        centerContainer = container
    }

    fun setLeftContainer(container: FrameLayout?) {
        leftContainer = container
    }

    fun setRightContainer(container: FrameLayout?) {
        rightContainer = container
    }

    fun getCenterContainer(): FrameLayout? {
        return centerContainer
    }

    fun getLeftContainer(): FrameLayout? {
        return leftContainer
    }

    fun getRightContainer(): FrameLayout? {
        return rightContainer
    }
}
