/*
 * Picks a browser activity that can host Custom Tabs. It builds a generic http VIEW/BROWSABLE
 * intent and asks PackageManager which activities handle it. It then returns the first one whose
 * package also resolves the CustomTabsService action. On Android M and later it tries the default
 * handlers first and then all handlers. On every version it finishes with an unflagged query, so
 * null means no candidate passed any pass.
 */
package com.galratix.android.lib.auth

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build

object CustomTabsResolver {

    private fun getCustomTabsSupportInfo(pm: PackageManager, candidates: List<ResolveInfo>): ResolveInfo? {
        for (candidate in candidates) {
            val serviceIntent = Intent()
            serviceIntent.action = "android.support.customtabs.action.CustomTabsService"
            serviceIntent.setPackage(candidate.activityInfo.packageName)
            // A non-null resolveService result means the candidate's package declares the service.
            // The first such candidate in list order wins, and an empty list gives null.
            if (pm.resolveService(serviceIntent, 0) != null) {
                return candidate
            }
        }
        return null
    }

    fun findSupportedCustomTabsBrowser(packageManager: PackageManager): ResolveInfo? {
        val intent = Intent()
                .setAction(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.fromParts("http", "", null))

        // 現在のデフォルトブラウザを取得
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val defaultViewHandlerInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            getCustomTabsSupportInfo(packageManager, defaultViewHandlerInfoList)?.let {
                return it
            }
            val allViewHandlerInfoList =
                    packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL)
            getCustomTabsSupportInfo(packageManager, allViewHandlerInfoList)?.let {
                return it
            }
        }

        // 対応したブラウザを取得
        val resolvedActivityInfoList = packageManager.queryIntentActivities(intent, 0)
        getCustomTabsSupportInfo(packageManager, resolvedActivityInfoList)?.let {
            return it
        }
        return null
    }
}
