/*
 * Runs the banner for one position across every platform that offers a banner container.
 * refreshBanners asks each container to refresh with one shared timestamp. doShow collects loaded
 * candidates, picks the highest priority, destroys the previous ad and shows the winner here. When
 * refreshing is supported, each show posts a refresh after 10 s and, if none is pending, a re-show
 * after 30 s guarded by autoRefreshing. Otherwise the flag is set after the first successful show
 * and blocks later shows.
 */
package com.landevo.sdk.business.ads

import com.landevo.sdk.business.ads.BannerManager.AdPosition
import com.landevo.sdk.common.executor.MainExecutor
import com.landevo.sdk.common.logger.Logger2
import com.landevo.sdk.common.util.AppUtils
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class BannerPositionManager(private val position: AdPosition) {
    private var autoRefreshing = false
    private var currentBanner: LoadedAd? = null

    /**
     * Platforms without a banner are skipped, and the list is fixed on first use.
     */
    private val bannerList by lazy { AdPlatforms.platforms.mapNotNull { it.banner } }

    // 广告的位置
    fun getPosition(): AdPosition = position

    // 广告容器列表
    fun getBanners(): List<AdContainer> {
        return bannerList
    }

    // 刷新广告容器
    fun refreshBanners() {
        val now = AppUtils.now()
        bannerList.forEach { it.refresh(now) }
    }

    // 显示广告
    fun doShow(enableAutoRefresh: Boolean) {
        // 检查是否可以显示
        if (!AdFallback.isContainerVisible()) {
            Logger2.debug { "BannerManager doShow view is not visible" }
            return
        }

        // 检查是否正在自动刷新
        if (AdFallback.refreshSupported) {
            // A call passing false is dropped while a re-show is pending. The timer clears the
            // flag before its own call, and onResume passes true.
            if (!enableAutoRefresh && autoRefreshing) {
                Logger2.debug { "BannerManager doShow enableAutoRefresh autoRefreshing" }
                return
            }
        } else if (autoRefreshing) {
            Logger2.debug { "BannerManager doShow autoRefreshing" }
            return
        }

        // 显示广告
        val selected = selectBestBanner()?.also { banner ->
            currentBanner?.let {
                // 换了广告时,清理位置
                if (it.id != banner.id) {
                    AdFallback.clearPosition(position)
                }
                // The old ad is destroyed even when the winner has the same id; the position is
                // cleared first only when the id differs.
                it.container.destroyAd(it, position)
            }
            banner.container.show(banner, position)
            currentBanner = banner
        }

        // 刷新广告
        if (AdFallback.refreshSupported) {
            MainExecutor.postDelayed(10.0.toDuration(DurationUnit.SECONDS)) { refreshBanners() }
            Logger2.debug { "BannerManager autoRefreshing=$autoRefreshing" }
            if (!autoRefreshing) {
                autoRefreshing = true
                // Example: a show at 0 s posts a refresh at 10 s and a re-show at 30 s, which
                // posts the next pair. The cycle repeats every 30 s until the container is hidden.
                // Then doShow returns early and the chain stops with the flag false.
                MainExecutor.postDelayed(30.0.toDuration(DurationUnit.SECONDS)) {
                    autoRefreshing = false
                    doShow(false)
                }
            }
        } else if (selected != null) {
            autoRefreshing = true
        }
    }

    // 选择最佳广告
    private fun selectBestBanner(): LoadedAd? {
        val loadedList = mutableListOf<LoadedAd>()
        val now = AppUtils.now()
        for (container in bannerList) {
            container.collectCandidates(now, loadedList)
        }

        // With fewer than two candidates no ranking is updated.
        when (loadedList.size) {
            0 -> return null
            1 -> return loadedList.first()
        }

        // 按照优先级从高到低排序
        if (loadedList.size > 1) {
            loadedList.sortWith(BannerPriorityComparator())
        }

        // The winner is ranked against the runner-up, and every other candidate against the
        // winner; with priorities 5, 3 and 1, the 5 gets the 3's values and both others get the
        // 5's.
        val first = loadedList[0]
        val second = loadedList[1]
        loadedList.forEachIndexed { i, it ->
            if (i == 0) {
                it.setRankingAfter(second.priority, second.timestamp)
            } else {
                it.setRankingBefore(first.priority, first.timestamp)
            }
        }
        return first
    }


    // 按照优先级从高到低比较
    internal class BannerPriorityComparator : Comparator<LoadedAd> {
        override fun compare(o1: LoadedAd, o2: LoadedAd): Int {
            // The arguments are swapped to sort in descending order; sortWith is stable, so equal
            // priorities keep the order they were collected in.
            return compareValues(o2.priority, o1.priority)
        }
    }
}
