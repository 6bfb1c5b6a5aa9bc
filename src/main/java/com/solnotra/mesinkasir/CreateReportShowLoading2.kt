package com.solnotra.mesinkasir

import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope

/**
 * Menampilkan ProgressBar dan menyembunyikan WebView selama laporan dibuat.
 */
internal class CreateReportShowLoading2(
  private val reportFragment: ReportFragment,
  completion: Continuation<Any?>?,
) : SuspendLambda(2, completion),
    Function2<CoroutineScope, Continuation<Unit>, Any?> {

    /**
     * Either view may be missing. Each is checked separately, so a null ProgressBar still lets the
     * WebView be hidden.
     */
    override fun invokeSuspend(`$result`: Any?): Any? {
      val progressBar: ProgressBar? = ReportFragment.getProgressBar(reportFragment)
      if (progressBar != null) {
        progressBar.setVisibility(View.VISIBLE)
      }
      val webView: WebView? = ReportFragment.getWebView(reportFragment)
      // The result is Unit, or null when there is no WebView.
      return if (webView == null) null else webView.setVisibility(View.GONE)
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
      // The value argument is ignored. The copy shares the same fragment.
      return CreateReportShowLoading2(reportFragment, completion as Continuation<Any?>)
    }

    override fun invoke(scope: CoroutineScope, completion: Continuation<Unit>): Any? {
      // The body runs to completion here and never returns a suspension marker.
      return (create(scope, completion) as CreateReportShowLoading2).invokeSuspend(Unit)
    }
}
