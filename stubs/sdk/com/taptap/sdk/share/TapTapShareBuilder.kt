// Stand-in for the base SDK's share to the TapTap store app: an ACTION_SEND intent to package "com.taptap".
package com.taptap.sdk.share

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager

class TapTapShareBuilder {
    private var title = ""
    private var contents = ""
    private var hashtagIds = ""
    private var groupLabelId = ""
    private var failUrl = ""
    private var footerImageUrls: List<String> = emptyList()

    fun addTitle(title: String) = apply { this.title = title }
    fun addContents(contents: String) = apply { this.contents = contents }
    fun addHashtagIds(ids: String) = apply { hashtagIds = ids }
    fun addGroupLabelId(id: String) = apply { groupLabelId = id }
    fun addFailUrl(url: String) = apply { failUrl = url }
    fun addFooterImageUrls(urls: List<String>) = apply { footerImageUrls = urls }

    fun build() = TapTapShare(
        Intent(Intent.ACTION_SEND)
            .setPackage(TapTapShare.STORE_PACKAGE)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, title)
            .putExtra(Intent.EXTRA_TEXT, contents)
            .putExtra("hashtag_ids", hashtagIds)
            .putExtra("group_label_id", groupLabelId)
            .putExtra("fail_url", failUrl)
            .putStringArrayListExtra("footer_image_urls", ArrayList(footerImageUrls))
    )
}

class TapTapShare internal constructor(private val intent: Intent) {

    /** 0 when the share was handed to the store app, -1 when the store app is not installed. */
    fun share(activity: Activity): Int {
        try {
            activity.packageManager.getPackageInfo(STORE_PACKAGE, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return -1
        }
        activity.startActivity(intent)
        return 0
    }

    internal companion object {
        const val STORE_PACKAGE = "com.taptap"
    }
}
