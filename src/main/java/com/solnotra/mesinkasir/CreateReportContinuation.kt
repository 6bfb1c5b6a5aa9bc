package com.solnotra.mesinkasir

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/** Menyimpan state fungsi suspend pembuat laporan; [invokeSuspend] melanjutkannya lewat [ReportFragment.loadReport]. */
internal class CreateReportContinuation(
  private val reportFragment: ReportFragment,
  completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {

    var savedState: Any? = null
    var result: Any? = null
    var labelBits: Int = 0

    /**
     * The resumed value is stored in result and read back by loadReport.
     */
    override fun invokeSuspend(`$result`: Any?): Any? {
        this.result = `$result`
        // Setting the sign bit marks this state as resumed, so loadReport reuses this object
        // instead of creating a new one.
        this.labelBits = this.labelBits or Integer.MIN_VALUE
        return ReportFragment.loadReport(reportFragment,this as Continuation<Unit>)
    }
}
