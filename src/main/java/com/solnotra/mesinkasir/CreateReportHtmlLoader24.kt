package com.solnotra.mesinkasir

import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope

/**
 * Memuat HTML laporan ke WebView, lalu menampilkan WebView dan menyembunyikan ProgressBar.
 */
internal class CreateReportHtmlLoader24(
  private val reportFragment: ReportFragment,
  private val builder: StringBuilder,
  completion: Continuation<Any?>?,
) : SuspendLambda(2, completion),
    Function2<CoroutineScope, Continuation<Unit>, Any?> {

    /**
     * The WebView must exist when this runs. The `!!` throws NullPointerException before either
     * view's visibility changes, so the ProgressBar stays visible on failure.
     */
    override fun invokeSuspend(`$result`: Any?): Any? {
      val webView: WebView? = ReportFragment.getWebView(reportFragment)
      // The HTML is read from the builder only now, so anything appended before this step is
      // included. The asset base URL lets relative links in the HTML resolve to app assets.
      webView!!.loadDataWithBaseURL(
        "file:///android_asset/",
        builder.toString(),
        "text/html",
        "utf-8",
        null
      )

      // Hide Loading dan Show WebView
      val webView1: WebView? = ReportFragment.getWebView(reportFragment)
      if (webView1 != null) {
        webView1.setVisibility(View.VISIBLE)
      }
      val progressBar: ProgressBar? = ReportFragment.getProgressBar(reportFragment)
      // The result is Unit, or null when there is no ProgressBar.
      return if (progressBar == null) null else progressBar.setVisibility(View.GONE)
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
      // The value argument is ignored. The copy shares the same fragment and builder.
      return CreateReportHtmlLoader24(reportFragment, builder, completion as Continuation<Any?>)
    }

    override fun invoke(scope: CoroutineScope, completion: Continuation<Unit>): Any? {
      // The body runs to completion here and never returns a suspension marker.
      return (create(scope, completion) as CreateReportHtmlLoader24).invokeSuspend(Unit)
    }
}
