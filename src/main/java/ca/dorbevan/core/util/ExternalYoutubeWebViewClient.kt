/*
 * A WebViewClient that sends YouTube links to the YouTube app when it is installed and other links
 * to any external viewer, keeping a link in the WebView only when no app can open it. After each
 * page load it covers every iframe with a transparent link to the iframe's src, so a tap on an
 * embedded player becomes a navigation that shouldOverrideUrlLoading can route.
 */
package ca.dorbevan.core.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient

import ca.dorbevan.core.extension.packageExists

class ExternalYoutubeWebViewClient(var mContext: Context) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        val uri = Uri.parse(url)
        val res: Boolean
        // URIs such as mailto: or tel: have no host
        if (uri.host?.contains("youtube.com") == true) {
            res = viewYoutube(mContext, url)
        } else {
            res = false
            try {
                val i = Intent(Intent.ACTION_VIEW)
                i.data = uri
                mContext.startActivity(i)
                // Returning true tells the WebView that the external app took the URL; on
                // ActivityNotFoundException res stays false and the WebView loads the URL itself.
                return true
            } catch (e: ActivityNotFoundException) {
            }

        }
        return res
    }

    fun viewYoutube(context: Context, url: String): Boolean {
        return viewWithPackageName(context, url, "com.google.android.youtube")
    }

    fun viewWithPackageName(context: Context, url: String, packageName: String): Boolean {
        try {
            val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // The package is pinned only when packageExists reports it; otherwise any app that
            // handles ACTION_VIEW may open the link.
            if (context.packageExists(packageName)) viewIntent.setPackage(packageName)
            context.startActivity(viewIntent)
        } catch (e: Exception) {
            // If the first launch throws, it retries without a package; the result is false only
            // when both attempts fail.
            try {
                val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                context.startActivity(viewIntent)
            } catch (e1: Exception) {
                return false
            }
        }

        return true
    }

    override fun onPageFinished(view: WebView, url: String) {
        val javascript = "javascript:" +
                "var iframes = document.getElementsByTagName('iframe');" +
                "for (var i = 0, l = iframes.length; i < l; i++) {" +
                "   var iframe = iframes[i]," +
                "   a = document.createElement('a');" +
                "   a.setAttribute('href', iframe.src);" +
                "   d = document.createElement('div');" +
                "   d.style.width = iframe.offsetWidth + 'px';" +
                "   d.style.height = iframe.offsetHeight + 'px';" +
                "   d.style.top = iframe.offsetTop + 'px';" +
                "   d.style.left = iframe.offsetLeft + 'px';" +
                "   d.style.position = 'absolute';" +
                "   d.style.opacity = '0';" +
                "   d.style.filter = 'alpha(opacity=0)';" +
                "   d.style.background = 'black';" +
                "   a.appendChild(d);" +
                "   iframe.offsetParent.appendChild(a);" +
                "}"
        // Loading a javascript: URL runs the script in the current page.
        view.loadUrl(javascript)
        super.onPageFinished(view, url)
    }
}
