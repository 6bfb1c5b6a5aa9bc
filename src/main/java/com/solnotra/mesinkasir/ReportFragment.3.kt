package com.solnotra.mesinkasir

import android.app.AlertDialog
import android.app.DatePickerDialog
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

class ReportFragment : Fragment() {
    private var outputFile: File? = null
    private var webView: WebView? = null
    private var progressBar: ProgressBar? = null
    private var shareActionProvider: ShareActionProvider? = null
    private var dateFormat: SimpleDateFormat? = null
    private var preferences: SharedPreferences? = null
    private var sStart: String? = ""
    private var sEnd: String? = ""
    private var startDate: Calendar? = null
    private var endDate: Calendar? = null
    private var curr: String? = ""
    private var fragmentPosition = 0
    private var shareIntent: Intent? = null
    private var shareMenuItem: MenuItem? = null
    private var showCustomer: Boolean = false

    private val index1: Int
    private val index3: Int
    private val index4: Int
    private val index5: Int
    private val index6: Int
    private val index12: Int
    private val index13: Int
    private var customerName: String? = null

    companion object {
        @JvmStatic
        fun newInstance(position: Int): ReportFragment {
            val fragment = ReportFragment()
            val bundle = Bundle()
            bundle.putInt("key_position", position)
            fragment.arguments = bundle
            return fragment
        }
    }

    private fun showStockDialog() {
        val builder = AlertDialog.Builder(context)
        val view = requireActivity().layoutInflater.inflate(R.layout.report_fragment_stock_dialog, null)
        val checkBoxReload = view.findViewById<CheckBox>(R.id.checkBoxReload)
        val checkBoxStockValue = view.findViewById<CheckBox>(R.id.checkBoxStockValue)
        val spinnerOrderType = view.findViewById<Spinner>(R.id.spinnerOrderType)

        checkBoxReload.isChecked = preferences!!.getBoolean("report_show_reload", false)
        checkBoxStockValue.isChecked = preferences!!.getBoolean("report_show_stock_value", false)
        // The saved long is used as the spinner position. It is stored from selectedItemId, so the
        // two only line up while item ids equal positions.
        spinnerOrderType.setSelection(preferences!!.getLong("report_order_type", 0L).toInt(), true)

        builder.setTitle(R.string.parameter).setView(view)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                preferences!!.edit().putBoolean("report_show_reload", checkBoxReload.isChecked).apply()
                preferences!!.edit().putBoolean("report_show_stock_value", checkBoxStockValue.isChecked).apply()
                preferences!!.edit().putLong("report_order_type", spinnerOrderType.selectedItemId).apply()

                // The reload starts only after all three preferences are applied, so it reads the
                // new settings.
                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                    ReloadReport()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun showParamDialog() {
        val builder = AlertDialog.Builder(context)
        val view = requireActivity().layoutInflater.inflate(R.layout.report_fragment_dialog, null)
        val buttonStart = view.findViewById<Button>(R.id.buttonStart)
        val buttonEnd = view.findViewById<Button>(R.id.buttonEnd)
        val sdf: SimpleDateFormat = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
        val checkBoxCustomer = view.findViewById<CheckBox>(R.id.checkBoxCustomer)
        val trCustomerName = view.findViewById<TableRow>(R.id.trCustomerName)
        val editTextCustomerName = view.findViewById<ClearableEditText>(R.id.editTextCustomerName)

        buttonStart.text = sdf.format(startDate!!.time)
        buttonEnd.text = sdf.format(endDate!!.time)

        // The customer checkbox appears only for positions index3, index4 and index12. The
        // customer name row appears only for index13.
        if (fragmentPosition == index4 || fragmentPosition == index12 || fragmentPosition == index3) {
            checkBoxCustomer.visibility = View.VISIBLE
            checkBoxCustomer.isChecked = showCustomer
        } else {
            checkBoxCustomer.visibility = View.GONE
        }

        if (fragmentPosition == index13) {
            trCustomerName.visibility = View.VISIBLE
        } else {
            trCustomerName.visibility = View.GONE
        }

        buttonStart.setOnClickListener {
            val year: Int = startDate!!.get(Calendar.YEAR)
            val month: Int = startDate!!.get(Calendar.MONTH)
            val day: Int = startDate!!.get(Calendar.DAY_OF_MONTH)
            DatePickerDialog(requireActivity(), DatePickerDialog.OnDateSetListener { _, mYear, mMonth, mDay ->
                startDate!!.set(Calendar.YEAR, mYear)
                startDate!!.set(Calendar.MONTH, mMonth)
                startDate!!.set(Calendar.DAY_OF_MONTH, mDay)
                buttonStart.text = sdf.format(startDate!!.time)
                // The button shows the localized format, while the stored value uses yyyy-MM-dd so
                // onViewCreated can parse it back.
                sStart = dateFormat!!.format(startDate!!.time)
                preferences!!.edit().putString("report_start_date", sStart).apply()
            }, year, month, day).show()
        }

        buttonEnd.setOnClickListener {
            val year: Int = endDate!!.get(Calendar.YEAR)
            val month: Int = endDate!!.get(Calendar.MONTH)
            val day: Int = endDate!!.get(Calendar.DAY_OF_MONTH)
            DatePickerDialog(requireActivity(), DatePickerDialog.OnDateSetListener { picker, yr, mo, dy ->
                saveEndDateSelection(buttonEnd, sdf, picker, yr, mo, dy)
            }, year, month, day).show()
        }

        builder.setTitle("Parameter").setView(view)
            .setPositiveButton(android.R.string.ok) { di, which ->
                onCustomerDialogConfirmed(checkBoxCustomer, editTextCustomerName, di, which)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    @Deprecated("Deprecated in Java")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.reportfragment, menu)
        val setParam = menu.findItem(R.id.set_param)
        val share = menu.findItem(R.id.share)
        shareActionProvider = MenuItemCompat.getActionProvider(share) as ShareActionProvider

        // Positions 0 through 2 hide the parameter item, except index1, which turns it back on for
        // the stock dialog below.
        if (fragmentPosition <= 2) {
            setParam.isVisible = false
        }
        if (fragmentPosition == index1) {
            setParam.isVisible = true
        }
        // Copied to a local so the null check and the use see the same value.
        val excel = outputFile
        if (excel != null) {
            share.isVisible = true
            shareIntent = Intent(Intent.ACTION_SEND)
            // The authority string must match the FileProvider declared for the app. The read
            // grant lets the receiving app open the file through the content URI.
            shareIntent!!.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(requireActivity(), "com.solnotra.mesinkasir", excel))
            shareIntent!!.type = "application/vnd.ms-excel"
            shareIntent!!.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            shareActionProvider!!.setShareIntent(shareIntent)
        } else {
            share.isVisible = false
        }
        shareMenuItem = share
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.report_fragment, container, false)
        webView = rootView.findViewById(R.id.webView)
        progressBar = rootView.findViewById(R.id.progressBar)
        // The position is read here, before onViewCreated and any menu callback use it. A missing
        // argument gives -1, which matches none of the report positions at or below 2.
        fragmentPosition = requireArguments().getInt("key_position", -1)
        return rootView
    }

    override fun onDestroy() {
        // Paired with the register call in onCreate. Because retainInstance is set, both run once
        // per fragment instance, not once per view.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.set_param) {
            // index1, index5 and index6 have their own dialogs. Every other position falls back to
            // the date-range dialog.
            if (fragmentPosition == index1) {
                showStockDialog()
                return true
            } else if (fragmentPosition == index5) {
                showBestSellerDialog()
                return true
            } else if (fragmentPosition == index6) {
                showCustomerDialog()
                return true
            } else {
                showParamDialog()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Pausing timers pauses them for every WebView in the process, so it is matched by
        // resumeTimers in onResume.
        webView!!.onPause()
        webView!!.pauseTimers()
    }

    override fun onResume() {
        super.onResume()
        webView!!.resumeTimers()
        webView!!.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val settings = PreferenceManager.getDefaultSharedPreferences(context)
        showCustomer = settings.getBoolean("report_show_customer", false)
        dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        sStart = settings.getString("report_start_date", "")
        sEnd = settings.getString("report_end_date", "")
        preferences = settings
        val start = Calendar.getInstance()
        val end = Calendar.getInstance()
        // With no saved start date, the start defaults to today. A saved value that fails to parse
        // is logged and start keeps today's date.
        if (sStart!!.isEmpty()) {
            sStart = dateFormat!!.format(Date())
        } else {
            try {
                start.time = dateFormat!!.parse(sStart)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }
        // The end date is always reset to today. Any saved end date read just above is
        // overwritten.
        sEnd = dateFormat!!.format(Date())
        try {
            end.time = dateFormat!!.parse(sEnd)!!
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        startDate = start
        endDate = end
        curr = ""
        // A blank currency setting leaves curr empty. Otherwise the trimmed value is wrapped, so
        // "Rp." becomes " (Rp.)".
        if (settings.getString("currency", "Rp.")!!.trim { it <= ' ' }.isNotEmpty()) {
            curr = " (" + settings.getString("currency", "Rp.")!!.trim { it <= ' ' } + ")"
        }
        // Loading runs off the main thread and is cancelled with the view lifecycle.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            LoadReport()
        }
    }

    fun onEventMainThread(fileExcelEvent: FileEditRequest) {
        // Every ReportFragment receives this event, so only the one whose position matches shows
        // the share item. The others hide it.
        if (fileExcelEvent.fragmentPosition == fragmentPosition) {
            // Requires that onCreateOptionsMenu has already run. Otherwise shareMenuItem is still
            // null and this throws.
            shareMenuItem!!.isVisible = true
            shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent!!.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(requireActivity(), "com.solnotra.mesinkasir", fileExcelEvent.fileToEdit))
            shareIntent!!.type = "application/vnd.ms-excel"
            shareIntent!!.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            shareActionProvider!!.setShareIntent(shareIntent)
        } else {
            shareMenuItem!!.isVisible = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
        setHasOptionsMenu(true)
        // Keeps the fragment and its fields across configuration changes, so the dates, outputFile
        // and share intent survive rotation.
        retainInstance = true
    }

    /**
     * Writes the pipe-delimited report text to a single-sheet workbook named "Report".
     * Numeric-looking cells become numbers and everything else becomes text.
     */
    private inner class ExcelExportThread(private val content: String) : Thread() {
        override fun run() {
            val wbSettings = WorkbookSettings()
            wbSettings.setLocale(Locale.getDefault())
            val headerCellFont = WritableFont(WritableFont.s, 10)
            val headerCell = WritableCellFormat(headerCellFont)
            val detailCellFormat = NumberFormat("#.00")
            WritableCellFormat(detailCellFormat).S(headerCellFont)
            try {
                headerCell.c0(true)
                val workbook: WritableWorkbook = Workbook.createWorkbook(fileCsv, wbSettings)
                workbook.createSheet("Report", 0)
                var rowIndex = 0
                val detail = workbook.getSheet(rowIndex)
                // Rows are separated by a newline followed by '~', and cells by '|'. A plain
                // newline inside a cell does not end the row.
                val rows = content.split("\n~").toTypedArray()
                // Column count comes from the first row only. A later row with more cells than the
                // first would index past colCounter.
                val columnDataSize = rows[rowIndex].split("|").toTypedArray().size
                // Longest text per column, used for the column widths
                val colCounter = IntArray(columnDataSize)
                while (rowIndex < rows.size) {
                    val values = rows[rowIndex].split("|").toTypedArray()
                    for (colIndex in values.indices) {
                        // A cell becomes a numeric cell only if it parses as a double and does not
                        // start with '0'. Values such as "0812" or "007" stay text so leading
                        // zeros survive, and so does "0.5". An empty cell fails the parse before
                        // the first character is read.
                        if (values[colIndex].toDoubleOrNull() != null && values[colIndex][0] != '0') {
                            if (mode == index2) {
                                Log.d(this.javaClass.simpleName, values[colIndex] + " is decimal")
                            }
                            detail.addCell(Number(colIndex, rowIndex, values[colIndex].toDouble()))
                        } else {
                            if (mode == index2) {
                                Log.d(this.javaClass.simpleName, values[colIndex] + " is not decimal")
                            }
                            detail.addCell(Label(colIndex, rowIndex, values[colIndex].replace("\n", "\n"), headerCell))
                        }
                        // colCounter keeps the longest cell text seen in each column across all
                        // rows. For a column holding "Qty", "12" and "1500", it ends at 4.
                        if (colCounter[colIndex] < values[colIndex].length) {
                            colCounter[colIndex] = values[colIndex].length
                        }
                    }
                    rowIndex++
                }
                for (j in 0 until columnDataSize) {
                    // Each column gets its longest text length plus 2 as padding, so 4 becomes 6.
                    detail.e(j, colCounter[j] + 2)
                }
                workbook.i()
                workbook.f()
                // Rebuilding the options menu reruns onCreateOptionsMenu, which shows the share
                // item only when outputFile is set.
                requireActivity().invalidateOptionsMenu()
            } catch (e: WriteException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
