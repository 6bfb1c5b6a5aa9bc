package com.solnotra.mesinkasir

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.Spinner
import androidx.appcompat.widget.ShareActionProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.view.plugin.cet.ClearableEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

// Fields, factory, and the best seller and customer parameter dialogs with their date pickers.
// Declared in the other parts of this class:
//   private suspend fun loadReport()
//   private inner class CsvWriterThread : Thread
class ReportFragment : Fragment() {
    /**
     * Held as a field so report loading can render into it; stays null until the view is set up,
     * so every use goes through a null check or !!.
     */
    private var webView: WebView? = null
    private var progressBar: ProgressBar? = null
    private var shareActionProvider: ShareActionProvider? = null
    private var startCalendar: Calendar? = null
    private var endCalendar: Calendar? = null
    private var dateFormat: SimpleDateFormat? = null
    private var preferences: SharedPreferences? = null
    private var shareIntent: Intent? = null
    private var csvWriterThread: CsvWriterThread? = null
    private var shareMenuItem: MenuItem? = null
    private var excelFile: File? = null
    private var currencyLabel: String? = null
    private var fragmentPosition = 0
    private var startDate: String? = null
    private var endDate: String? = null
    private var showCustomer = false
    /**
     * Report type codes count up by one from index1, so index1=1, dailyType=3, creditTrxType=5,
     * bestSellerType=8, customerType=10 and index13=13. Adding a type in the middle shifts every
     * code after it.
     */
    private val index1 = 1
    private val index2 = index1 + 1
    private val dailyType = index2 + 1
    private val index4 = dailyType + 1
    private val creditTrxType = index4 + 1
    private val buyingTrxType = creditTrxType + 1
    private val buyingSummaryType = buyingTrxType + 1
    private val bestSellerType = buyingSummaryType + 1
    private val index9 = bestSellerType + 1
    private val customerType = index9 + 1
    private val customerCreditType = customerType + 1
    private val index12 = customerCreditType + 1
    private val index13 = index12 + 1
    private var customerName = ""

    companion object {
        /**
         * Factory that passes the position in the "key_position" argument, so the fragment is
         * rebuilt with the same arguments after a configuration change.
         */
        fun newInstance(i: Int): ReportFragment {
            val fragment = ReportFragment()
            val args = Bundle()
            args.putInt("key_position", i)
            fragment.setArguments(args)
            return fragment
        }
    }

    // Date picker callback for the end date button of the report parameter dialog.
    private fun onEndDateSet(btnEndDate: Button, sdf: SimpleDateFormat, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // Changes endCalendar in place, so the value is shared with both parameter dialogs and
        // with whatever reads endCalendar later.
        val calendar = endCalendar
        calendar!![Calendar.YEAR] = year
        calendar[Calendar.MONTH] = monthOfYear
        calendar[Calendar.DAY_OF_MONTH] = dayOfMonth
        btnEndDate.text = sdf.format(calendar.time)
        // The button text uses the display format "dd MMM yyyy", while the stored endDate uses
        // dateFormat, which may differ. Keep the two formats apart.
        endDate = dateFormat!!.format(calendar.time)
        preferences!!.edit().putString("report_end_date", endDate).apply()
    }

    // Confirms the customer filter, stores it and reloads the report.
    private fun onCustomerFilterConfirmed(checkBoxCustomer: CheckBox, editTextCustomerName: ClearableEditText) {
        // Clears the share intent before the reload, so a file from the previous filter cannot be
        // shared.
        shareActionProvider!!.setShareIntent(null)
        showCustomer = checkBoxCustomer.isChecked
        preferences!!.edit().putBoolean("report_show_customer", showCustomer).apply()
        customerName = editTextCustomerName.text.toString()
        // The load runs on the IO dispatcher and is tied to the view lifecycle, so it is cancelled
        // when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            loadReport()
        }
    }

    private fun showBestSellerDialog() {
        val builder = AlertDialog.Builder(context)
        val view = requireActivity().layoutInflater.inflate(
            R.layout.report_fragment_best_seller_dialog, null
        )
        val btnStart = view.findViewById<Button>(R.id.buttonStart)
        val btnEnd = view.findViewById<Button>(R.id.buttonEnd)
        // This format is only for the button labels and follows the device locale. The persisted
        // dates use dateFormat instead.
        val sdf = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())

        //---------------------------------- Spinner ------------------------------------------//
        val spinnerOrderBy = view.findViewById<View>(R.id.spinnerOrderBy) as Spinner
        // Restores the last saved sort position; 0 is the first entry when nothing is stored.
        val selectedIndex = preferences!!.getInt("report_best_seller_order_by", 0)
        // Passing true animates the selection.
        spinnerOrderBy.setSelection(selectedIndex, true)

        // startCalendar and endCalendar must already be set before this dialog opens, or the !!
        // calls throw.
        btnStart.setText(sdf.format(startCalendar!!.time))
        btnEnd.setText(sdf.format(endCalendar!!.time))

        // The picker opens on the current startCalendar date, and its callback updates the
        // calendar, the label and the saved preference together.
        btnStart.setOnClickListener { v ->
            val datePickerDialog = DatePickerDialog(
                requireActivity(),
                { view, year, monthOfYear, dayOfMonth ->
                val calendar = startCalendar
                calendar!![Calendar.YEAR] = year
                calendar[Calendar.MONTH] = monthOfYear
                calendar[Calendar.DAY_OF_MONTH] = dayOfMonth
                btnStart.text = sdf.format(calendar.time)
                startDate = dateFormat!!.format(calendar.time)
                // Saving on every pick keeps the date even if the dialog is then cancelled.
                preferences!!.edit().putString("report_start_date", startDate).apply()
            },
                startCalendar!![Calendar.YEAR],
                startCalendar!![Calendar.MONTH],
                startCalendar!![Calendar.DAY_OF_MONTH]
            )
            datePickerDialog.show()
        }

        // Works like the start picker but on endCalendar. Nothing here checks that the end date is
        // not before the start date.
        btnEnd.setOnClickListener { v ->
            val datePickerDialog = DatePickerDialog(
                requireActivity(),
                { view, year, monthOfYear, dayOfMonth ->
                val calendar = endCalendar
                calendar!![Calendar.YEAR] = year
                calendar[Calendar.MONTH] = monthOfYear
                calendar[Calendar.DAY_OF_MONTH] = dayOfMonth
                btnEnd.text = sdf.format(calendar.time)
                endDate = dateFormat!!.format(calendar.time)
                preferences!!.edit().putString("report_end_date", endDate).apply()
            },
                endCalendar!![Calendar.YEAR],
                endCalendar!![Calendar.MONTH],
                endCalendar!![Calendar.DAY_OF_MONTH]
            )
            datePickerDialog.show()
        }

        builder.setTitle(R.string.parameter)
        builder.setView(view)
            .setPositiveButton(
                android.R.string.ok
            ) { dialog: DialogInterface?, which: Int ->
                preferences!!.edit()
                    .putInt("report_best_seller_order_by", spinnerOrderBy.selectedItemId.toInt())
                    .apply()
                // The report reloads only on OK. A cancel leaves the old report shown, even though
                // any picked dates were already saved.
                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                    loadReport()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun showCustomerDialog() {
        val builder = AlertDialog.Builder(context)
        val view = requireActivity().layoutInflater.inflate(
            R.layout.report_fragment_customer_dialog, null
        )
        val btnStart = view.findViewById<Button>(R.id.buttonStart)
        val btnEnd = view.findViewById<Button>(R.id.buttonEnd)
        val sdf = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())

        //---------------------------------- Spinner ------------------------------------------//
        val spinnerOrderBy = view.findViewById<View>(R.id.spinnerOrderBy) as Spinner
        // Uses its own preference key, so the customer sort order is kept apart from the best
        // seller sort order. Both dialogs share the same start and end dates.
        val selectedIndex = preferences!!.getInt("report_customer_order_by", 0)
        spinnerOrderBy.setSelection(selectedIndex, true)

        btnStart.setText(sdf.format(startCalendar!!.time))
        btnEnd.setText(sdf.format(endCalendar!!.time))

        btnStart.setOnClickListener { v ->
            val datePickerDialog = DatePickerDialog(
                requireActivity(),
                { view, year, monthOfYear, dayOfMonth ->
                val calendar = startCalendar
                calendar!![Calendar.YEAR] = year
                calendar[Calendar.MONTH] = monthOfYear
                calendar[Calendar.DAY_OF_MONTH] = dayOfMonth
                btnStart.text = sdf.format(calendar.time)
                startDate = dateFormat!!.format(calendar.time)
                preferences!!.edit().putString("report_start_date", startDate).apply()
            },
                startCalendar!![Calendar.YEAR],
                startCalendar!![Calendar.MONTH],
                startCalendar!![Calendar.DAY_OF_MONTH]
            )
            datePickerDialog.show()
        }

        btnEnd.setOnClickListener { v ->
            val datePickerDialog = DatePickerDialog(
                requireActivity(),
                { view, year, monthOfYear, dayOfMonth ->
                val calendar = endCalendar
                calendar!![Calendar.YEAR] = year
                calendar[Calendar.MONTH] = monthOfYear
                calendar[Calendar.DAY_OF_MONTH] = dayOfMonth
                btnEnd.text = sdf.format(calendar.time)
                endDate = dateFormat!!.format(calendar.time)
                preferences!!.edit().putString("report_end_date", endDate).apply()
            },
                endCalendar!![Calendar.YEAR],
                endCalendar!![Calendar.MONTH],
                endCalendar!![Calendar.DAY_OF_MONTH]
            )
            datePickerDialog.show()
        }

        builder.setTitle(R.string.parameter)
        builder.setView(view)
            .setPositiveButton(
                android.R.string.ok
            ) { dialog: DialogInterface?, which: Int ->
                preferences!!.edit()
                    .putInt("report_customer_order_by", spinnerOrderBy.selectedItemId.toInt())
                    .apply()
                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                    loadReport()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

}
