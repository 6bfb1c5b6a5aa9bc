/*
 * Shows one report per tab. For the tab's report code and the saved date range it reads sales,
 * purchases, stock or customer totals, renders them as an HTML table in a WebView, and writes the
 * same rows to an .xls file. onViewCreated restores dates and options, then starts loadReport on
 * an IO coroutine, which switches to the main thread to show progress and then the finished page.
 * A report with rows sets exportFile and starts ExportThread; after writing the workbook it
 * invalidates the options menu, and onCreateOptionsMenu then attaches a share intent for that
 * file. Parameter dialogs save choices to SharedPreferences and reload the report.
 */
package com.solnotra.mesinkasir

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TableRow
import androidx.appcompat.widget.ShareActionProvider
import androidx.core.content.FileProvider
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.solnotra.mesinkasir.model.FileEditRequest
import com.view.plugin.cet.ClearableEditText
import de.greenrobot.event.EventBus
import java.io.File
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import jxl.Workbook
import jxl.WorkbookSettings
import jxl.write.Label
import jxl.write.Number
import jxl.write.NumberFormat
import jxl.write.WritableCellFormat
import jxl.write.WritableFont
import jxl.write.WritableWorkbook
import jxl.write.WriteException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// One report tab: builds the chosen report as HTML for the WebView and as an .xls file to share.
class ReportFragment : Fragment() {
    /**
     * Set in onCreateView. showLoading reaches it null-safely, but showReport, onPause and
     * onResume dereference it with !!, so none of those may run before the view exists.
     */
    private var webView: WebView? = null
    /**
     * Shown by showLoading while a report is being built and hidden again by showReport. Both
     * reach it only through null-checked access, so a layout without it still works.
     */
    private var progressBar: ProgressBar? = null
    /**
     * Taken from the share menu item each time onCreateOptionsMenu runs. onEventMainThread and
     * onCustomerFilterConfirmed dereference it with !!, so both depend on the menu having been
     * created first. Setting a new intent here replaces whatever the provider offered before.
     */
    private var shareActionProvider: ShareActionProvider? = null
    /**
     * Start and end of the report range as Calendar objects. onViewCreated creates them, and the
     * date pickers change them in place. They seed every picker and the dd MMM yyyy button labels,
     * so a date picked in one dialog shows up in the next dialog opened.
     */
    private var startCalendar: Calendar? = null
    private var endCalendar: Calendar? = null
    /**
     * yyyy-MM-dd pattern used for startDate, endDate and their stored preferences. This form
     * compares correctly as text against date_insert in the SQL. The dialogs use a separate dd MMM
     * yyyy format only for button labels.
     */
    private var dateFormat: SimpleDateFormat? = null
    /**
     * Default SharedPreferences, assigned in onViewCreated. Every dialog and every loadReport
     * branch reads its options through this field with !!, so nothing that touches it may run
     * before onViewCreated.
     */
    private var preferences: SharedPreferences? = null
    /**
     * ACTION_SEND intent for the current export. onCreateOptionsMenu rebuilds it from exportFile,
     * and onEventMainThread rebuilds it from the event's file. The provider holds whichever was
     * built last.
     */
    private var shareIntent: Intent? = null
    /**
     * Holds only the most recently started export. Each loadReport that finds rows starts a new
     * thread, and nothing joins or stops the earlier ones.
     */
    private var exportThread: ExportThread? = null
    /**
     * Share item from the latest menu inflation, kept so onEventMainThread can toggle its
     * visibility outside the menu callback.
     */
    private var shareMenuItem: MenuItem? = null
    /**
     * Target of the .xls export in the cache directory. loadReport assigns it just before starting
     * ExportThread, and the thread reads the field when it runs. An empty report deletes the file
     * and nulls the field. onCreateOptionsMenu shows the share item only while the field is
     * non-null.
     */
    private var exportFile: File? = null
    /**
     * Suffix added after every money column title in the HTML and export headers. It is built once
     * in onViewCreated from the currency setting, so a changed setting appears only after the view
     * is created again.
     */
    private var currencyLabel: String? = null
    /**
     * Report code from the key_position argument, compared with the constants below. It is -1 when
     * the argument is missing. Both -1 and 0 match no report in loadReport.
     */
    private var fragmentPosition = 0
    /**
     * Range bounds as yyyy-MM-dd text, written directly into the report SQL. The queries keep rows
     * with date_insert >= startDate and date_insert < datetime(endDate, '+1 days'), so the start
     * day and the whole end day are both included.
     */
    private var startDate: String? = null
    private var endDate: String? = null
    /**
     * When true, the selling, credit and pulsa reports add customer columns and fields. Restored
     * from report_show_customer in onViewCreated and saved again whenever the parameter dialog is
     * confirmed.
     */
    private var showCustomer = false
    /**
     * Report type codes count up by one from reportStock=1, so reportDaily=3, reportCredit=5,
     * reportBestSeller=8, reportCustomer=10 and reportProfit=13. Adding a type in the middle shifts every
     * code after it.
     */
    private val reportStock = 1
    private val reportMonthly = reportStock + 1
    private val reportDaily = reportMonthly + 1
    private val reportSelling = reportDaily + 1
    private val reportCredit = reportSelling + 1
    private val reportBuying = reportCredit + 1
    private val reportIncome = reportBuying + 1
    private val reportBestSeller = reportIncome + 1
    private val reportProduct = reportBestSeller + 1
    private val reportCustomer = reportProduct + 1
    private val reportCustomerCredit = reportCustomer + 1
    private val reportPulsa = reportCustomerCredit + 1
    private val reportProfit = reportPulsa + 1
    /**
     * Name filter typed in the parameter dialog. Only reportCustomerCredit uses it, as a LIKE
     * pattern, and an empty value means no filter. loadReport trims it before use.
     */
    private var customerName = ""

    companion object {
        @JvmStatic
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
        val calendar = endCalendar
        // Calendar.MONTH is zero-based, like the monthOfYear that DatePickerDialog passes, so the
        // value is stored without adjustment.
        calendar!![Calendar.YEAR] = year
        calendar[Calendar.MONTH] = monthOfYear
        calendar[Calendar.DAY_OF_MONTH] = dayOfMonth
        // The button shows the dd MMM yyyy form passed in by the dialog, while the field and
        // preference below use yyyy-MM-dd.
        btnEndDate.text = sdf.format(calendar.time)
        endDate = dateFormat!!.format(calendar.time)
        // Saved immediately, so cancelling the parameter dialog afterwards does not undo the pick.
        // The next loadReport uses the new end date because endDate has already changed.
        preferences!!.edit().putString("report_end_date", endDate).apply()
    }

    // Confirms the customer filter, stores it and reloads the report.
    private fun onCustomerFilterConfirmed(checkBoxCustomer: CheckBox, editTextCustomerName: ClearableEditText) {
        // Clearing the provider's intent first stops the previous export from being shared while
        // the new report loads. If the reload finds rows, ExportThread's menu rebuild installs a
        // fresh intent.
        shareActionProvider!!.setShareIntent(null)
        // The checkbox state is stored even on tabs where the dialog hides it, because every tab
        // using this dialog confirms through here.
        showCustomer = checkBoxCustomer.isChecked
        preferences!!.edit().putBoolean("report_show_customer", showCustomer).apply()
        // Read on every confirm, but only reportCustomerCredit uses the value, and only after
        // loadReport trims it.
        customerName = editTextCustomerName.text.toString()
        // The rebuild runs on the IO dispatcher in the view's lifecycle scope. If the view is
        // destroyed, the coroutine is cancelled and stops at its next withContext call.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            loadReport()
        }
    }

    /**
     * Parameter dialog for reportBestSeller: a date range plus a sort spinner. Dates are stored as
     * soon as they are picked. The sort choice is stored, and the report reloaded, only when OK is
     * pressed.
     */
    private fun showBestSellerDialog() {
        val builder = AlertDialog.Builder(context)
        val view = requireActivity().layoutInflater.inflate(
            R.layout.report_fragment_best_seller_dialog, null
        )
        val btnStart = view.findViewById<Button>(R.id.buttonStart)
        val btnEnd = view.findViewById<Button>(R.id.buttonEnd)
        // Display format for the two button labels only. Stored and queried dates come from
        // dateFormat.
        val sdf = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())

        //---------------------------------- Spinner ------------------------------------------//
        val spinnerOrderBy = view.findViewById<Spinner>(R.id.spinnerOrderBy)
        // The stored index restores the spinner. OK writes selectedItemId back under the same key,
        // and loadReport treats 1 as ranking by summed total_price and any other value as ranking
        // by summed quantity.
        val selectedIndex = preferences!!.getInt("report_best_seller_order_by", 0)
        spinnerOrderBy.setSelection(selectedIndex, true)

        // Labels start from the shared calendars, so they show the range used by the current
        // report.
        btnStart.setText(sdf.format(startCalendar!!.time))
        btnEnd.setText(sdf.format(endCalendar!!.time))

        // The picker opens on the current start date. Its callback changes startCalendar in place,
        // so later pickers and other dialogs open on the new value.
        btnStart.setOnClickListener { v ->
            val datePickerDialog = DatePickerDialog(
                requireActivity(),
                { view, year, monthOfYear, dayOfMonth ->
                val calendar = startCalendar
                // DatePickerDialog supplies a zero-based month, the same convention Calendar.MONTH
                // uses.
                calendar!![Calendar.YEAR] = year
                calendar[Calendar.MONTH] = monthOfYear
                calendar[Calendar.DAY_OF_MONTH] = dayOfMonth
                btnStart.text = sdf.format(calendar.time)
                startDate = dateFormat!!.format(calendar.time)
                // Written immediately, so Cancel on the parameter dialog keeps the picked start
                // date. The field changes as well, so any later reload uses it.
                preferences!!.edit().putString("report_start_date", startDate).apply()
            },
                startCalendar!![Calendar.YEAR],
                startCalendar!![Calendar.MONTH],
                startCalendar!![Calendar.DAY_OF_MONTH]
            )
            datePickerDialog.show()
        }

        // Mirrors the start picker for endCalendar, endDate and report_end_date.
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
                // Like the start date, this is saved before the user confirms the dialog.
                preferences!!.edit().putString("report_end_date", endDate).apply()
            },
                endCalendar!![Calendar.YEAR],
                endCalendar!![Calendar.MONTH],
                endCalendar!![Calendar.DAY_OF_MONTH]
            )
            datePickerDialog.show()
        }

        // The title and the positive and negative buttons are the only dialog chrome. All
        // parameter controls come from the inflated layout.
        builder.setTitle(R.string.parameter)
        builder.setView(view)
            .setPositiveButton(
                android.R.string.ok
            ) { dialog: DialogInterface?, which: Int ->
                preferences!!.edit()
                    .putInt("report_best_seller_order_by", spinnerOrderBy.selectedItemId.toInt())
                    .apply()
                // The reload runs off the main thread. loadReport itself switches back to Main to
                // show progress and the result.
                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                    loadReport()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Parameter dialog for reportCustomer, with the same date handling as the best-seller dialog
     * and its own sort key. loadReport maps that key as 0 to total spent, 1 to customer name, and
     * any other value to number of payments.
     */
    private fun showCustomerDialog() {
        val builder = AlertDialog.Builder(context)
        val view = requireActivity().layoutInflater.inflate(
            R.layout.report_fragment_customer_dialog, null
        )
        val btnStart = view.findViewById<Button>(R.id.buttonStart)
        val btnEnd = view.findViewById<Button>(R.id.buttonEnd)
        val sdf = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())

        //---------------------------------- Spinner ------------------------------------------//
        val spinnerOrderBy = view.findViewById<Spinner>(R.id.spinnerOrderBy)
        // Read as an Int and written back with putInt from selectedItemId.toInt(), so the stored
        // type stays consistent for getInt.
        val selectedIndex = preferences!!.getInt("report_customer_order_by", 0)
        spinnerOrderBy.setSelection(selectedIndex, true)

        btnStart.setText(sdf.format(startCalendar!!.time))
        btnEnd.setText(sdf.format(endCalendar!!.time))

        // The picker callback updates startCalendar, the button label, startDate and its
        // preference in one step.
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
                // Saved before OK, so a cancelled dialog still changes the range used by the next
                // load.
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
                // Saved before OK, like the start date.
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
                // Reloads with the freshly stored sort key and whatever dates are now in startDate
                // and endDate.
                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                    loadReport()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Stock options with no dates: the reload checkbox widens the item filter from product_type=1
     * to product_type>=1, the stock value checkbox adds a value column and summary, and the
     * spinner picks ascending or descending stock order.
     */
    private fun showStockDialog() {
        val builder = AlertDialog.Builder(context)
        val view = requireActivity().layoutInflater.inflate(R.layout.report_fragment_stock_dialog, null)
        val checkBoxReload = view.findViewById<CheckBox>(R.id.checkBoxReload)
        val checkBoxStockValue = view.findViewById<CheckBox>(R.id.checkBoxStockValue)
        val spinnerOrderType = view.findViewById<Spinner>(R.id.spinnerOrderType)

        checkBoxReload.isChecked = preferences!!.getBoolean("report_show_reload", false)
        checkBoxStockValue.isChecked = preferences!!.getBoolean("report_show_stock_value", false)
        // report_order_type is stored and read as a Long here and in loadReport. SharedPreferences
        // keeps the stored type, so reading it with getInt would throw ClassCastException.
        spinnerOrderType.setSelection(preferences!!.getLong("report_order_type", 0L).toInt(), true)

        builder.setTitle(R.string.parameter).setView(view)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                preferences!!.edit().putBoolean("report_show_reload", checkBoxReload.isChecked).apply()
                preferences!!.edit().putBoolean("report_show_stock_value", checkBoxStockValue.isChecked).apply()
                // selectedItemId is already a Long, so it is stored as it is. loadReport sorts
                // ascending on 0 and descending otherwise. With reload on, only 0 and 1 keep the
                // wider product filter.
                preferences!!.edit().putLong("report_order_type", spinnerOrderType.selectedItemId).apply()

                // All three options are written with apply before the launch, and loadReport reads
                // them back through preferences.
                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                    loadReport()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Date-range dialog for every report without its own dialog. Depending on the tab, it also
     * shows the customer checkbox or the customer name row. OK goes through
     * onCustomerFilterConfirmed, which stores the choices and reloads.
     */
    private fun showParamDialog() {
        val builder = AlertDialog.Builder(context)
        val view = requireActivity().layoutInflater.inflate(R.layout.report_fragment_dialog, null)
        val buttonStart = view.findViewById<Button>(R.id.buttonStart)
        val buttonEnd = view.findViewById<Button>(R.id.buttonEnd)
        val sdf: SimpleDateFormat = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
        // Both customer controls are always inflated. The visibility rules below decide which one
        // the user can see for this tab.
        val checkBoxCustomer = view.findViewById<CheckBox>(R.id.checkBoxCustomer)
        val trCustomerName = view.findViewById<TableRow>(R.id.trCustomerName)
        val editTextCustomerName = view.findViewById<ClearableEditText>(R.id.editTextCustomerName)

        // Labels start from the shared calendars, the same values the other dialogs show.
        buttonStart.text = sdf.format(startCalendar!!.time)
        buttonEnd.text = sdf.format(endCalendar!!.time)

        // The customer checkbox appears only for positions reportCredit, reportSelling and
        // reportPulsa. The customer name row appears only for reportCustomerCredit.
        if (fragmentPosition == reportSelling || fragmentPosition == reportPulsa || fragmentPosition == reportCredit) {
            checkBoxCustomer.visibility = View.VISIBLE
            checkBoxCustomer.isChecked = showCustomer
        } else {
            checkBoxCustomer.visibility = View.GONE
        }

        if (fragmentPosition == reportCustomerCredit) {
            trCustomerName.visibility = View.VISIBLE
        } else {
            trCustomerName.visibility = View.GONE
        }

        // The start picker opens at startCalendar. The picked values update the calendar, the
        // label, the yyyy-MM-dd startDate and its preference immediately.
        buttonStart.setOnClickListener {
            val year: Int = startCalendar!!.get(Calendar.YEAR)
            val month: Int = startCalendar!!.get(Calendar.MONTH)
            val day: Int = startCalendar!!.get(Calendar.DAY_OF_MONTH)
            DatePickerDialog(requireActivity(), DatePickerDialog.OnDateSetListener { _, mYear, mMonth, mDay ->
                startCalendar!!.set(Calendar.YEAR, mYear)
                startCalendar!!.set(Calendar.MONTH, mMonth)
                startCalendar!!.set(Calendar.DAY_OF_MONTH, mDay)
                buttonStart.text = sdf.format(startCalendar!!.time)
                startDate = dateFormat!!.format(startCalendar!!.time)
                preferences!!.edit().putString("report_start_date", startDate).apply()
            }, year, month, day).show()
        }

        // End date handling is passed to onEndDateSet, which performs the same steps for
        // endCalendar and report_end_date.
        buttonEnd.setOnClickListener {
            val year: Int = endCalendar!!.get(Calendar.YEAR)
            val month: Int = endCalendar!!.get(Calendar.MONTH)
            val day: Int = endCalendar!!.get(Calendar.DAY_OF_MONTH)
            DatePickerDialog(requireActivity(), DatePickerDialog.OnDateSetListener { picker, yr, mo, dy ->
                onEndDateSet(buttonEnd, sdf, yr, mo, dy)
            }, year, month, day).show()
        }

        // OK runs onCustomerFilterConfirmed for every tab that uses this dialog, and Cancel only
        // closes it.
        builder.setTitle("Parameter").setView(view)
            .setPositiveButton(android.R.string.ok) { di, which ->
                onCustomerFilterConfirmed(checkBoxCustomer, editTextCustomerName)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Runs on the first menu creation and again whenever ExportThread invalidates the options
     * menu. It shows the parameter item for the right tabs and, while exportFile is set, gives the
     * share provider an ACTION_SEND intent for that file.
     */
    @Deprecated("Deprecated in Java")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.reportfragment, menu)
        val setParam = menu.findItem(R.id.set_param)
        val share = menu.findItem(R.id.share)
        // The cast requires the share item in R.menu.reportfragment to declare an appcompat
        // ShareActionProvider. Otherwise it throws ClassCastException.
        shareActionProvider = MenuItemCompat.getActionProvider(share) as ShareActionProvider

        // Positions 0 through 2 hide the parameter item, except reportStock, which turns it back on for
        // the stock dialog below.
        if (fragmentPosition <= 2) {
            setParam.isVisible = false
        }
        if (fragmentPosition == reportStock) {
            setParam.isVisible = true
        }
        // A local copy keeps the smart cast valid while the intent is built. loadReport and
        // ExportThread change the field from other threads.
        val excel = exportFile
        if (excel != null) {
            share.isVisible = true
            shareIntent = Intent(Intent.ACTION_SEND)
            // FileProvider.getUriForFile requires this authority to match a provider declared for
            // the app, with paths covering the cache directory where exports are written.
            // Otherwise it throws IllegalArgumentException.
            shareIntent!!.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(requireActivity(), "com.solnotra.mesinkasir", excel))
            // MIME type for the legacy Excel format that ExportThread writes.
            shareIntent!!.type = "application/vnd.ms-excel"
            // Gives the receiving app temporary read access to the content URI for this share.
            shareIntent!!.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            shareActionProvider!!.setShareIntent(shareIntent)
        } else {
            share.isVisible = false
        }
        // Stored so onEventMainThread can toggle the share item later.
        shareMenuItem = share
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Inflates the layout and stores the two views that showLoading, showReport and the pause and
     * resume hooks use. It also reads the report code before onViewCreated starts the first load.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.report_fragment, container, false)
        webView = rootView.findViewById(R.id.webView)
        progressBar = rootView.findViewById(R.id.progressBar)
        // -1 when the argument is missing. loadReport has no report for it and returns after
        // showing progress.
        fragmentPosition = requireArguments().getInt("key_position", -1)
        return rootView
    }

    override fun onDestroy() {
        // Pairs with the register call in onCreate. Because retainInstance is on, both run once
        // over the fragment's life rather than on every rotation.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Opens the dialog for the current tab when the parameter item is tapped. Every other item
     * goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.set_param) {
            // reportStock, reportBestSeller and reportCustomer have their own dialogs. Every other position falls back to
            // the date-range dialog.
            if (fragmentPosition == reportStock) {
                showStockDialog()
                return true
            } else if (fragmentPosition == reportBestSeller) {
                showBestSellerDialog()
                return true
            } else if (fragmentPosition == reportCustomer) {
                showCustomerDialog()
                return true
            } else {
                showParamDialog()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * pauseTimers pauses timers for every WebView in the process, not only this one. onResume
     * undoes it with resumeTimers.
     */
    override fun onPause() {
        super.onPause()
        webView!!.onPause()
        webView!!.pauseTimers()
    }

    override fun onResume() {
        super.onResume()
        // Resumes the process-wide timers paused in onPause before resuming this WebView.
        webView!!.resumeTimers()
        webView!!.onResume()
    }

    /**
     * Restores the saved options and date range, builds currencyLabel, and starts the first report
     * load. preferences, dateFormat and the calendars are all assigned here, and the dialogs and
     * loadReport dereference them with !!.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val settings = PreferenceManager.getDefaultSharedPreferences(context)
        // The customer option persists across launches through report_show_customer.
        showCustomer = settings.getBoolean("report_show_customer", false)
        dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // A missing preference returns the empty default, which the check below replaces with
        // today.
        startDate = settings.getString("report_start_date", "")
        endDate = settings.getString("report_end_date", "")
        preferences = settings
        val start = Calendar.getInstance()
        val end = Calendar.getInstance()
        // If the start date is empty, startDate becomes today and the start Calendar keeps its
        // current time. Otherwise the stored text is parsed. A ParseException is only printed,
        // which leaves start at now while startDate keeps the unparsed text.
        if (startDate!!.isEmpty()) {
            startDate = dateFormat!!.format(Date())
        } else {
            try {
                start.time = dateFormat!!.parse(startDate)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }
        // endDate is always reset to today, replacing the value just read from report_end_date.
        // Only the start date carries over between views, and the end preference is rewritten only
        // when an end date is picked.
        endDate = dateFormat!!.format(Date())
        try {
            // Parsing the formatted text sets end to midnight at the start of today, so the picker
            // and label open on today.
            end.time = dateFormat!!.parse(endDate)!!
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        startCalendar = start
        endCalendar = end
        // Empty by default, so money headers get no suffix unless the setting has visible text.
        currencyLabel = ""
        // A blank currency setting leaves currencyLabel empty. Otherwise the trimmed value is wrapped, so
        // "Rp." becomes " (Rp.)".
        if (settings.getString("currency", "Rp.")!!.trim { it <= ' ' }.isNotEmpty()) {
            currencyLabel = " (" + settings.getString("currency", "Rp.")!!.trim { it <= ' ' } + ")"
        }
        // The first load starts only after all the fields above are set, because loadReport reads
        // every one of them.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            loadReport()
        }
    }

    /**
     * greenrobot EventBus calls this on the main thread for each posted FileEditRequest, because
     * of the onEventMainThread method name and the register in onCreate. If the event's position
     * matches, the share intent points at the event's file. An event for any other tab hides this
     * tab's share item. It relies on onCreateOptionsMenu having run, since it sets both
     * shareMenuItem and shareActionProvider.
     */
    fun onEventMainThread(fileExcelEvent: FileEditRequest) {
        if (fileExcelEvent.fragmentPosition == fragmentPosition) {
            shareMenuItem!!.isVisible = true
            shareIntent = Intent(Intent.ACTION_SEND)
            // This uses the same authority as onCreateOptionsMenu, so the same provider
            // declaration must cover the event's file.
            shareIntent!!.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(requireActivity(), "com.solnotra.mesinkasir", fileExcelEvent.fileToEdit))
            shareIntent!!.type = "application/vnd.ms-excel"
            shareIntent!!.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            shareActionProvider!!.setShareIntent(shareIntent)
        } else {
            // Events from other tabs hide the item here, even when this tab has its own export.
            shareMenuItem!!.isVisible = false
        }
    }

    /**
     * Registers for events and requests an options menu before any view exists, so the menu can be
     * built once the view is up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration must come before any FileEditRequest is posted for this tab. onDestroy
        // unregisters it.
        EventBus.getDefault().register(this)
        setHasOptionsMenu(true)
        // Keeps the fragment and its fields across configuration changes, so the dates, exportFile
        // and share intent survive rotation.
        retainInstance = true
    }
    // Builds the HTML report and the CSV export for the selected report type
    private suspend fun loadReport() {
        // Progress is switched on, on the main thread, before any query runs. Each branch then
        // fills two builders: bld with HTML, and csvBuilder with fields separated by | and rows
        // ended by \n~, the format ExportThread splits. Every branch except the early returns ends
        // with showReport on Main.
        withContext(Dispatchers.Main) { showLoading() }
        // The reports that read trn_* and related tables use this database. reportStock queries
        // master items through ItemProvider instead.
        val dbHelper = CashierDbHelper.getInstance(context)
        val db = dbHelper.readableDatabase
        val bld = StringBuilder()
        val csvBuilder = StringBuilder()
        // Position 0 and any unmapped code return right after showLoading, which leaves the
        // ProgressBar visible and the WebView hidden.
        when (fragmentPosition) {
            // Monthly totals cover all recorded data. This report applies no date range.
            reportMonthly -> {
                bld.append("<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"harga.css\" /></head>")
                bld.append("<body>")
                // The union stacks payments with change>=0 as selling and purchase payments as
                // buying, and the outer query sums both per month. SQLite's substr with start 0
                // returns one character fewer than the length, so substr(date_insert,0,8) keeps
                // the first seven characters, year and month when date_insert starts yyyy-MM.
                // Example: a month with selling 500000 and buying 350000 gives profit 150000.
                val cursor = db.rawQuery("select month, sum(tot_sell) as sum_tot_sell, sum(tot_buy) as sum_tot_buy, sum(tot_sell)-sum(tot_buy) as profit from ( select substr(date_insert,0,8) as month, total_price as tot_sell, 0 as tot_buy from trn_pay where change>=0 union all select substr(date_insert,0,8) as month, 0 as tot_sell, total_price as tot_buy from trn_buy_pay) z group by month order by month", null)
                // moveToFirst runs before the count check. On an empty cursor it returns false and
                // the else branch handles the result.
                cursor.moveToFirst()
                if (cursor.count > 0) {
                    // getString needs an attached fragment, so labels and headers are added only
                    // while isAdded. Data rows below are added regardless, so a run that detaches
                    // partway produces rows without a header.
                    if (isAdded) {
                        bld.append("<table id=\"customers\">")
                        bld.append("<tr><th>")
                        bld.append(getString(R.string.month))
                        bld.append("</th><th>")
                        bld.append(getString(R.string.selling))
                        bld.append(currencyLabel)
                        bld.append("</th><th>")
                        bld.append(getString(R.string.buying))
                        bld.append(currencyLabel)
                        bld.append("</th><th>")
                        bld.append(getString(R.string.profit))
                        bld.append(currencyLabel)
                        bld.append("</th></tr>")
                        // The export header repeats the HTML column titles. ExportThread sizes its
                        // column widths from whichever row comes first.
                        csvBuilder.append(getString(R.string.month))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.selling))
                        csvBuilder.append(currencyLabel)
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.buying))
                        csvBuilder.append(currencyLabel)
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.profit))
                        csvBuilder.append(currencyLabel)
                        // \n~ ends each export row. ExportThread splits on the pair, so a field
                        // that contains only a newline does not break a row.
                        csvBuilder.append("\n~")
                    }
                    // Sums each month's profit to decide between the profit and loss footer.
                    var total = 0.0
                    var i = 0
                    while (i < cursor.count) {
                        total += cursor.getDouble(cursor.getColumnIndex("profit"))
                        // Even rows get a plain tr and odd rows class alt, which gives the
                        // striping defined in harga.css.
                        bld.append(if (i % 2 == 0) "<tr>" else "<tr class=\"alt\">")
                        val sell = cursor.getDouble(cursor.getColumnIndex("sum_tot_sell"))
                        val buy = cursor.getDouble(cursor.getColumnIndex("sum_tot_buy"))
                        val profit = cursor.getDouble(cursor.getColumnIndex("profit"))
                        bld.append("<td>")
                        bld.append(cursor.getString(cursor.getColumnIndex("month")))
                        bld.append("</td>")
                        bld.append("<td class=\"alt\">")
                        // The HTML shows PrintUtils.formatNumber output with 0 as the second
                        // argument, while the export below keeps the raw Double.
                        bld.append(PrintUtils.formatNumber(sell, 0))
                        bld.append("</td>")
                        bld.append("<td class=\"alt\">")
                        bld.append(PrintUtils.formatNumber(buy, 0))
                        bld.append("</td>")
                        bld.append("<td class=\"alt\">")
                        bld.append(PrintUtils.formatNumber(profit, 0))
                        bld.append("</td>")
                        bld.append("</tr>")
                        csvBuilder.append(cursor.getString(cursor.getColumnIndex("month")))
                        csvBuilder.append("|")
                        // The raw Double, for example 150000.0, lets ExportThread write a number
                        // cell rather than text.
                        csvBuilder.append(sell)
                        csvBuilder.append("|")
                        csvBuilder.append(buy)
                        csvBuilder.append("|")
                        csvBuilder.append(profit)
                        csvBuilder.append("\n~")
                        cursor.moveToNext()
                        i++
                    }
                    // colspan 5 lets the footer span the table's four columns.
                    bld.append("<tr><td class=\"bottom\" colspan=\"5\">")
                    // A negative total is shown under the loss label with its sign flipped, so a
                    // total of -20000 prints the loss label and 20000. Zero counts as profit.
                    if (total >= 0.0) {
                        if (isAdded) {
                            bld.append(getString(R.string.profit))
                        }
                    } else {
                        if (isAdded) {
                            bld.append(getString(R.string.loss))
                        }
                        total *= -1.0
                    }
                    bld.append("  : ")
                    bld.append(PrintUtils.formatNumber(total, 0))
                    bld.append("</td></tr>")
                    bld.append("</table>")
                    if (isAdded) {
                        // Set before the thread starts, because ExportThread reads exportFile when
                        // it runs. If the fragment is detached, the field keeps its previous
                        // value.
                        exportFile = File(requireContext().cacheDir, getString(R.string.monthly) + ".xls")
                    }
                    // The workbook is written on a separate thread. When it finishes, it rebuilds
                    // the menu so the share item appears.
                    exportThread = ExportThread(csvBuilder.toString())
                    exportThread!!.start()
                } else {
                    if (isAdded) {
                        bld.append(getString(R.string.no_data))
                    }
                    // With no rows, the previous export is deleted and the field cleared, so the
                    // next menu rebuild hides the share item.
                    if (exportFile != null) {
                        exportFile!!.delete()
                        exportFile = null
                    }
                }
                bld.append("</body></html>")
                // The page is handed to the main thread before the cursor is closed. Nothing after
                // this line reads the cursor.
                withContext(Dispatchers.Main) { showReport(bld.toString()) }
                cursor.close()
            }
            // Same columns and footer as the monthly report, grouped per day and limited to the
            // chosen range.
            reportDaily -> {
                // Both halves of the union use the same range, so purchases and sales cover the
                // same days. substr(date_insert,0,11) keeps ten characters, the yyyy-MM-dd day,
                // which becomes the grouping and sort key.
                val rawQuery = "select date_trx, sum(tot_sell) as sum_tot_sell, " +
                        "sum(tot_buy) as sum_tot_buy, " +
                        "sum(tot_sell)-sum(tot_buy) as profit from (" +
                        " select substr(date_insert,0,11) as date_trx," +
                        " total_price as tot_sell, 0 as tot_buy" +
                        " from trn_pay where change>=0 and date_insert>='" +
                        startDate + "'" +
                        " and date_insert<datetime('" + endDate + "', '+1 days')" +
                        " union all select substr(date_insert,0,11) as date_trx," +
                        " 0 as tot_sell, total_price as tot_buy" +
                        " from trn_buy_pay where date_insert>='" +
                        startDate + "'" +
                        " and date_insert<datetime('" + endDate + "', '+1 days')) z" +
                        " group by date_trx order by date_trx"
                bld.append("<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"harga.css\" /></head>")
                bld.append("<body>")
                val cursor = db.rawQuery(rawQuery, null)
                cursor.moveToFirst()
                if (cursor.count > 0) {
                    if (isAdded) {
                        bld.append("<table id=\"customers\">")
                        bld.append("<tr><th>")
                        bld.append(getString(R.string.date))
                        bld.append("</th><th>")
                        bld.append(getString(R.string.selling))
                        bld.append(currencyLabel)
                        bld.append("</th><th>")
                        bld.append(getString(R.string.buying))
                        bld.append(currencyLabel)
                        bld.append("</th><th>")
                        bld.append(getString(R.string.profit))
                        bld.append(currencyLabel)
                        bld.append("</th></tr>")
                        csvBuilder.append(getString(R.string.date))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.selling))
                        csvBuilder.append(currencyLabel)
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.buying))
                        csvBuilder.append(currencyLabel)
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.profit))
                        csvBuilder.append(currencyLabel)
                        csvBuilder.append("\n~")
                    }
                    var i = 0
                    var total = 0.0
                    // Accumulates the daily profits, with the same profit or loss footer rule as
                    // the monthly report.
                    while (i < cursor.count) {
                        total += cursor.getDouble(cursor.getColumnIndex("profit"))
                        bld.append(if (i % 2 == 0) "<tr>" else "<tr class=\"alt\">")
                        val sell = cursor.getDouble(cursor.getColumnIndex("sum_tot_sell"))
                        val buy = cursor.getDouble(cursor.getColumnIndex("sum_tot_buy"))
                        val profit = cursor.getDouble(cursor.getColumnIndex("profit"))
                        bld.append("<td>")
                        bld.append(cursor.getString(cursor.getColumnIndex("date_trx")))
                        bld.append("</td>")
                        bld.append("<td class=\"alt\">")
                        bld.append(PrintUtils.formatNumber(sell, 0))
                        bld.append("</td>")
                        bld.append("<td class=\"alt\">")
                        bld.append(PrintUtils.formatNumber(buy, 0))
                        bld.append("</td>")
                        bld.append("<td class=\"alt\">")
                        bld.append(PrintUtils.formatNumber(profit, 0))
                        bld.append("</td>")
                        bld.append("</tr>")
                        csvBuilder.append(cursor.getString(cursor.getColumnIndex("date_trx")))
                        csvBuilder.append("|")
                        csvBuilder.append(sell)
                        csvBuilder.append("|")
                        csvBuilder.append(buy)
                        csvBuilder.append("|")
                        csvBuilder.append(profit)
                        csvBuilder.append("\n~")
                        cursor.moveToNext()
                        i++
                    }
                    bld.append("<tr><td class=\"bottom\" colspan=\"5\">")
                    if (total >= 0.0) {
                        if (isAdded) {
                            bld.append(getString(R.string.profit))
                        }
                    } else {
                        if (isAdded) {
                            bld.append(getString(R.string.loss))
                        }
                        total *= -1.0
                    }
                    bld.append("  : ")
                    bld.append(PrintUtils.formatNumber(total, 0))
                    bld.append("</td></tr>")
                    bld.append("</table>")
                    if (isAdded) {
                        // The file name comes from a string resource, so it follows the app
                        // language, and each daily run overwrites the same cache file.
                        exportFile = File(requireContext().cacheDir, getString(R.string.daily) + ".xls")
                    }
                    exportThread = ExportThread(csvBuilder.toString())
                    exportThread!!.start()
                } else {
                    if (isAdded) {
                        bld.append(getString(R.string.no_data))
                    }
                    if (exportFile != null) {
                        exportFile!!.delete()
                        exportFile = null
                    }
                }
                bld.append("</body></html>")
                withContext(Dispatchers.Main) { showReport(bld.toString()) }
                cursor.close()
            }
            // One branch serves three tabs. Selling and credit read sale lines from trn_sell,
            // split by the sign of the payment's change, and buying reads purchase lines from
            // trn_buy. showCustomer matters only for selling and credit.
            reportSelling, reportCredit, reportBuying -> {
                val rawQuery: String
                // Selling keeps payments with change>=0. The left join to pulsa_sent adds remark
                // and message when a matching id_recv exists and leaves them null otherwise.
                if (fragmentPosition == reportSelling) {
                    // With showCustomer, the query also takes the payer's name, email and phone
                    // from trn_pay.
                    rawQuery = if (showCustomer)
                        "select a.*, b.date_insert, b.customer_name, b.customer_email, b.customer_phone, c.additional as remark, c.message from trn_sell a inner join trn_pay b on a.pay_id=b._id  left outer join pulsa_sent c on a.id_recv=c.id_recv where b.date_insert>='" +
                                startDate + "' and b.date_insert<datetime('" + endDate +
                                "', '+1 days') and change>=0 order by b.date_insert;"
                    else
                        "select a.*, b.date_insert, c.additional as remark, c.message from trn_sell a inner join trn_pay b on a.pay_id=b._id  left outer join pulsa_sent c on a.id_recv=c.id_recv where b.date_insert>='" +
                                startDate + "' and b.date_insert<datetime('" + endDate +
                                "', '+1 days')  and change>=0  order by b.date_insert;"
                    bld.append("<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"harga.css\" /></head>")
                    bld.append("<body>")
                } else if (fragmentPosition == reportCredit) {
                    // Credit uses the same queries with change<0, so a sale line with a non-null
                    // change shows in one of the two tabs and never in both.
                    rawQuery = if (showCustomer)
                        "select a.*, b.date_insert, b.customer_name, b.customer_email, b.customer_phone, c.additional as remark, c.message from trn_sell a inner join trn_pay b on a.pay_id=b._id  left outer join pulsa_sent c on a.id_recv=c.id_recv where b.date_insert>='" +
                                startDate + "' and b.date_insert<datetime('" + endDate +
                                "', '+1 days') and change<0 order by b.date_insert;"
                    else
                        "select a.*, b.date_insert, c.additional as remark, c.message from trn_sell a inner join trn_pay b on a.pay_id=b._id  left outer join pulsa_sent c on a.id_recv=c.id_recv where b.date_insert>='" +
                                startDate + "' and b.date_insert<datetime('" + endDate +
                                "', '+1 days')  and change<0  order by b.date_insert;"
                    bld.append("<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"harga.css\" /></head>")
                    bld.append("<body>")
                } else {
                    // Buying has no customer, remark or discount data. It joins purchase lines to
                    // their purchase payments, and both tables share the date range filter.
                    rawQuery = "select b.date_insert, a.* from trn_buy a inner join trn_buy_pay b on a.pay_id=b._id where date_insert>='" +
                            startDate + "' and date_insert<datetime('" + endDate +
                            "', '+1 days') order by b.date_insert;"
                    bld.append("<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"harga.css\" /></head>")
                    bld.append("<body>")
                }
                val cursor = db.rawQuery(rawQuery, null)
                cursor.moveToFirst()
                if (cursor.count > 0) {
                    // There are three header shapes: customer columns for selling or credit with
                    // showCustomer, no discount column for buying, and discount without customer
                    // for selling or credit otherwise. The row code below repeats the same tests,
                    // so cells line up with these headers.
                    if (showCustomer && (fragmentPosition == reportSelling || fragmentPosition == reportCredit)) {
                        if (isAdded) {
                            bld.append("<table id=\"customers\">")
                            bld.append("<tr><th>")
                            bld.append(getString(R.string.date))
                            bld.append("</th><th>")
                            bld.append(getString(R.string.customer))
                            bld.append("</th><th>")
                            bld.append(getString(R.string.item))
                            bld.append("</th><th>")
                            bld.append(getString(R.string.price))
                            bld.append(currencyLabel)
                            bld.append("</th><th>")
                            bld.append(getString(R.string.quantity))
                            bld.append("</th><th>")
                            bld.append(getString(R.string.discount))
                            bld.append(currencyLabel)
                            bld.append("</th><th>")
                            bld.append("Total")
                            bld.append(currencyLabel)
                            bld.append("</th></tr>")
                            // The export carries more than the HTML: separate name, email and
                            // phone, item code, destination, note, stock before and after, and
                            // unit.
                            csvBuilder.append(getString(R.string.date))
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.customer_name))
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.customer_email))
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.customer_phone))
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.code))
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.item))
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.destination_number))
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.note))
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.price))
                            csvBuilder.append(currencyLabel)
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.stock_begin))
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.stock_end))
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.quantity))
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.unit))
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.discount))
                            csvBuilder.append(currencyLabel)
                            csvBuilder.append("|Total")
                            csvBuilder.append(currencyLabel)
                            csvBuilder.append("\n~")
                        }
                    } else if (fragmentPosition != reportSelling && fragmentPosition != reportCredit) {
                        if (isAdded) {
                            bld.append("<table id=\"customers\">")
                            bld.append("<tr><th>")
                            bld.append(getString(R.string.date))
                            bld.append("</th><th>")
                            bld.append(getString(R.string.item))
                            bld.append("</th><th>")
                            bld.append(getString(R.string.price))
                            bld.append(currencyLabel)
                            bld.append("</th><th>")
                            bld.append(getString(R.string.quantity))
                            bld.append("</th><th>Total")
                            bld.append(currencyLabel)
                            bld.append("</th></tr>")
                            // The buying export has no destination, note or discount fields,
                            // matching the purchase row fields written below.
                            csvBuilder.append(getString(R.string.date))
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.code))
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.item))
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.price))
                            csvBuilder.append(currencyLabel)
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.stock_begin))
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.stock_end))
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.quantity))
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.unit))
                            csvBuilder.append("|Total")
                            csvBuilder.append(currencyLabel)
                            csvBuilder.append("\n~")
                        }
                    } else if (isAdded) {
                        bld.append("<table id=\"customers\">")
                        bld.append("<tr><th>")
                        bld.append(getString(R.string.date))
                        bld.append("</th><th>")
                        bld.append(getString(R.string.item))
                        bld.append("</th><th>")
                        bld.append(getString(R.string.price))
                        bld.append(currencyLabel)
                        bld.append("</th><th>")
                        bld.append(getString(R.string.quantity))
                        bld.append("</th><th>")
                        bld.append(getString(R.string.discount))
                        bld.append(currencyLabel)
                        bld.append("</th><th>")
                        bld.append("Total")
                        bld.append(currencyLabel)
                        bld.append("</th></tr>")
                        csvBuilder.append(getString(R.string.date))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.code))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.item))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.destination_number))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.note))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.price))
                        csvBuilder.append(currencyLabel)
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.stock_begin))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.stock_end))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.quantity))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.unit))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.discount))
                        csvBuilder.append(currencyLabel)
                        csvBuilder.append("|Total")
                        csvBuilder.append(currencyLabel)
                        csvBuilder.append("\n~")
                    }
                    var i = 0
                    var total = 0.0
                    while (i < cursor.count) {
                        // The footer total sums total_price for every line in the range.
                        total += cursor.getDouble(cursor.getColumnIndex("total_price"))
                        bld.append(if (i % 2 == 0) "<tr>" else "<tr class=\"alt\">")
                        bld.append("<td>")
                        bld.append(cursor.getString(cursor.getColumnIndex("date_insert")))
                        bld.append("</td>")
                        // A null unit becomes empty, and a non-empty one gets a leading space, so
                        // the quantity cell reads like 3 pcs. The export trims it back to the bare
                        // unit.
                        var unit = if (cursor.getString(cursor.getColumnIndex("unit")) == null) "" else cursor.getString(cursor.getColumnIndex("unit"))
                        if (unit.length > 0) {
                            unit = " " + unit
                        }
                        if (showCustomer && (fragmentPosition == reportSelling || fragmentPosition == reportCredit)) {
                            val customerName = if (cursor.getString(cursor.getColumnIndex("customer_name")) == null) "" else cursor.getString(cursor.getColumnIndex("customer_name"))
                            val customerEmail = if (cursor.getString(cursor.getColumnIndex("customer_email")) == null) "" else cursor.getString(cursor.getColumnIndex("customer_email"))
                            val customerPhone = if (cursor.getString(cursor.getColumnIndex("customer_phone")) == null) "" else cursor.getString(cursor.getColumnIndex("customer_phone"))
                            val remark = if (cursor.getString(cursor.getColumnIndex("remark")) == null) "" else cursor.getString(cursor.getColumnIndex("remark"))
                            val message = if (cursor.getString(cursor.getColumnIndex("message")) == null) "" else cursor.getString(cursor.getColumnIndex("message"))
                            // destination is the second dot-separated part of message. A.B.C gives
                            // B, and a message with no dot gives an empty string, so no extra line
                            // is added.
                            val destination = if (message.split(".").toTypedArray().size >= 2) message.split(".").toTypedArray()[1] else ""
                            bld.append("<td>")
                            bld.append(customerName)
                            bld.append("<br />")
                            bld.append(customerEmail)
                            bld.append("<br />")
                            bld.append(customerPhone)
                            bld.append("</td>")
                            bld.append("<td>")
                            bld.append(cursor.getString(cursor.getColumnIndex("item_code")))
                            bld.append("<br />")
                            bld.append(cursor.getString(cursor.getColumnIndex("item_name")))
                            if (destination.length != 0) {
                                bld.append("<br />")
                                bld.append(destination)
                            }
                            // Destination and remark lines appear under the item only when they
                            // have text, so ordinary sales show just code and name.
                            if (remark.length != 0) {
                                bld.append("<br />")
                                bld.append(remark)
                            }
                            bld.append("</td>")
                            // The export order here must match the customer header above: date,
                            // name, email, phone, code, item, destination, note.
                            csvBuilder.append(cursor.getString(cursor.getColumnIndex("date_insert")))
                            csvBuilder.append("|")
                            csvBuilder.append(customerName)
                            csvBuilder.append("|")
                            csvBuilder.append(customerEmail)
                            csvBuilder.append("|")
                            csvBuilder.append(customerPhone)
                            csvBuilder.append("|")
                            csvBuilder.append(cursor.getString(cursor.getColumnIndex("item_code")))
                            csvBuilder.append("|")
                            csvBuilder.append(cursor.getString(cursor.getColumnIndex("item_name")))
                            csvBuilder.append("|")
                            csvBuilder.append(destination)
                            csvBuilder.append("|")
                            csvBuilder.append(remark)
                        } else if (fragmentPosition != reportSelling && fragmentPosition != reportCredit) {
                            bld.append("<td>")
                            bld.append(cursor.getString(cursor.getColumnIndex("item_code")))
                            bld.append("<br />")
                            bld.append(cursor.getString(cursor.getColumnIndex("item_name")))
                            bld.append("</td>")
                            csvBuilder.append(cursor.getString(cursor.getColumnIndex("date_insert")))
                            csvBuilder.append("|")
                            csvBuilder.append(cursor.getString(cursor.getColumnIndex("item_code")))
                            csvBuilder.append("|")
                            csvBuilder.append(cursor.getString(cursor.getColumnIndex("item_name")))
                        } else {
                            val remark = if (cursor.getString(cursor.getColumnIndex("remark")) == null) "" else cursor.getString(cursor.getColumnIndex("remark"))
                            val message = if (cursor.getString(cursor.getColumnIndex("message")) == null) "" else cursor.getString(cursor.getColumnIndex("message"))
                            val destination = if (message.split(".").toTypedArray().size >= 2) message.split(".").toTypedArray()[1] else ""
                            bld.append("<td>")
                            bld.append(cursor.getString(cursor.getColumnIndex("item_code")))
                            bld.append("<br />")
                            bld.append(cursor.getString(cursor.getColumnIndex("item_name")))
                            if (destination.length != 0) {
                                bld.append("<br />")
                                bld.append(destination)
                            }
                            if (remark.length != 0) {
                                bld.append("<br />")
                                bld.append(remark)
                            }
                            bld.append("</td>")
                            csvBuilder.append(cursor.getString(cursor.getColumnIndex("date_insert")))
                            csvBuilder.append("|")
                            csvBuilder.append(cursor.getString(cursor.getColumnIndex("item_code")))
                            csvBuilder.append("|")
                            csvBuilder.append(cursor.getString(cursor.getColumnIndex("item_name")))
                            csvBuilder.append("|")
                            csvBuilder.append(destination)
                            csvBuilder.append("|")
                            csvBuilder.append(remark)
                        }
                        // Buying shows the purchase price, and selling and credit show the sale
                        // price. The choice follows the tab, not showCustomer.
                        if (fragmentPosition != reportSelling && fragmentPosition != reportCredit) {
                            bld.append("<td class=\"alt\">")
                            bld.append(PrintUtils.formatNumber(cursor.getDouble(cursor.getColumnIndex("buy_price")), 0))
                            csvBuilder.append("|")
                            csvBuilder.append(cursor.getDouble(cursor.getColumnIndex("buy_price")))
                        } else {
                            bld.append("<td class=\"alt\">")
                            bld.append(PrintUtils.formatNumber(cursor.getDouble(cursor.getColumnIndex("sell_price")), 0))
                            csvBuilder.append("|")
                            csvBuilder.append(cursor.getDouble(cursor.getColumnIndex("sell_price")))
                        }
                        bld.append("</td>")
                        bld.append("<td class=\"alt\">")
                        bld.append(PrintUtils.formatNumber(cursor.getDouble(cursor.getColumnIndex("quantity")), 0))
                        bld.append(unit)
                        bld.append("</td>")
                        val discount: Double
                        // Purchases carry no discount, so 0.0 is used and no discount cell is
                        // written.
                        if (fragmentPosition != reportSelling && fragmentPosition != reportCredit) {
                            discount = 0.0
                        } else {
                            // discount_type 1 is a fixed amount per unit, so discount 500 on
                            // quantity 3 gives 1500. Any other type is a percentage of price times
                            // quantity, so 10 on price 5000 and quantity 3 gives 10/100*5000*3 =
                            // 1500.
                            discount = if (cursor.getInt(cursor.getColumnIndex("discount_type")) == 1) {
                                cursor.getDouble(cursor.getColumnIndex("discount")) * cursor.getDouble(cursor.getColumnIndex("quantity"))
                            } else {
                                cursor.getDouble(cursor.getColumnIndex("discount")) / 100 *
                                        cursor.getDouble(cursor.getColumnIndex("sell_price")) *
                                        cursor.getDouble(cursor.getColumnIndex("quantity"))
                            }
                            bld.append("<td class=\"alt\">")
                            bld.append(PrintUtils.formatNumber(discount, 0))
                        }
                        bld.append("<td class=\"alt\">")
                        bld.append(PrintUtils.formatNumber(cursor.getDouble(cursor.getColumnIndex("total_price")), 0))
                        bld.append("</td>")
                        bld.append("</tr>")
                        csvBuilder.append("|")
                        // Stock before and after the line are export-only fields that the HTML
                        // does not show.
                        csvBuilder.append(cursor.getDouble(cursor.getColumnIndex("start_stock")))
                        csvBuilder.append("|")
                        csvBuilder.append(cursor.getDouble(cursor.getColumnIndex("end_stock")))
                        csvBuilder.append("|")
                        csvBuilder.append(cursor.getDouble(cursor.getColumnIndex("quantity")))
                        csvBuilder.append("|")
                        csvBuilder.append(unit.trim { it <= ' ' })
                        // Only selling and credit exports get a discount field, matching their
                        // export headers.
                        if (fragmentPosition == reportSelling || fragmentPosition == reportCredit) {
                            csvBuilder.append("|")
                            csvBuilder.append(discount)
                        }
                        csvBuilder.append("|")
                        csvBuilder.append(cursor.getDouble(cursor.getColumnIndex("total_price")))
                        csvBuilder.append("\n~")
                        cursor.moveToNext()
                        i++
                    }
                    // The footer width depends only on showCustomer: 7 columns with customer, 6
                    // without, on any of the three tabs.
                    if (showCustomer) {
                        bld.append("<tr><td class=\"bottom\" colspan=\"7\">Total : ")
                        bld.append(PrintUtils.formatNumber(total, 0))
                    } else {
                        bld.append("<tr><td class=\"bottom\" colspan=\"6\">Total : ")
                        bld.append(PrintUtils.formatNumber(total, 0))
                    }
                    bld.append("</td></tr>")
                    bld.append("</table>")
                    if (isAdded) {
                        // Each tab writes its own cache file name, so selling, credit and buying
                        // exports do not overwrite one another.
                        exportFile = if (fragmentPosition == reportSelling) {
                            File(requireContext().cacheDir, getString(R.string.file_selling))
                        } else if (fragmentPosition == reportCredit) {
                            File(requireContext().cacheDir, getString(R.string.file_credit))
                        } else {
                            File(requireContext().cacheDir, getString(R.string.file_buying))
                        }
                    }
                    exportThread = ExportThread(csvBuilder.toString())
                    exportThread!!.start()
                } else {
                    if (isAdded) {
                        bld.append(getString(R.string.no_data))
                    }
                    if (exportFile != null) {
                        exportFile!!.delete()
                        exportFile = null
                    }
                }
                bld.append("</body></html>")
                withContext(Dispatchers.Main) { showReport(bld.toString()) }
                cursor.close()
            }
            // Lists master items through ItemProvider rather than the database helper. The
            // provider must accept status, product_type and item_stock in the selection and sort.
            reportStock -> {
                // Two options give four query variants. report_show_reload widens product_type=1
                // to product_type>=1, and report_order_type 0 sorts stock ascending. Every other
                // combination, including reload on with an order type other than 0 or 1, takes the
                // last branch: product_type=1, descending.
                val cursor = if (preferences!!.getBoolean("report_show_reload", false) &&
                    preferences!!.getLong("report_order_type", 0L) == 0L) {
                    requireContext().contentResolver.query(ItemProvider.Contract.mstItemUri, arrayOf("*"),
                        "status=1 and product_type>=1", null, "item_stock asc")
                } else if (preferences!!.getBoolean("report_show_reload", false) &&
                    preferences!!.getLong("report_order_type", 0L) == 1L) {
                    requireContext().contentResolver.query(ItemProvider.Contract.mstItemUri, arrayOf("*"),
                        "status=1 and product_type>=1", null, "item_stock desc")
                } else if (!preferences!!.getBoolean("report_show_reload", false) &&
                    preferences!!.getLong("report_order_type", 0L) == 0L) {
                    requireContext().contentResolver.query(ItemProvider.Contract.mstItemUri, arrayOf("*"),
                        "status=1 and product_type=1", null, "item_stock asc")
                } else {
                    requireContext().contentResolver.query(ItemProvider.Contract.mstItemUri, arrayOf("*"),
                        "status=1 and product_type=1", null, "item_stock desc")
                }
                bld.append("<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"harga.css\" /></head>")
                bld.append("<body>")
                val stockValue: Double
                // The provider may return null, which is handled like an empty result.
                if (cursor != null && cursor.count > 0) {
                    if (preferences!!.getBoolean("report_show_stock_value", false)) {
                        // A marker placed before the table. The total stock value is known only
                        // after the loop, so the finished HTML replaces this marker further down.
                        bld.append("PlaceToPutStockValue")
                    }
                    cursor.moveToFirst()
                    // The stock value option adds a sixth HTML column and an extra export field.
                    // The loop below uses the same test, so rows match the header chosen here.
                    if (preferences!!.getBoolean("report_show_stock_value", false)) {
                        if (isAdded) {
                            bld.append("<table id=\"customers\">")
                            bld.append("<tr><th>")
                            bld.append(getString(R.string.item))
                            bld.append("</th><th>")
                            bld.append(getString(R.string.buying_price))
                            bld.append(currencyLabel)
                            bld.append("</th>")
                            bld.append("<th>")
                            bld.append(getString(R.string.selling_price))
                            bld.append(currencyLabel)
                            bld.append("</th><th>")
                            bld.append(getString(R.string.count_stock))
                            bld.append("</th>")
                            bld.append("<th>")
                            bld.append(getString(R.string.remaining_stock))
                            bld.append("</th>")
                            bld.append("<th>")
                            bld.append(getString(R.string.stock_value))
                            bld.append("</th></tr>")
                            csvBuilder.append(getString(R.string.code))
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.item))
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.unit))
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.buying_price))
                            csvBuilder.append(currencyLabel)
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.selling_price))
                            csvBuilder.append(currencyLabel)
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.discount_type))
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.discount))
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.count_stock))
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.remaining_stock))
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.stock_value))
                            csvBuilder.append(" \n~")
                        }
                    } else if (isAdded) {
                        bld.append("<table id=\"customers\">")
                        bld.append("<tr><th>")
                        bld.append(getString(R.string.item))
                        bld.append("</th><th>")
                        bld.append(getString(R.string.buying_price))
                        bld.append(currencyLabel)
                        bld.append("</th>")
                        bld.append("<th>")
                        bld.append(getString(R.string.selling_price))
                        bld.append(currencyLabel)
                        bld.append("</th><th>")
                        bld.append(getString(R.string.count_stock))
                        bld.append("</th>")
                        bld.append("<th>")
                        bld.append(getString(R.string.remaining_stock))
                        bld.append("</th></tr>")
                        csvBuilder.append(getString(R.string.code))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.item))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.unit))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.buying_price))
                        csvBuilder.append(currencyLabel)
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.selling_price))
                        csvBuilder.append(currencyLabel)
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.discount_type))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.discount))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.count_stock))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.remaining_stock))
                        csvBuilder.append(" \n~")
                    }
                    var i = 0
                    var totalStock = 0.0
                    var totalValue = 0.0
                    while (i < cursor.count) {
                        // totalStock adds item_stock across all listed items for the footer,
                        // whatever their units.
                        totalStock += cursor.getDouble(cursor.getColumnIndex("item_stock"))
                        bld.append(if (i % 2 == 0) "<tr>" else "<tr class=\"alt\">")
                        val unit = cursor.getString(cursor.getColumnIndex("unit"))
                        bld.append("<td>")
                        bld.append(cursor.getString(cursor.getColumnIndex("item_code")))
                        bld.append("<br />")
                        bld.append(cursor.getString(cursor.getColumnIndex("item_name")))
                        // A non-empty unit is shown in parentheses after the name, for example
                        // name (pcs).
                        if (unit != null && unit.length > 0) {
                            bld.append(" (")
                            bld.append(unit)
                            bld.append(")")
                        }
                        if (preferences!!.getBoolean("report_show_stock_value", false)) {
                            // Stock value is stock times buying price, so 4 units at 2500 add
                            // 10000 to the total.
                            totalValue += cursor.getDouble(cursor.getColumnIndex("item_stock")) *
                                    cursor.getDouble(cursor.getColumnIndex("item_buy_price"))
                            if (isAdded) {
                                bld.append("</td>")
                                bld.append("<td class=\"alt\">")
                                bld.append(PrintUtils.formatNumber(cursor.getDouble(cursor.getColumnIndex("item_buy_price")), 0))
                                bld.append("</td>")
                                bld.append("<td class=\"alt\">")
                                bld.append(PrintUtils.formatNumber(cursor.getDouble(cursor.getColumnIndex("item_sell_price")), 0))
                                bld.append("</td>")
                                bld.append("<td>")
                                // The count-stock column shows yes when stock_enable is 1 and no
                                // for any other value.
                                bld.append(getString(if (cursor.getInt(cursor.getColumnIndex("stock_enable")) == 1) R.string.yes else R.string.no))
                                bld.append("</td>")
                                bld.append("<td class=\"alt\">")
                                bld.append(PrintUtils.formatNumber(cursor.getDouble(cursor.getColumnIndex("item_stock")), 0))
                                bld.append("</td>")
                                bld.append("<td class=\"alt\">")
                                bld.append(PrintUtils.formatNumber(cursor.getDouble(cursor.getColumnIndex("item_buy_price")) *
                                        cursor.getDouble(cursor.getColumnIndex("item_stock")), 0))
                                bld.append("</tr>")
                                csvBuilder.append(cursor.getString(cursor.getColumnIndex("item_code")))
                                csvBuilder.append("|")
                                csvBuilder.append(cursor.getString(cursor.getColumnIndex("item_name")))
                                csvBuilder.append("|")
                                csvBuilder.append(cursor.getString(cursor.getColumnIndex("unit")))
                                csvBuilder.append("|")
                                csvBuilder.append(cursor.getDouble(cursor.getColumnIndex("item_buy_price")))
                                csvBuilder.append("|")
                                csvBuilder.append(cursor.getDouble(cursor.getColumnIndex("item_sell_price")))
                                csvBuilder.append("|")
                                csvBuilder.append(cursor.getInt(cursor.getColumnIndex("discount_type")))
                                csvBuilder.append("|")
                                csvBuilder.append(cursor.getDouble(cursor.getColumnIndex("discount")))
                                csvBuilder.append("|")
                                csvBuilder.append(getString(if (cursor.getInt(cursor.getColumnIndex("stock_enable")) == 1) R.string.yes else R.string.no))
                                csvBuilder.append("|")
                                csvBuilder.append(cursor.getDouble(cursor.getColumnIndex("item_stock")))
                                csvBuilder.append("|")
                                csvBuilder.append(cursor.getDouble(cursor.getColumnIndex("item_stock")) *
                                        cursor.getDouble(cursor.getColumnIndex("item_buy_price")))
                                csvBuilder.append(" \n~")
                            }
                        } else if (isAdded) {
                            bld.append("</td>")
                            bld.append("<td class=\"alt\">")
                            bld.append(PrintUtils.formatNumber(cursor.getDouble(cursor.getColumnIndex("item_buy_price")), 0))
                            bld.append("</td>")
                            bld.append("<td class=\"alt\">")
                            bld.append(PrintUtils.formatNumber(cursor.getDouble(cursor.getColumnIndex("item_sell_price")), 0))
                            bld.append("</td>")
                            bld.append("<td>")
                            bld.append(getString(if (cursor.getInt(cursor.getColumnIndex("stock_enable")) == 1) R.string.yes else R.string.no))
                            bld.append("</td>")
                            bld.append("<td class=\"alt\">")
                            bld.append(PrintUtils.formatNumber(cursor.getDouble(cursor.getColumnIndex("item_stock")), 0))
                            bld.append("</td>")
                            bld.append("</tr>")
                            csvBuilder.append(cursor.getString(cursor.getColumnIndex("item_code")))
                            csvBuilder.append("|")
                            csvBuilder.append(cursor.getString(cursor.getColumnIndex("item_name")))
                            csvBuilder.append("|")
                            csvBuilder.append(cursor.getString(cursor.getColumnIndex("unit")))
                            csvBuilder.append("|")
                            csvBuilder.append(cursor.getDouble(cursor.getColumnIndex("item_buy_price")))
                            csvBuilder.append("|")
                            csvBuilder.append(cursor.getDouble(cursor.getColumnIndex("item_sell_price")))
                            csvBuilder.append("|")
                            csvBuilder.append(cursor.getDouble(cursor.getColumnIndex("discount_type")))
                            csvBuilder.append("|")
                            csvBuilder.append(cursor.getDouble(cursor.getColumnIndex("discount")))
                            csvBuilder.append("|")
                            csvBuilder.append(getString(if (cursor.getInt(cursor.getColumnIndex("stock_enable")) == 1) R.string.yes else R.string.no))
                            csvBuilder.append("|")
                            csvBuilder.append(cursor.getDouble(cursor.getColumnIndex("item_stock")))
                            csvBuilder.append(" \n~")
                        }
                        cursor.moveToNext()
                        i++
                    }
                    // The footer counts units of stock, not their value. The value total appears
                    // only in the paragraph that replaces the marker.
                    bld.append("<tr><td class=\"bottom\" colspan=\"5\">Total : ")
                    bld.append(PrintUtils.formatNumber(totalStock, 0))
                    bld.append("</td></tr>")
                    bld.append("</table>")
                    if (isAdded) {
                        exportFile = File(requireContext().cacheDir, getString(R.string.file_stock))
                    }
                    exportThread = ExportThread(csvBuilder.toString())
                    exportThread!!.start()
                    // Assigned in both branches, so the marker replacement after the body always
                    // has a value.
                    stockValue = totalValue
                } else {
                    if (isAdded) {
                        bld.append(getString(R.string.no_data))
                    }
                    // With no matching items the old stock export is removed, so the share item
                    // disappears on the next menu rebuild.
                    if (exportFile != null) {
                        exportFile!!.delete()
                        exportFile = null
                    }
                    stockValue = 0.0
                }
                bld.append("</body></html>")
                var html = bld.toString()
                // The replacement needs getString, so it runs only while attached. If the fragment
                // is detached, the marker text stays in the page. The paragraph uses the raw
                // currency setting, not currencyLabel.
                if (preferences!!.getBoolean("report_show_stock_value", false) && isAdded) {
                    val valueText = "<p>" + getString(R.string.stock_value) + " " +
                            preferences!!.getString("currency", "Rp.") + " " +
                            PrintUtils.formatNumber(stockValue, 0) + "</p>"
                    html = html.replace("PlaceToPutStockValue", valueText)
                }
                withContext(Dispatchers.Main) { showReport(html) }
                // The provider cursor may be null, hence the safe call.
                cursor?.close()
            }
            // Shows two sections for the range, buying and then selling, each grouped per item and
            // price, followed by a profit or loss line from the two totals. The export puts both
            // in one sheet, with a first field naming the transaction side.
            reportIncome -> {
                // Grouping by item_code, item_name, buy_price and unit gives one row per distinct
                // price, so an item bought at two prices appears twice.
                val buyQuery = "select item_code, item_name, buy_price, unit, sum(quantity) as sum_quantity, sum(a.total_price) as sum_total_price from trn_buy a inner join trn_buy_pay b on a.pay_id=b._id where date_insert>='" +
                        startDate + "' and date_insert<datetime('" + endDate +
                        "', '+1 days')group by item_code, item_name, buy_price, unit"
                val cursor = db.rawQuery(buyQuery, null)
                cursor.moveToFirst()
                // The date range header and the buying title are added only while attached, since
                // both need getString.
                if (isAdded) {
                    bld.append("<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"harga.css\" /></head>")
                    bld.append("<body>")
                    bld.append("<p><table><tr><td>")
                    bld.append(getString(R.string.start_date))
                    bld.append("</td><td> : </td><td>")
                    bld.append(startDate)
                    bld.append("</td>")
                    bld.append("</tr>")
                    bld.append("<tr><td>")
                    bld.append(getString(R.string.end_date))
                    bld.append("</td><td> : </td><td>")
                    bld.append(endDate)
                    bld.append("</td>")
                    bld.append("</tr></table></p>")
                    bld.append("<p><b>")
                    bld.append(getString(R.string.buying))
                    bld.append("</b></p>")
                }
                // Kept so the selling section knows whether the export header has already been
                // written.
                val buyCount = cursor.count
                val totalBuy: Double
                if (buyCount > 0) {
                    if (isAdded) {
                        bld.append("<table id=\"customers\">")
                        bld.append("<tr><th>")
                        bld.append(getString(R.string.item))
                        bld.append("</th><th>")
                        bld.append(getString(R.string.price))
                        bld.append(currencyLabel)
                        bld.append("</th>")
                        bld.append("<th>")
                        bld.append(getString(R.string.quantity))
                        bld.append("</th>")
                        bld.append("<th>Total ")
                        bld.append(getString(R.string.price))
                        bld.append(currencyLabel)
                        bld.append("</th></tr>")
                        csvBuilder.append(getString(R.string.transaction))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.code))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.item))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.price))
                        csvBuilder.append(currencyLabel)
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.quantity))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.unit))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.discount))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.total_price))
                        csvBuilder.append(currencyLabel)
                        csvBuilder.append(" \n~")
                    }
                    var total = 0.0
                    var i = 0
                    while (i < cursor.count) {
                        total += cursor.getDouble(cursor.getColumnIndex("sum_total_price"))
                        bld.append(if (i % 2 == 0) "<tr>" else "<tr class=\"alt\">")
                        val unit = if (cursor.getString(cursor.getColumnIndex("unit")) == null) "" else cursor.getString(cursor.getColumnIndex("unit"))
                        // A blank or null unit gives an empty suffix, and any other unit gives a
                        // trimmed value with one leading space.
                        val unitText = if (unit.trim { it <= ' ' }.length == 0) unit.trim { it <= ' ' } else " " + unit.trim { it <= ' ' }
                        if (isAdded) {
                            bld.append("<td>")
                            bld.append(cursor.getString(cursor.getColumnIndex("item_code")))
                            bld.append("<br />")
                            bld.append(cursor.getString(cursor.getColumnIndex("item_name")))
                            bld.append("</td>")
                            bld.append("<td class=\"alt\">")
                            bld.append(PrintUtils.formatNumber(cursor.getDouble(cursor.getColumnIndex("buy_price")), 0))
                            bld.append("</td>")
                            bld.append("<td class=\"alt\">")
                            bld.append(PrintUtils.formatNumber(cursor.getDouble(cursor.getColumnIndex("sum_quantity")), 0))
                            bld.append(unitText)
                            bld.append("</td>")
                            bld.append("<td class=\"alt\">")
                            bld.append(PrintUtils.formatNumber(cursor.getDouble(cursor.getColumnIndex("sum_total_price")), 0))
                            bld.append("</td>")
                            bld.append("</tr>")
                            csvBuilder.append(getString(R.string.buying))
                            csvBuilder.append("|")
                            csvBuilder.append(cursor.getString(cursor.getColumnIndex("item_code")))
                            csvBuilder.append("|")
                            csvBuilder.append(cursor.getString(cursor.getColumnIndex("item_name")))
                            csvBuilder.append("|")
                            csvBuilder.append(cursor.getDouble(cursor.getColumnIndex("buy_price")))
                            csvBuilder.append("|")
                            csvBuilder.append(cursor.getDouble(cursor.getColumnIndex("sum_quantity")))
                            csvBuilder.append("|")
                            csvBuilder.append(unitText)
                            csvBuilder.append("|")
                            // The doubled separator leaves the discount field empty for purchases,
                            // so the total sits in the same position as in selling rows.
                            csvBuilder.append("|")
                            csvBuilder.append(cursor.getDouble(cursor.getColumnIndex("sum_total_price")))
                            csvBuilder.append(" \n~")
                        }
                        cursor.moveToNext()
                        i++
                    }
                    if (isAdded) {
                        bld.append("<tr><td class=\"bottom\" colspan=\"5\">Total ")
                        bld.append(getString(R.string.buying))
                        bld.append(" : ")
                        bld.append(PrintUtils.formatNumber(total, 0))
                        bld.append("</td></tr>")
                    }
                    bld.append("</table>")
                    // Only this total feeds the final profit or loss line, because the buying rows
                    // themselves are not kept.
                    totalBuy = total
                } else {
                    if (isAdded) {
                        bld.append(getString(R.string.no_data))
                    }
                    totalBuy = 0.0
                }
                // Selling also groups by discount and discount_type, because the discount is
                // recomputed per group from the summed quantity.
                val sellQuery = "select item_code, item_name, sell_price, unit, sum(quantity) as sum_quantity, discount, discount_type, sum(a.total_price) as sum_total_price from trn_sell a inner join trn_pay b on a.pay_id=b._id where date_insert>='" +
                        startDate + "' and change>=0 and date_insert<datetime('" + endDate +
                        "', '+1 days')group by item_code, item_name, sell_price, unit, discount, discount_type"
                val sellCursor = db.rawQuery(sellQuery, null)
                sellCursor.moveToFirst()
                if (isAdded) {
                    bld.append("<p><br /><b>")
                    bld.append(getString(R.string.selling))
                    bld.append("</b></p>")
                }
                val sellCount = sellCursor.count
                val totalSell: Double
                if (sellCount > 0) {
                    if (isAdded) {
                        bld.append("<table id=\"customers\">")
                        bld.append("<tr><th>")
                        bld.append(getString(R.string.item))
                        bld.append("</th><th>")
                        bld.append(getString(R.string.price))
                        bld.append(currencyLabel)
                        bld.append("</th>")
                        bld.append("<th>")
                        bld.append(getString(R.string.quantity))
                        bld.append("</th>")
                        bld.append("<th>")
                        bld.append(getString(R.string.discount))
                        bld.append(currencyLabel)
                        bld.append("</th>")
                        bld.append("<th>")
                        bld.append(getString(R.string.total_price))
                        bld.append(currencyLabel)
                        bld.append("</th></tr>")
                        // The export header is written once: by the buying section when it had
                        // rows, and here otherwise.
                        if (buyCount == 0) {
                            csvBuilder.append(getString(R.string.transaction))
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.code))
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.item))
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.price))
                            csvBuilder.append(currencyLabel)
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.quantity))
                            csvBuilder.append("|")
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.unit))
                            csvBuilder.append("|")
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.discount))
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.total_price))
                            csvBuilder.append(currencyLabel)
                            csvBuilder.append(" \n~")
                        }
                    }
                    var total = 0.0
                    var i = 0
                    while (i < sellCursor.count) {
                        total += sellCursor.getDouble(sellCursor.getColumnIndex("sum_total_price"))
                        bld.append(if (i % 2 == 0) "<tr>" else "<tr class=\"alt\">")
                        val unit = if (sellCursor.getString(sellCursor.getColumnIndex("unit")) == null) "" else sellCursor.getString(sellCursor.getColumnIndex("unit"))
                        val unitText = if (unit.trim { it <= ' ' }.length == 0) unit.trim { it <= ' ' } else " " + unit.trim { it <= ' ' }
                        // Same discount rule as for sale lines, applied to the group's summed
                        // quantity: type 1 is a fixed amount per unit, otherwise a percentage of
                        // price times quantity.
                        val discount = if (sellCursor.getInt(sellCursor.getColumnIndex("discount_type")) == 1) {
                            sellCursor.getDouble(sellCursor.getColumnIndex("discount")) * sellCursor.getDouble(sellCursor.getColumnIndex("sum_quantity"))
                        } else {
                            sellCursor.getDouble(sellCursor.getColumnIndex("discount")) / 100 *
                                    sellCursor.getDouble(sellCursor.getColumnIndex("sum_quantity")) *
                                    sellCursor.getDouble(sellCursor.getColumnIndex("sell_price"))
                        }
                        bld.append("<td>")
                        bld.append(sellCursor.getString(sellCursor.getColumnIndex("item_code")))
                        bld.append("<br />")
                        bld.append(sellCursor.getString(sellCursor.getColumnIndex("item_name")))
                        bld.append("</td>")
                        bld.append("<td class=\"alt\">")
                        bld.append(PrintUtils.formatNumber(sellCursor.getDouble(sellCursor.getColumnIndex("sell_price")), 0))
                        bld.append("</td>")
                        bld.append("<td class=\"alt\">")
                        bld.append(PrintUtils.formatNumber(sellCursor.getDouble(sellCursor.getColumnIndex("sum_quantity")), 0))
                        bld.append(unitText)
                        bld.append("</td>")
                        bld.append("<td class=\"alt\">")
                        bld.append(PrintUtils.formatNumber(discount, 0))
                        bld.append("</td>")
                        bld.append("<td class=\"alt\">")
                        bld.append(PrintUtils.formatNumber(sellCursor.getDouble(sellCursor.getColumnIndex("sum_total_price")), 0))
                        bld.append("</td>")
                        bld.append("</tr>")
                        if (isAdded) {
                            csvBuilder.append(getString(R.string.selling))
                            csvBuilder.append("|")
                            csvBuilder.append(sellCursor.getString(sellCursor.getColumnIndex("item_code")))
                            csvBuilder.append("|")
                            csvBuilder.append(sellCursor.getString(sellCursor.getColumnIndex("item_name")))
                            csvBuilder.append("|")
                            csvBuilder.append(sellCursor.getDouble(sellCursor.getColumnIndex("sell_price")))
                            csvBuilder.append("|")
                            csvBuilder.append(sellCursor.getDouble(sellCursor.getColumnIndex("sum_quantity")))
                            csvBuilder.append("|")
                            csvBuilder.append(unitText)
                            csvBuilder.append("|")
                            csvBuilder.append(discount)
                            csvBuilder.append("|")
                            csvBuilder.append(sellCursor.getDouble(sellCursor.getColumnIndex("sum_total_price")))
                            csvBuilder.append(" \n~")
                        }
                        sellCursor.moveToNext()
                        i++
                    }
                    if (isAdded) {
                        bld.append("<tr><td class=\"bottom\" colspan=\"5\">Total ")
                        bld.append(getString(R.string.selling))
                        bld.append(" : ")
                        bld.append(PrintUtils.formatNumber(total, 0))
                        bld.append("</td></tr>")
                    }
                    bld.append("</table>")
                    totalSell = total
                } else {
                    if (isAdded) {
                        bld.append(getString(R.string.no_data))
                    }
                    totalSell = 0.0
                }
                // No file is written when both sections are empty. Otherwise one export holds both
                // sections.
                if (sellCount <= 0 && buyCount <= 0) {
                    if (exportFile != null) {
                        exportFile!!.delete()
                        exportFile = null
                    }
                } else {
                    if (isAdded) {
                        exportFile = File(requireContext().cacheDir, getString(R.string.file_income))
                    }
                    exportThread = ExportThread(csvBuilder.toString())
                    exportThread!!.start()
                    bld.append("<table id=\"customers\">")
                    // Equal totals print as profit 0. For example, selling 120000 and buying 90000
                    // give profit 30000, and the reverse gives loss 30000.
                    if (totalSell >= totalBuy) {
                        if (isAdded) {
                            bld.append("<tr><td class=\"bottom\" colspan=\"5\">")
                            bld.append(getString(R.string.profit))
                            bld.append(" : ")
                            bld.append(PrintUtils.formatNumber(totalSell - totalBuy, 0))
                            bld.append("</td></tr>")
                        }
                    } else if (isAdded) {
                        bld.append("<tr><td class=\"bottom\" colspan=\"5\">")
                        bld.append(getString(R.string.loss))
                        bld.append(" : ")
                        bld.append(PrintUtils.formatNumber(totalBuy - totalSell, 0))
                        bld.append("</td></tr>")
                    }
                    bld.append("</table>")
                }
                bld.append("</body></html>")
                withContext(Dispatchers.Main) { showReport(bld.toString()) }
                // The page is shown before the selling cursor is closed. Only that cursor is
                // closed here.
                sellCursor.close()
            }
            0 -> return
            reportBestSeller -> {
                // report_best_seller_order_by 1 ranks by summed total_price, and any other value
                // ranks by summed quantity, highest first. Price and discount are part of the
                // grouping, so an item sold at two prices ranks as two rows.
                val cursor = db.rawQuery(
                    if (preferences!!.getInt("report_best_seller_order_by", 0) == 1)
                        "select item_code, item_name, sell_price, unit, discount, discount_type, sum(quantity) as quantity, sum(a.total_price) as total_price from trn_sell a inner join trn_pay b on a.pay_id=b._id where change>=0 and date_insert>='" +
                                startDate + "' and date_insert<datetime('" + endDate +
                                "', '+1 days') group by item_code, item_name, sell_price, unit, discount, discount_type order by total_price desc;"
                    else
                        "select item_code, item_name, sell_price, unit, discount, discount_type, sum(quantity) as quantity, sum(a.total_price) as total_price from trn_sell a inner join trn_pay b on a.pay_id=b._id where change>=0 and date_insert>='" +
                                startDate + "' and date_insert<datetime('" + endDate +
                                "', '+1 days') group by item_code, item_name, sell_price, unit, discount, discount_type order by quantity desc;",
                    null)
                cursor.moveToFirst()
                // The range header is added only while attached, because its labels need
                // getString.
                if (isAdded) {
                    bld.append("<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"harga.css\" /></head>")
                    bld.append("<body>")
                    bld.append("<p><table><tr><td>")
                    bld.append(getString(R.string.start_date))
                    bld.append("</td><td> : </td><td>")
                    bld.append(startDate)
                    bld.append("</td>")
                    bld.append("</tr>")
                    bld.append("<tr><td>")
                    bld.append(getString(R.string.end_date))
                    bld.append("</td><td> : </td><td>")
                    bld.append(endDate)
                    bld.append("</td>")
                    bld.append("</tr></table></p>")
                }
                if (cursor.count > 0) {
                    if (isAdded) {
                        bld.append("<table id=\"customers\">")
                        bld.append("<tr><th>")
                        bld.append(getString(R.string.item))
                        bld.append("</th><th>")
                        bld.append(getString(R.string.selling_price))
                        bld.append(currencyLabel)
                        bld.append("</th><th>")
                        bld.append(getString(R.string.quantity))
                        bld.append("</th>")
                        bld.append("<th>")
                        bld.append(getString(R.string.discount))
                        bld.append(currencyLabel)
                        bld.append("</th>")
                        bld.append("<th>")
                        bld.append(getString(R.string.total_price))
                        bld.append(currencyLabel)
                        bld.append("</th></tr>")
                        csvBuilder.append(getString(R.string.code))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.item))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.selling_price))
                        csvBuilder.append(currencyLabel)
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.quantity))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.unit))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.discount))
                        csvBuilder.append(currencyLabel)
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.total_price))
                        csvBuilder.append(currencyLabel)
                        csvBuilder.append(" \n~")
                    }
                    var i = 0
                    var total = 0.0
                    while (i < cursor.count) {
                        total += cursor.getDouble(cursor.getColumnIndex("total_price"))
                        bld.append(if (i % 2 == 0) "<tr>" else "<tr class=\"alt\">")
                        val unit = if (cursor.getString(cursor.getColumnIndex("unit")) == null) "" else cursor.getString(cursor.getColumnIndex("unit"))
                        val unitText = if (unit.trim { it <= ' ' }.length == 0) unit.trim { it <= ' ' } else " " + unit.trim { it <= ' ' }
                        // Same discount rule as the other sale reports, applied to the summed
                        // quantity of the group.
                        val discount = if (cursor.getInt(cursor.getColumnIndex("discount_type")) == 1) {
                            cursor.getDouble(cursor.getColumnIndex("discount")) * cursor.getDouble(cursor.getColumnIndex("quantity"))
                        } else {
                            cursor.getDouble(cursor.getColumnIndex("discount")) / 100 *
                                    cursor.getDouble(cursor.getColumnIndex("quantity")) *
                                    cursor.getDouble(cursor.getColumnIndex("sell_price"))
                        }
                        bld.append("<td>")
                        bld.append(cursor.getString(cursor.getColumnIndex("item_code")))
                        bld.append("<br />")
                        bld.append(cursor.getString(cursor.getColumnIndex("item_name")))
                        bld.append("</td>")
                        bld.append("<td class=\"alt\">")
                        bld.append(PrintUtils.formatNumber(cursor.getDouble(cursor.getColumnIndex("sell_price")), 0))
                        bld.append("</td>")
                        bld.append("<td class=\"alt\">")
                        bld.append(PrintUtils.formatNumber(cursor.getDouble(cursor.getColumnIndex("quantity")), 0))
                        bld.append(unitText)
                        bld.append("</td>")
                        bld.append("<td class=\"alt\">")
                        bld.append(PrintUtils.formatNumber(discount, 0))
                        bld.append("</td>")
                        bld.append("<td class=\"alt\">")
                        bld.append(PrintUtils.formatNumber(cursor.getDouble(cursor.getColumnIndex("total_price")), 0))
                        bld.append("</td>")
                        bld.append("</tr>")
                        csvBuilder.append(cursor.getString(cursor.getColumnIndex("item_code")))
                        csvBuilder.append("|")
                        csvBuilder.append(cursor.getString(cursor.getColumnIndex("item_name")))
                        csvBuilder.append("|")
                        csvBuilder.append(cursor.getDouble(cursor.getColumnIndex("sell_price")))
                        csvBuilder.append("|")
                        csvBuilder.append(cursor.getDouble(cursor.getColumnIndex("quantity")))
                        csvBuilder.append("|")
                        csvBuilder.append(unitText)
                        csvBuilder.append("|")
                        csvBuilder.append(discount)
                        csvBuilder.append("|")
                        csvBuilder.append(cursor.getDouble(cursor.getColumnIndex("total_price")))
                        csvBuilder.append(" \n~")
                        cursor.moveToNext()
                        i++
                    }
                    // The footer sums total_price over every ranked row.
                    bld.append("<tr><td class=\"bottom\" colspan=\"5\">Total : ")
                    bld.append(PrintUtils.formatNumber(total, 0))
                    bld.append("</td></tr>")
                    bld.append("</table>")
                    if (isAdded) {
                        exportFile = File(requireContext().cacheDir, getString(R.string.file_bestseller))
                    }
                    exportThread = ExportThread(csvBuilder.toString())
                    exportThread!!.start()
                } else {
                    if (isAdded) {
                        bld.append(getString(R.string.no_data))
                    }
                    if (exportFile != null) {
                        exportFile!!.delete()
                        exportFile = null
                    }
                }
                bld.append("</body></html>")
                withContext(Dispatchers.Main) { showReport(bld.toString()) }
                cursor.close()
            }
            reportProduct -> {
                // Reports per item over the range. Sales and purchases are stacked with zeros in
                // the other column, then summed per item_code and item_name, so profit is total
                // sold minus total bought. For example, sold 80000 and bought 50000 give profit
                // 30000, and an item only bought shows a negative profit.
                val cursor = db.rawQuery("select item_code, item_name, sum(tot_sell) as sum_tot_sell, sum(tot_buy) as sum_tot_buy, sum(tot_sell)-sum(tot_buy) as profit from ( select item_code, item_name, a.total_price as tot_sell, 0 as tot_buy from trn_sell a inner join trn_pay b on a.pay_id=b._id where change>=0 and date_insert>='" +
                        startDate + "' and date_insert<datetime('" + endDate +
                        "', '+1 days') union all select item_code, item_name, 0 as tot_sell, a.total_price as tot_buy from trn_buy a inner join trn_buy_pay b on a.pay_id=b._id where date_insert>='" +
                        startDate + "' and date_insert<datetime('" + endDate +
                        "', '+1 days') )z group by item_code, item_name", null)
                cursor.moveToFirst()
                if (isAdded) {
                    bld.append("<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"harga.css\" /></head>")
                    bld.append("<body>")
                    bld.append("<p><table><tr><td>")
                    bld.append(getString(R.string.start_date))
                    bld.append("</td><td> : </td><td>")
                    bld.append(startDate)
                    bld.append("</td>")
                    bld.append("</tr>")
                    bld.append("<tr><td>")
                    bld.append(getString(R.string.end_date))
                    bld.append("</td><td> : </td><td>")
                    bld.append(endDate)
                    bld.append("</td>")
                    bld.append("</tr></table></p>")
                }
                if (cursor.count > 0) {
                    if (isAdded) {
                        bld.append("<table id=\"customers\">")
                        bld.append("<tr><th>")
                        bld.append(getString(R.string.item))
                        bld.append("</th><th>")
                        bld.append(getString(R.string.selling))
                        bld.append(currencyLabel)
                        bld.append("</th><th>")
                        bld.append(getString(R.string.buying))
                        bld.append(currencyLabel)
                        bld.append("</th>")
                        bld.append("<th>")
                        bld.append(getString(R.string.profit))
                        bld.append(currencyLabel)
                        bld.append("</th></tr>")
                        csvBuilder.append(getString(R.string.code))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.item))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.selling))
                        csvBuilder.append(currencyLabel)
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.buying))
                        csvBuilder.append(currencyLabel)
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.profit))
                        csvBuilder.append(currencyLabel)
                        csvBuilder.append(" \n~")
                    }
                    var i = 0
                    var total = 0.0
                    while (i < cursor.count) {
                        // The footer sums per-item profit and uses the same profit or loss rule as
                        // the monthly report.
                        total += cursor.getDouble(cursor.getColumnIndex("profit"))
                        bld.append(if (i % 2 == 0) "<tr>" else "<tr class=\"alt\">")
                        bld.append("<td>")
                        bld.append(cursor.getString(cursor.getColumnIndex("item_code")))
                        bld.append("<br />")
                        bld.append(cursor.getString(cursor.getColumnIndex("item_name")))
                        bld.append("</td>")
                        bld.append("<td class=\"alt\">")
                        bld.append(PrintUtils.formatNumber(cursor.getDouble(cursor.getColumnIndex("sum_tot_sell")), 0))
                        bld.append("</td>")
                        bld.append("<td class=\"alt\">")
                        bld.append(PrintUtils.formatNumber(cursor.getDouble(cursor.getColumnIndex("sum_tot_buy")), 0))
                        bld.append("</td>")
                        bld.append("<td class=\"alt\">")
                        bld.append(PrintUtils.formatNumber(cursor.getDouble(cursor.getColumnIndex("profit")), 0))
                        bld.append("</td>")
                        bld.append("</tr>")
                        csvBuilder.append(cursor.getString(cursor.getColumnIndex("item_code")))
                        csvBuilder.append("|")
                        csvBuilder.append(cursor.getString(cursor.getColumnIndex("item_name")))
                        csvBuilder.append("|")
                        csvBuilder.append(cursor.getDouble(cursor.getColumnIndex("sum_tot_sell")))
                        csvBuilder.append("|")
                        csvBuilder.append(cursor.getDouble(cursor.getColumnIndex("sum_tot_buy")))
                        csvBuilder.append("|")
                        csvBuilder.append(cursor.getDouble(cursor.getColumnIndex("profit")))
                        csvBuilder.append(" \n~")
                        cursor.moveToNext()
                        i++
                    }
                    bld.append("<tr><td class=\"bottom\" colspan=\"5\">")
                    if (total >= 0.0) {
                        if (isAdded) {
                            bld.append(getString(R.string.profit))
                        }
                    } else {
                        if (isAdded) {
                            bld.append(getString(R.string.loss))
                        }
                        total *= -1.0
                    }
                    bld.append("  : ")
                    bld.append(PrintUtils.formatNumber(total, 0))
                    bld.append("</td></tr>")
                    bld.append("</table>")
                    if (isAdded) {
                        exportFile = File(requireContext().cacheDir, getString(R.string.file_product))
                    }
                    exportThread = ExportThread(csvBuilder.toString())
                    exportThread!!.start()
                } else {
                    if (isAdded) {
                        bld.append(getString(R.string.no_data))
                    }
                    if (exportFile != null) {
                        exportFile!!.delete()
                        exportFile = null
                    }
                }
                bld.append("</body></html>")
                withContext(Dispatchers.Main) { showReport(bld.toString()) }
                cursor.close()
            }
            reportCustomer -> {
                // 0 sorts by total spent, 1 by name, and any other value by number of payments.
                // The grouping key is the name, email and phone together, so one customer recorded
                // with two phone numbers appears twice.
                val orderBy = preferences!!.getInt("report_customer_order_by", 0)
                val cursor = db.rawQuery(
                    if (orderBy == 0)
                        "select customer_name, customer_email, customer_phone, count(date_insert) as tot_trx, sum(total_price) as sum_total_price from trn_pay where change>=0  and date_insert>='" +
                                startDate + "' and date_insert<datetime('" + endDate +
                                "', '+1 days') group by  customer_name, customer_email, customer_phone order by sum_total_price desc"
                    else if (orderBy == 1)
                        "select customer_name, customer_email, customer_phone, count(date_insert) as tot_trx, sum(total_price) as sum_total_price from trn_pay where change>=0  and date_insert>='" +
                                startDate + "' and date_insert<datetime('" + endDate +
                                "', '+1 days') group by  customer_name, customer_email, customer_phone order by customer_name asc"
                    else
                        "select customer_name, customer_email, customer_phone, count(date_insert) as tot_trx, sum(total_price) as sum_total_price from trn_pay where change>=0  and date_insert>='" +
                                startDate + "' and date_insert<datetime('" + endDate +
                                "', '+1 days') group by  customer_name, customer_email, customer_phone order by tot_trx desc",
                    null)
                cursor.moveToFirst()
                if (isAdded) {
                    bld.append("<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"harga.css\" /></head>")
                    bld.append("<body>")
                    bld.append("<p><table><tr><td>")
                    bld.append(getString(R.string.start_date))
                    bld.append("</td><td> : </td><td>")
                    bld.append(startDate)
                    bld.append("</td>")
                    bld.append("</tr>")
                    bld.append("<tr><td>")
                    bld.append(getString(R.string.end_date))
                    bld.append("</td><td> : </td><td>")
                    bld.append(endDate)
                    bld.append("</td>")
                    bld.append("</tr></table></p>")
                }
                if (cursor.count > 0) {
                    if (isAdded) {
                        bld.append("<table id=\"customers\">")
                        bld.append("<tr><th>")
                        bld.append(getString(R.string.customer))
                        bld.append("</th><th>")
                        bld.append(getString(R.string.num_of_trx))
                        bld.append("</th><th>")
                        bld.append(getString(R.string.buying))
                        bld.append(currencyLabel)
                        bld.append("</th></tr>")
                        csvBuilder.append(getString(R.string.customer_name))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.customer_email))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.customer_phone))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.num_of_trx))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.buying))
                        csvBuilder.append(currencyLabel)
                        csvBuilder.append(" \n~")
                    }
                    var total = 0.0
                    var i = 0
                    while (i < cursor.count) {
                        total += cursor.getDouble(cursor.getColumnIndex("sum_total_price"))
                        bld.append(if (i % 2 == 0) "<tr>" else "<tr class=\"alt\">")
                        val customerName = if (cursor.getString(cursor.getColumnIndex("customer_name")) == null) "" else cursor.getString(cursor.getColumnIndex("customer_name"))
                        val customerEmail = if (cursor.getString(cursor.getColumnIndex("customer_email")) == null) "" else cursor.getString(cursor.getColumnIndex("customer_email"))
                        val customerPhone = if (cursor.getString(cursor.getColumnIndex("customer_phone")) == null) "" else cursor.getString(cursor.getColumnIndex("customer_phone"))
                        bld.append("<td>")
                        bld.append(customerName)
                        bld.append("<br />")
                        bld.append(customerEmail)
                        bld.append("<br />")
                        bld.append(customerPhone)
                        bld.append("</td>")
                        bld.append("<td class=\"alt\">")
                        // tot_trx is an integer count, converted to Double only for formatting.
                        bld.append(PrintUtils.formatNumber(cursor.getInt(cursor.getColumnIndex("tot_trx")).toDouble(), 0))
                        bld.append("<td class=\"alt\">")
                        bld.append(PrintUtils.formatNumber(cursor.getDouble(cursor.getColumnIndex("sum_total_price")), 0))
                        bld.append("</td>")
                        bld.append("</tr>")
                        csvBuilder.append(customerName)
                        csvBuilder.append("|")
                        csvBuilder.append(customerEmail)
                        csvBuilder.append("|")
                        csvBuilder.append(customerPhone)
                        csvBuilder.append("|")
                        csvBuilder.append(cursor.getInt(cursor.getColumnIndex("tot_trx")))
                        csvBuilder.append("|")
                        // Unlike the other exported amounts, this one goes through
                        // PrintUtils.formatNumber with -1 rather than the raw Double, so
                        // ExportThread receives whatever text that helper returns.
                        csvBuilder.append(PrintUtils.formatNumber(cursor.getDouble(cursor.getColumnIndex("sum_total_price")), -1))
                        csvBuilder.append(" \n~")
                        cursor.moveToNext()
                        i++
                    }
                    bld.append("<tr><td class=\"bottom\" colspan=\"5\">")
                    if (isAdded) {
                        bld.append(getString(R.string.total))
                    }
                    bld.append("  : ")
                    bld.append(PrintUtils.formatNumber(total, 0))
                    bld.append("</td></tr>")
                    bld.append("</table>")
                    if (isAdded) {
                        exportFile = File(requireContext().cacheDir, getString(R.string.file_customer))
                    }
                    exportThread = ExportThread(csvBuilder.toString())
                    exportThread!!.start()
                } else {
                    if (isAdded) {
                        bld.append(getString(R.string.no_data))
                    }
                    if (exportFile != null) {
                        exportFile!!.delete()
                        exportFile = null
                    }
                }
                bld.append("</body></html>")
                withContext(Dispatchers.Main) { showReport(bld.toString()) }
                cursor.close()
            }
            reportCustomerCredit -> {
                // Trimmed so that a name made only of spaces counts as no filter.
                customerName = customerName.trim { it <= ' ' }
                // Without a name, every customer with negative change in the range is listed. With
                // one, the name is bound to the ? placeholder wrapped in %, so ab matches any
                // customer_name containing ab, and SQLite LIKE ignores ASCII case. Rows sort by
                // sum_change ascending, most negative first.
                val cursor = if (customerName.length == 0) {
                    db.rawQuery("select customer_name, customer_email, customer_phone, sum(total_price) as sum_total_price, sum(pay) as sum_pay, sum(change) as sum_change from trn_pay where change<0  and date_insert>='" +
                            startDate + "' and date_insert<datetime('" + endDate +
                            "', '+1 days') group by  customer_name, customer_email, customer_phone order by sum_change", null)
                } else {
                    db.rawQuery("select customer_name, customer_email, customer_phone, sum(total_price) as sum_total_price, sum(pay) as sum_pay, sum(change) as sum_change from trn_pay where change<0  and date_insert>='" +
                            startDate + "' and date_insert<datetime('" + endDate +
                            "', '+1 days') and customer_name like ? group by  customer_name, customer_email, customer_phone order by sum_change",
                        arrayOf("%" + customerName + "%"))
                }
                cursor.moveToFirst()
                if (isAdded) {
                    bld.append("<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"harga.css\" /></head>")
                    bld.append("<body>")
                    bld.append("<p><table><tr><td>")
                    bld.append(getString(R.string.start_date))
                    bld.append("</td><td> : </td><td>")
                    bld.append(startDate)
                    bld.append("</td>")
                    bld.append("</tr>")
                    bld.append("<tr><td>")
                    bld.append(getString(R.string.end_date))
                    bld.append("</td><td> : </td><td>")
                    bld.append(endDate)
                    bld.append("</td>")
                    bld.append("</tr></table></p>")
                }
                if (cursor.count > 0) {
                    if (isAdded) {
                        bld.append("<table id=\"customers\">")
                        bld.append("<tr>")
                        bld.append("<th>")
                        bld.append(getString(R.string.customer))
                        bld.append("</th>")
                        bld.append("<th>")
                        bld.append(getString(R.string.buying))
                        bld.append(currencyLabel)
                        bld.append("</th>")
                        bld.append("<th>")
                        bld.append(getString(R.string.payment))
                        bld.append(currencyLabel)
                        bld.append("</th>")
                        bld.append("<th>")
                        bld.append(getString(R.string.change))
                        bld.append(currencyLabel)
                        bld.append("</th>")
                        bld.append("</tr>")
                        csvBuilder.append(getString(R.string.customer_name))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.customer_email))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.customer_phone))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.buying))
                        csvBuilder.append(currencyLabel)
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.payment))
                        csvBuilder.append(currencyLabel)
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.change))
                        csvBuilder.append(currencyLabel)
                        csvBuilder.append(" \n~")
                    }
                    // This table has no footer total, so the export holds only the header and one
                    // row per customer.
                    for (i in 0 until cursor.count) {
                        bld.append(if (i % 2 == 0) "<tr>" else "<tr class=\"alt\">")
                        val customerName = if (cursor.getString(cursor.getColumnIndex("customer_name")) == null) "" else cursor.getString(cursor.getColumnIndex("customer_name"))
                        val customerEmail = if (cursor.getString(cursor.getColumnIndex("customer_email")) == null) "" else cursor.getString(cursor.getColumnIndex("customer_email"))
                        val customerPhone = if (cursor.getString(cursor.getColumnIndex("customer_phone")) == null) "" else cursor.getString(cursor.getColumnIndex("customer_phone"))
                        bld.append("<td>")
                        bld.append(customerName)
                        bld.append("<br />")
                        bld.append(customerEmail)
                        bld.append("<br />")
                        bld.append(customerPhone)
                        bld.append("</td>")
                        bld.append("<td class=\"alt\">")
                        bld.append(PrintUtils.formatNumber(cursor.getDouble(cursor.getColumnIndex("sum_total_price")), 0))
                        bld.append("<td class=\"alt\">")
                        bld.append(PrintUtils.formatNumber(cursor.getDouble(cursor.getColumnIndex("sum_pay")), 0))
                        bld.append("<td class=\"alt\">")
                        bld.append(PrintUtils.formatNumber(cursor.getDouble(cursor.getColumnIndex("sum_change")), 0))
                        bld.append("</td>")
                        bld.append("</tr>")
                        csvBuilder.append(customerName)
                        csvBuilder.append("|")
                        csvBuilder.append(customerEmail)
                        csvBuilder.append("|")
                        csvBuilder.append(customerPhone)
                        csvBuilder.append("|")
                        csvBuilder.append(cursor.getDouble(cursor.getColumnIndex("sum_total_price")))
                        csvBuilder.append("|")
                        csvBuilder.append(cursor.getDouble(cursor.getColumnIndex("sum_pay")))
                        csvBuilder.append("|")
                        csvBuilder.append(cursor.getDouble(cursor.getColumnIndex("sum_change")))
                        csvBuilder.append(" \n~")
                        cursor.moveToNext()
                    }
                    bld.append("</table>")
                    if (isAdded) {
                        exportFile = File(requireContext().cacheDir, getString(R.string.file_customer_credit))
                    }
                    exportThread = ExportThread(csvBuilder.toString())
                    exportThread!!.start()
                } else {
                    if (isAdded) {
                        bld.append(getString(R.string.no_data))
                    }
                    if (exportFile != null) {
                        exportFile!!.delete()
                        exportFile = null
                    }
                }
                bld.append("</body></html>")
                withContext(Dispatchers.Main) { showReport(bld.toString()) }
                cursor.close()
            }
            // Lists sale lines in the range whose product_type is not 1 and whose change>=0. Each
            // line is joined to its purchase row through trn_buy.sell_id for a buying price, and
            // to pulsa_sent for remark and message.
            reportPulsa -> {
                val rawQuery = if (showCustomer)
                    "select a.*, b.date_insert, b.customer_name, b.customer_email, c.additional as remark, c.message, d.buy_price from trn_sell a inner join trn_pay b on a.pay_id=b._id  left outer join pulsa_sent c on a.id_recv=c.id_recv  left outer join trn_buy d on a._id=d.sell_id where a.product_type != 1 and b.date_insert>='" +
                            startDate + "' and b.date_insert<datetime('" + endDate +
                            "', '+1 days') and change>=0 order by b.date_insert;"
                else
                    "select a.*, b.date_insert, c.additional as remark, c.message, d.buy_price from trn_sell a inner join trn_pay b on a.pay_id=b._id left outer join pulsa_sent c on a.id_recv=c.id_recv left outer join trn_buy d on a._id=d.sell_id where a.product_type != 1 and b.date_insert>='" +
                            startDate + "' and b.date_insert<datetime('" + endDate +
                            "', '+1 days') and change>=0 order by b.date_insert;"
                bld.append("<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"harga.css\" /></head>")
                bld.append("<body>")
                val cursor = db.rawQuery(rawQuery, null)
                cursor.moveToFirst()
                if (cursor.count > 0) {
                    // With showCustomer the HTML adds a customer column, and the export adds name
                    // and email but no phone.
                    if (showCustomer) {
                        if (isAdded) {
                            bld.append("<table id=\"customers\">")
                            bld.append("<tr><th>")
                            bld.append(getString(R.string.date))
                            bld.append("</th><th>")
                            bld.append(getString(R.string.customer))
                            bld.append("</th><th>")
                            bld.append(getString(R.string.item))
                            bld.append("</th><th>")
                            bld.append(getString(R.string.sell))
                            bld.append(currencyLabel)
                            bld.append("</th><th>")
                            bld.append(getString(R.string.buy))
                            bld.append(currencyLabel)
                            bld.append("</th></tr>")
                            csvBuilder.append(getString(R.string.date))
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.customer_name))
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.customer_email))
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.code))
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.item))
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.destination_number))
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.note))
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.price))
                            csvBuilder.append(currencyLabel)
                            csvBuilder.append("|")
                            csvBuilder.append(getString(R.string.buying_price))
                            csvBuilder.append(currencyLabel)
                            csvBuilder.append("\n~")
                        }
                    } else if (isAdded) {
                        bld.append("<table id=\"customers\">")
                        bld.append("<tr><th>")
                        bld.append(getString(R.string.date))
                        bld.append("</th><th>")
                        bld.append(getString(R.string.item))
                        bld.append("</th><th>")
                        bld.append(getString(R.string.sell))
                        bld.append(currencyLabel)
                        bld.append("</th><th>")
                        bld.append(getString(R.string.buy))
                        bld.append(currencyLabel)
                        bld.append("</th></tr>")
                        csvBuilder.append(getString(R.string.date))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.code))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.item))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.destination_number))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.note))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.sell))
                        csvBuilder.append(currencyLabel)
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.buy))
                        csvBuilder.append(currencyLabel)
                        csvBuilder.append("\n~")
                    }
                    var totalSell = 0.0
                    var totalBuy = 0.0
                    var i = 0
                    while (i < cursor.count) {
                        // totalSell adds each line's total_price, and totalBuy adds the joined
                        // buy_price as stored, with no quantity factor.
                        totalSell += cursor.getDouble(cursor.getColumnIndex("total_price"))
                        totalBuy += cursor.getDouble(cursor.getColumnIndex("buy_price"))
                        bld.append(if (i % 2 == 0) "<tr>" else "<tr class=\"alt\">")
                        bld.append("<td>")
                        bld.append(cursor.getString(cursor.getColumnIndex("date_insert")))
                        bld.append("</td>")
                        val remark = if (cursor.getString(cursor.getColumnIndex("remark")) == null) "" else cursor.getString(cursor.getColumnIndex("remark"))
                        val message = if (cursor.getString(cursor.getColumnIndex("message")) == null) "" else cursor.getString(cursor.getColumnIndex("message"))
                        // The same dot rule as the sale reports: the second part of message
                        // becomes the destination line.
                        val destination = if (message.split(".").toTypedArray().size >= 2) message.split(".").toTypedArray()[1] else ""
                        if (showCustomer) {
                            val customerName = if (cursor.getString(cursor.getColumnIndex("customer_name")) == null) "" else cursor.getString(cursor.getColumnIndex("customer_name"))
                            val customerEmail = if (cursor.getString(cursor.getColumnIndex("customer_email")) == null) "" else cursor.getString(cursor.getColumnIndex("customer_email"))
                            bld.append("<td>")
                            bld.append(customerName)
                            bld.append("<br />")
                            bld.append(customerEmail)
                            bld.append("</td>")
                            bld.append("<td>")
                            bld.append(cursor.getString(cursor.getColumnIndex("item_code")))
                            bld.append("<br />")
                            bld.append(cursor.getString(cursor.getColumnIndex("item_name")))
                            if (destination.length != 0) {
                                bld.append("<br />")
                                bld.append(destination)
                            }
                            if (remark.length != 0) {
                                bld.append("<br />")
                                bld.append(remark)
                            }
                            bld.append("</td>")
                            csvBuilder.append(cursor.getString(cursor.getColumnIndex("date_insert")))
                            csvBuilder.append("|")
                            csvBuilder.append(customerName)
                            csvBuilder.append("|")
                            csvBuilder.append(customerEmail)
                            csvBuilder.append("|")
                            csvBuilder.append(cursor.getString(cursor.getColumnIndex("item_code")))
                            csvBuilder.append("|")
                            csvBuilder.append(cursor.getString(cursor.getColumnIndex("item_name")))
                            csvBuilder.append("|")
                            csvBuilder.append(destination)
                            csvBuilder.append("|")
                            csvBuilder.append(remark)
                        } else {
                            bld.append("<td>")
                            bld.append(cursor.getString(cursor.getColumnIndex("item_code")))
                            bld.append("<br />")
                            bld.append(cursor.getString(cursor.getColumnIndex("item_name")))
                            if (destination.length != 0) {
                                bld.append("<br />")
                                bld.append(destination)
                            }
                            if (remark.length != 0) {
                                bld.append("<br />")
                                bld.append(remark)
                            }
                            bld.append("</td>")
                            csvBuilder.append(cursor.getString(cursor.getColumnIndex("date_insert")))
                            csvBuilder.append("|")
                            csvBuilder.append(cursor.getString(cursor.getColumnIndex("item_code")))
                            csvBuilder.append("|")
                            csvBuilder.append(cursor.getString(cursor.getColumnIndex("item_name")))
                            csvBuilder.append("|")
                            csvBuilder.append(destination)
                            csvBuilder.append("|")
                            csvBuilder.append(remark)
                        }
                        bld.append("<td class=\"alt\">")
                        bld.append(PrintUtils.formatNumber(cursor.getDouble(cursor.getColumnIndex("total_price")), 0))
                        bld.append("<td class=\"alt\">")
                        bld.append(PrintUtils.formatNumber(cursor.getDouble(cursor.getColumnIndex("buy_price")), 0))
                        csvBuilder.append("|")
                        csvBuilder.append(cursor.getDouble(cursor.getColumnIndex("sell_price")))
                        csvBuilder.append("|")
                        csvBuilder.append(cursor.getDouble(cursor.getColumnIndex("buy_price")))
                        bld.append("</td>")
                        bld.append("</tr>")
                        csvBuilder.append("\n~")
                        cursor.moveToNext()
                        i++
                    }
                    // The totals row pads with empty cells, so the two sums sit under the sell and
                    // buy columns: three pads with customer columns, two without.
                    if (showCustomer) {
                        bld.append("<tr><td class=\"noborder\"></td><td class=\"noborder\"></td><td class=\"noborder\"></td><td class=\"alt\">")
                        bld.append(PrintUtils.formatNumber(totalSell, 0))
                        bld.append("</td>")
                    } else {
                        bld.append("<tr><td class=\"noborder\"></td><td class=\"noborder\"></td><td class=\"alt\">")
                        bld.append(PrintUtils.formatNumber(totalSell, 0))
                        bld.append("</td>")
                    }
                    bld.append("<td class=\"alt\">")
                    bld.append(PrintUtils.formatNumber(totalBuy, 0))
                    bld.append("</td></tr>")
                    // The result row spans the full table width: 5 columns with customer, 4
                    // without.
                    bld.append(if (showCustomer) "<tr><td class=\"bottom\" colspan=\"5\">" else "<tr><td class=\"bottom\" colspan=\"4\">")
                    if (isAdded) {
                        val resultText: String
                        // Profit is shown only when selling is strictly larger. Equal totals show
                        // loss 0.
                        if (totalSell > totalBuy) {
                            bld.append(getString(R.string.profit))
                            bld.append(" : ")
                            resultText = PrintUtils.formatNumber(totalSell - totalBuy, 0)
                        } else {
                            bld.append(getString(R.string.loss))
                            bld.append(" : ")
                            resultText = PrintUtils.formatNumber(totalBuy - totalSell, 0)
                        }
                        bld.append(resultText)
                        bld.append("</td></tr>")
                    }
                    bld.append("</table>")
                    if (isAdded) {
                        exportFile = File(requireContext().cacheDir, getString(R.string.file_pulsa))
                    }
                    exportThread = ExportThread(csvBuilder.toString())
                    exportThread!!.start()
                } else {
                    if (isAdded) {
                        bld.append(getString(R.string.no_data))
                    }
                    if (exportFile != null) {
                        exportFile!!.delete()
                        exportFile = null
                    }
                }
                bld.append("</body></html>")
                withContext(Dispatchers.Main) { showReport(bld.toString()) }
                cursor.close()
            }
            reportProfit -> {
                // Two grouped selects joined by union all, per day and item. product_type 1 lines
                // cost buy_price_mst times quantity from the sale line itself. Other types cost
                // the joined purchase's buy_price times quantity. The final order by date,
                // item_name sorts the combined result. Example: 3 units sold for 15000 with
                // buy_price_mst 4000 give buy 12000 and profit 3000.
                val rawQuery = "select substr(b.date_insert,0,11) as date, a.item_code as item_code, a.item_name as item_name, sum(a.quantity) as sum_quantity, a.unit as unit, sum(a.total_price) as sum_total_price, sum(a.buy_price_mst * a.quantity) as sum_buy_price, sum(a.total_price) - sum(a.buy_price_mst * a.quantity) as profit from trn_sell a inner join trn_pay b on a.pay_id=b._id where a.product_type = 1 and b.date_insert>='" +
                        startDate + "' and b.date_insert<datetime('" + endDate +
                        "', '+1 days') and change>=0 group by substr(b.date_insert,0,11), a.item_code, a.item_name, a.unit" +
                        " union all " +
                        "select substr(b.date_insert,0,11) as date, a.item_code as item_code, a.item_name as item_name, sum(a.quantity) as sum_quantity, '' as unit, sum(a.total_price) as sum_total_price , sum(d.buy_price * a.quantity) as sum_buy_price, sum(a.total_price) - sum(d.buy_price * a.quantity) as profit from trn_sell a inner join trn_pay b on a.pay_id=b._id left outer join trn_buy d on a._id=d.sell_id where a.product_type != 1 and b.date_insert>='" +
                        startDate + "' and b.date_insert<datetime('" + endDate +
                        "', '+1 days') and change>=0  group by substr(b.date_insert,0,11), a.item_code, a.item_name, a.unit order by date, item_name"
                // Logs the full statement under the tag SQL each time this report loads.
                Log.d("SQL", rawQuery)
                bld.append("<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"harga.css\" /></head>")
                bld.append("<body>")
                if (isAdded) {
                    // The explanatory text sits above the table and is added only while attached.
                    bld.append(getString(R.string.profit_desc))
                }
                val cursor = db.rawQuery(rawQuery, null)
                cursor.moveToFirst()
                if (cursor.count > 0) {
                    if (isAdded) {
                        bld.append("<table id=\"customers\">")
                        bld.append("<tr><th>")
                        bld.append(getString(R.string.date))
                        bld.append("</th><th>")
                        bld.append(getString(R.string.item))
                        bld.append("</th><th>")
                        bld.append(getString(R.string.quantity))
                        bld.append("</th><th>")
                        bld.append(getString(R.string.unit))
                        bld.append("</th><th>")
                        bld.append(getString(R.string.sell))
                        bld.append(currencyLabel)
                        bld.append("</th><th>")
                        bld.append(getString(R.string.buy))
                        bld.append(currencyLabel)
                        bld.append("</th><th>")
                        bld.append(getString(R.string.profit))
                        bld.append(currencyLabel)
                        bld.append("</th></tr>")
                        csvBuilder.append(getString(R.string.date))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.code))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.item))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.quantity))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.unit))
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.sell))
                        csvBuilder.append(currencyLabel)
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.buy))
                        csvBuilder.append(currencyLabel)
                        csvBuilder.append("|")
                        csvBuilder.append(getString(R.string.profit))
                        csvBuilder.append(currencyLabel)
                        csvBuilder.append("\n~")
                    }
                    var totalBuy = 0.0
                    var totalSell = 0.0
                    var i = 0
                    while (i < cursor.count) {
                        totalSell += cursor.getDouble(cursor.getColumnIndex("sum_total_price"))
                        totalBuy += cursor.getDouble(cursor.getColumnIndex("sum_buy_price"))
                        bld.append(if (i % 2 == 0) "<tr>" else "<tr class=\"alt\">")
                        bld.append("<td>")
                        bld.append(cursor.getString(cursor.getColumnIndex("date")))
                        bld.append("</td>")
                        bld.append("<td>")
                        bld.append(cursor.getString(cursor.getColumnIndex("item_code")))
                        bld.append("<br />")
                        bld.append(cursor.getString(cursor.getColumnIndex("item_name")))
                        bld.append("</td>")
                        bld.append("<td class=\"alt\">")
                        bld.append(PrintUtils.formatNumber(cursor.getDouble(cursor.getColumnIndex("sum_quantity")), 0))
                        bld.append("</td>")
                        bld.append("<td>")
                        bld.append(cursor.getString(cursor.getColumnIndex("unit")))
                        bld.append("</td>")
                        csvBuilder.append(cursor.getString(cursor.getColumnIndex("date")))
                        csvBuilder.append("|")
                        csvBuilder.append(cursor.getString(cursor.getColumnIndex("item_code")))
                        csvBuilder.append("|")
                        csvBuilder.append(cursor.getString(cursor.getColumnIndex("item_name")))
                        csvBuilder.append("|")
                        csvBuilder.append(cursor.getString(cursor.getColumnIndex("sum_quantity")))
                        csvBuilder.append("|")
                        csvBuilder.append(cursor.getString(cursor.getColumnIndex("unit")))
                        bld.append("<td class=\"alt\">")
                        // These three cells append raw Doubles, unlike the footer, which goes
                        // through PrintUtils.formatNumber.
                        bld.append(cursor.getDouble(cursor.getColumnIndex("sum_total_price")))
                        bld.append("<td class=\"alt\">")
                        bld.append(cursor.getDouble(cursor.getColumnIndex("sum_buy_price")))
                        bld.append("<td class=\"alt\">")
                        bld.append(cursor.getDouble(cursor.getColumnIndex("profit")))
                        csvBuilder.append("|")
                        csvBuilder.append(cursor.getDouble(cursor.getColumnIndex("sum_total_price")))
                        csvBuilder.append("|")
                        csvBuilder.append(cursor.getDouble(cursor.getColumnIndex("sum_buy_price")))
                        csvBuilder.append("|")
                        csvBuilder.append(cursor.getDouble(cursor.getColumnIndex("profit")))
                        bld.append("</td>")
                        bld.append("</tr>")
                        csvBuilder.append("\n~")
                        cursor.moveToNext()
                        i++
                    }
                    // Four empty cells push the totals under the sell, buy and profit columns. The
                    // last cell is the overall profit, which is negative when buying exceeds
                    // selling, because this report uses no loss label.
                    bld.append("<tr><td class=\"noborder\"></td><td class=\"noborder\"></td><td class=\"noborder\"></td><td class=\"noborder\"></td><td class=\"alt\">")
                    bld.append(PrintUtils.formatNumber(totalSell, 0))
                    bld.append("</td>")
                    bld.append("<td class=\"alt\">")
                    bld.append(PrintUtils.formatNumber(totalBuy, 0))
                    bld.append("</td>")
                    bld.append("<td class=\"alt\">")
                    bld.append(PrintUtils.formatNumber(totalSell - totalBuy, 0))
                    bld.append("</td></tr>")
                    bld.append("</table>")
                    if (isAdded) {
                        // The file name is built from the profit label plus .xls, like the monthly
                        // and daily reports.
                        exportFile = File(requireContext().cacheDir, getString(R.string.profit) + ".xls")
                    }
                    exportThread = ExportThread(csvBuilder.toString())
                    exportThread!!.start()
                } else {
                    if (isAdded) {
                        bld.append(getString(R.string.no_data))
                    }
                    if (exportFile != null) {
                        exportFile!!.delete()
                        exportFile = null
                    }
                }
                bld.append("</body></html>")
                withContext(Dispatchers.Main) { showReport(bld.toString()) }
                cursor.close()
            }
            else -> return
        }
    }

    /**
     * Shows the ProgressBar and hides the WebView while the report is built.
     * Either view may be missing. Each is checked separately, so a null ProgressBar still lets the
     * WebView be hidden.
     */
    private fun showLoading() {
        // The local copy lets the null check smart-cast the field.
        val progressBar: ProgressBar? = this.progressBar
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE)
        }
        webView?.setVisibility(View.GONE)
    }

    /**
     * Loads the report HTML into the WebView, then shows the WebView and hides the ProgressBar.
     * The WebView must exist when this runs. The `!!` throws NullPointerException before either
     * view's visibility changes, so the ProgressBar stays visible on failure.
     */
    private fun showReport(html: String) {
        val webView: WebView? = this.webView
        // The asset base URL lets relative links in the HTML resolve to app assets.
        webView!!.loadDataWithBaseURL(
            "file:///android_asset/",
            html,
            "text/html",
            "utf-8",
            null
        )

        // Hide Loading dan Show WebView
        webView.setVisibility(View.VISIBLE)
        progressBar?.setVisibility(View.GONE)
    }

    /**
     * Writes the delimited report text to exportFile as a one-sheet Excel workbook using
     * JExcelApi, then rebuilds the options menu. It reads fragmentPosition, the report codes and
     * exportFile from the fragment when it runs, not when it is created.
     */
    private inner class ExportThread(private val content: String) : Thread() {
        override fun run() {
            val wbSettings = WorkbookSettings()
            // Workbook locale follows the device locale.
            wbSettings.setLocale(Locale.getDefault())
            val headerCellFont = WritableFont(WritableFont.ARIAL, 10)
            val headerCell = WritableCellFormat(headerCellFont)
            val detailCellFormat = NumberFormat("#.00")
            WritableCellFormat(detailCellFormat).setFont(headerCellFont)
            try {
                // Wrapped label cells show multi-line text across several lines.
                headerCell.setWrap(true)
                // Creates the workbook at the path in exportFile, overwriting any earlier export
                // of the same report.
                val workbook: WritableWorkbook = Workbook.createWorkbook(exportFile, wbSettings)
                // The new sheet is at index 0. rowIndex also starts at 0, so getSheet(rowIndex)
                // just below returns this sheet.
                workbook.createSheet("Report", 0)
                var rowIndex = 0
                val detail = workbook.getSheet(rowIndex)
                // Rows are split on \n~ and fields on |. Every row ends with the separator, so the
                // last element is an empty string, which becomes an empty label in column 0 of one
                // extra row.
                val rows = content.split("\n~").toTypedArray()
                // The column count comes from the first row. A later row with more fields would
                // index past colCounter, throw ArrayIndexOutOfBoundsException and end in the
                // generic catch before anything is written.
                val columnDataSize = rows[rowIndex].split("|").toTypedArray().size
                // Longest text per column, used for the column widths
                val colCounter = IntArray(columnDataSize)
                while (rowIndex < rows.size) {
                    val values = rows[rowIndex].split("|").toTypedArray()
                    for (colIndex in values.indices) {
                        // A field becomes a number cell when it parses as a Double and does not
                        // start with 0, so 150000.0 and -2500.0 become numbers. 0.0 and a code
                        // like 007 stay text, which keeps leading zeros. An empty field parses to
                        // null, so the index check never runs on it.
                        if (values[colIndex].toDoubleOrNull() != null && values[colIndex][0] != '0') {
                            // Cell-type logging runs only for the monthly report.
                            if (fragmentPosition == reportMonthly) {
                                Log.d(this.javaClass.simpleName, values[colIndex] + " is decimal")
                            }
                            detail.addCell(Number(colIndex, rowIndex, values[colIndex].toDouble()))
                        } else {
                            if (fragmentPosition == reportMonthly) {
                                Log.d(this.javaClass.simpleName, values[colIndex] + " is not decimal")
                            }
                            // Text cells use the wrapped Arial format set up above.
                            detail.addCell(Label(colIndex, rowIndex, values[colIndex].replace("\n", "\n"), headerCell))
                        }
                        // Tracks the longest field per column, including header text, for the
                        // width pass after the loop.
                        if (colCounter[colIndex] < values[colIndex].length) {
                            colCounter[colIndex] = values[colIndex].length
                        }
                    }
                    rowIndex++
                }
                for (j in 0 until columnDataSize) {
                    // Width is the longest field plus two characters, so a column whose longest
                    // text has 11 characters gets width 13.
                    detail.setColumnView(j, colCounter[j] + 2)
                }
                // write flushes the sheet into the file and close releases it. The file is
                // complete only after both.
                workbook.write()
                workbook.close()
                // Rebuilding the options menu reruns onCreateOptionsMenu, which shows the share
                // item only when exportFile is set.
                requireActivity().invalidateOptionsMenu()
            } catch (e: WriteException) {
                // Failures are only printed. The menu is not rebuilt after a failure, so no new
                // share intent is set for that export.
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: Exception) {
                // This also catches the IllegalStateException that requireActivity throws if the
                // fragment was detached after the file was written.
                e.printStackTrace()
            }
        }
    }
}
