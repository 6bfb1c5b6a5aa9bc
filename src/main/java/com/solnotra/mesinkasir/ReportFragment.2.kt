package com.solnotra.mesinkasir

import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

class ReportFragment : Fragment() {
    companion object {
        fun ReportFragment(position: Int): ReportFragment {
            val frag = ReportFragment()
            val args = Bundle()
            args.putInt("key_position", position)
            frag.arguments = args
            return frag
        }
    }

    private var prefs: SharedPreferences? = null
    private var exportThread: ExportThread? = null
    private var exportFile: File? = null
    private var currencyLabel: String? = null
    private var fragmentPosition = 0
    private var startDate: String? = null
    private var endDate: String? = null
    private var showCustomer = false

    // Report types; the values are assigned in the constructor
    private val reportStock: Int
    private val reportMonthly: Int
    private val reportDaily: Int
    private val reportSelling: Int
    private val reportCredit: Int
    private val reportBuying: Int
    private val reportIncome: Int
    private val reportBestSeller: Int
    private val reportProduct: Int
    private val reportCustomer: Int
    private val reportCustomerCredit: Int
    private val reportPulsa: Int
    private val reportProfit: Int
    private var customerFilter = ""

    // Builds the HTML report and the CSV export for the selected report type
    private suspend fun loadReport() {
        withContext(Dispatchers.Main) { readReportFilter() }
        val dbHelper = CashierDbHelper.getInstance(context)
        val db = dbHelper.readableDatabase
        val bld = StringBuilder()
        val csvBuilder = StringBuilder()
        when (fragmentPosition) {
            reportMonthly -> {
                bld.append("<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"harga.css\" /></head>")
                bld.append("<body>")
                val cursor = db.rawQuery("select month, sum(tot_sell) as sum_tot_sell, sum(tot_buy) as sum_tot_buy, sum(tot_sell)-sum(tot_buy) as profit from ( select substr(date_insert,0,8) as month, total_price as tot_sell, 0 as tot_buy from trn_pay where change>=0 union all select substr(date_insert,0,8) as month, 0 as tot_sell, total_price as tot_buy from trn_buy_pay) z group by month order by month", null)
                cursor.moveToFirst()
                if (cursor.count > 0) {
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
                        csvBuilder.append("\n~")
                    }
                    var total = 0.0
                    var i = 0
                    while (i < cursor.count) {
                        total += cursor.getDouble(cursor.getColumnIndex("profit"))
                        bld.append(if (i % 2 == 0) "<tr>" else "<tr class=\"alt\">")
                        val sell = cursor.getDouble(cursor.getColumnIndex("sum_tot_sell"))
                        val buy = cursor.getDouble(cursor.getColumnIndex("sum_tot_buy"))
                        val profit = cursor.getDouble(cursor.getColumnIndex("profit"))
                        bld.append("<td>")
                        bld.append(cursor.getString(cursor.getColumnIndex("month")))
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
                        csvBuilder.append(cursor.getString(cursor.getColumnIndex("month")))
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
                    if (isAdded && isAdded) {
                        exportFile = File(requireContext().cacheDir, getString(R.string.monthly) + ".xls")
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
            reportDaily -> {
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
                    if (isAdded && isAdded) {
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
            reportSelling, reportCredit, reportBuying -> {
                val rawQuery: String
                if (fragmentPosition == reportSelling) {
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
                    rawQuery = "select b.date_insert, a.* from trn_buy a inner join trn_buy_pay b on a.pay_id=b._id where date_insert>='" +
                            startDate + "' and date_insert<datetime('" + endDate +
                            "', '+1 days') order by b.date_insert;"
                    bld.append("<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"harga.css\" /></head>")
                    bld.append("<body>")
                }
                val cursor = db.rawQuery(rawQuery, null)
                cursor.moveToFirst()
                if (cursor.count > 0) {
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
                        total += cursor.getDouble(cursor.getColumnIndex("total_price"))
                        bld.append(if (i % 2 == 0) "<tr>" else "<tr class=\"alt\">")
                        bld.append("<td>")
                        bld.append(cursor.getString(cursor.getColumnIndex("date_insert")))
                        bld.append("</td>")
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
                            val destination = if (message.split("\\.").toTypedArray().size >= 2) message.split("\\.").toTypedArray()[1] else ""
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
                            val destination = if (message.split("\\.").toTypedArray().size >= 2) message.split("\\.").toTypedArray()[1] else ""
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
                        if (fragmentPosition != reportSelling && fragmentPosition != reportCredit) {
                            discount = 0.0
                        } else {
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
                        csvBuilder.append(cursor.getDouble(cursor.getColumnIndex("start_stock")))
                        csvBuilder.append("|")
                        csvBuilder.append(cursor.getDouble(cursor.getColumnIndex("end_stock")))
                        csvBuilder.append("|")
                        csvBuilder.append(cursor.getDouble(cursor.getColumnIndex("quantity")))
                        csvBuilder.append("|")
                        csvBuilder.append(unit.trim { it <= ' ' })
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
            reportStock -> {
                val cursor = if (prefs!!.getBoolean("report_show_reload", false) &&
                    prefs!!.getLong("report_order_type", 0L) == 0L) {
                    requireContext().contentResolver.query(ItemProvider.CONTENT_URI, arrayOf("*"),
                        "status=1 and product_type>=1", null, "item_stock asc")
                } else if (prefs!!.getBoolean("report_show_reload", false) &&
                    prefs!!.getLong("report_order_type", 0L) == 1L) {
                    requireContext().contentResolver.query(ItemProvider.CONTENT_URI, arrayOf("*"),
                        "status=1 and product_type>=1", null, "item_stock desc")
                } else if (!prefs!!.getBoolean("report_show_reload", false) &&
                    prefs!!.getLong("report_order_type", 0L) == 0L) {
                    requireContext().contentResolver.query(ItemProvider.CONTENT_URI, arrayOf("*"),
                        "status=1 and product_type=1", null, "item_stock asc")
                } else {
                    requireContext().contentResolver.query(ItemProvider.CONTENT_URI, arrayOf("*"),
                        "status=1 and product_type=1", null, "item_stock desc")
                }
                bld.append("<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"harga.css\" /></head>")
                bld.append("<body>")
                val stockValue: Double
                if (cursor != null && cursor.count > 0) {
                    if (prefs!!.getBoolean("report_show_stock_value", false)) {
                        bld.append("PlaceToPutStockValue")
                    }
                    cursor.moveToFirst()
                    if (prefs!!.getBoolean("report_show_stock_value", false)) {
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
                        totalStock += cursor.getDouble(cursor.getColumnIndex("item_stock"))
                        bld.append(if (i % 2 == 0) "<tr>" else "<tr class=\"alt\">")
                        val unit = cursor.getString(cursor.getColumnIndex("unit"))
                        bld.append("<td>")
                        bld.append(cursor.getString(cursor.getColumnIndex("item_code")))
                        bld.append("<br />")
                        bld.append(cursor.getString(cursor.getColumnIndex("item_name")))
                        if (unit != null && unit.length > 0) {
                            bld.append(" (")
                            bld.append(unit)
                            bld.append(")")
                        }
                        if (prefs!!.getBoolean("report_show_stock_value", false)) {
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
                    bld.append("<tr><td class=\"bottom\" colspan=\"5\">Total : ")
                    bld.append(PrintUtils.formatNumber(totalStock, 0))
                    bld.append("</td></tr>")
                    bld.append("</table>")
                    if (isAdded) {
                        exportFile = File(requireContext().cacheDir, getString(R.string.file_stock))
                    }
                    exportThread = ExportThread(csvBuilder.toString())
                    exportThread!!.start()
                    stockValue = totalValue
                } else {
                    if (isAdded) {
                        bld.append(getString(R.string.no_data))
                    }
                    if (exportFile != null) {
                        exportFile!!.delete()
                        exportFile = null
                    }
                    stockValue = 0.0
                }
                bld.append("</body></html>")
                var html = bld.toString()
                if (prefs!!.getBoolean("report_show_stock_value", false) && isAdded) {
                    val valueText = "<p>" + getString(R.string.stock_value) + " " +
                            prefs!!.getString("currency", "Rp.") + " " +
                            PrintUtils.formatNumber(stockValue, 0) + "</p>"
                    html = html.replace("PlaceToPutStockValue", valueText)
                }
                withContext(Dispatchers.Main) { showReport(html) }
                cursor?.close()
            }
            reportIncome -> {
                val buyQuery = "select item_code, item_name, buy_price, unit, sum(quantity) as sum_quantity, sum(a.total_price) as sum_total_price from trn_buy a inner join trn_buy_pay b on a.pay_id=b._id where date_insert>='" +
                        startDate + "' and date_insert<datetime('" + endDate +
                        "', '+1 days')group by item_code, item_name, buy_price, unit"
                val cursor = db.rawQuery(buyQuery, null)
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
                    bld.append("<p><b>")
                    bld.append(getString(R.string.buying))
                    bld.append("</b></p>")
                }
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
                    totalBuy = total
                } else {
                    if (isAdded) {
                        bld.append(getString(R.string.no_data))
                    }
                    totalBuy = 0.0
                }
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
                sellCursor.close()
            }
            0 -> return
            reportBestSeller -> {
                val cursor = db.rawQuery(
                    if (prefs!!.getInt("report_best_seller_order_by", 0) == 1)
                        "select item_code, item_name, sell_price, unit, discount, discount_type, sum(quantity) as quantity, sum(a.total_price) as total_price from trn_sell a inner join trn_pay b on a.pay_id=b._id where change>=0 and date_insert>='" +
                                startDate + "' and date_insert<datetime('" + endDate +
                                "', '+1 days') group by item_code, item_name, sell_price, unit, discount, discount_type order by total_price desc;"
                    else
                        "select item_code, item_name, sell_price, unit, discount, discount_type, sum(quantity) as quantity, sum(a.total_price) as total_price from trn_sell a inner join trn_pay b on a.pay_id=b._id where change>=0 and date_insert>='" +
                                startDate + "' and date_insert<datetime('" + endDate +
                                "', '+1 days') group by item_code, item_name, sell_price, unit, discount, discount_type order by quantity desc;",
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
                val orderBy = prefs!!.getInt("report_customer_order_by", 0)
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
                customerFilter = customerFilter.trim { it <= ' ' }
                val cursor = if (customerFilter.length == 0) {
                    db.rawQuery("select customer_name, customer_email, customer_phone, sum(total_price) as sum_total_price, sum(pay) as sum_pay, sum(change) as sum_change from trn_pay where change<0  and date_insert>='" +
                            startDate + "' and date_insert<datetime('" + endDate +
                            "', '+1 days') group by  customer_name, customer_email, customer_phone order by sum_change", null)
                } else {
                    db.rawQuery("select customer_name, customer_email, customer_phone, sum(total_price) as sum_total_price, sum(pay) as sum_pay, sum(change) as sum_change from trn_pay where change<0  and date_insert>='" +
                            startDate + "' and date_insert<datetime('" + endDate +
                            "', '+1 days') and customer_name like ? group by  customer_name, customer_email, customer_phone order by sum_change",
                        arrayOf("%" + customerFilter + "%"))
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
                        totalSell += cursor.getDouble(cursor.getColumnIndex("total_price"))
                        totalBuy += cursor.getDouble(cursor.getColumnIndex("buy_price"))
                        bld.append(if (i % 2 == 0) "<tr>" else "<tr class=\"alt\">")
                        bld.append("<td>")
                        bld.append(cursor.getString(cursor.getColumnIndex("date_insert")))
                        bld.append("</td>")
                        val remark = if (cursor.getString(cursor.getColumnIndex("remark")) == null) "" else cursor.getString(cursor.getColumnIndex("remark"))
                        val message = if (cursor.getString(cursor.getColumnIndex("message")) == null) "" else cursor.getString(cursor.getColumnIndex("message"))
                        val destination = if (message.split("\\.").toTypedArray().size >= 2) message.split("\\.").toTypedArray()[1] else ""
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
                    bld.append(if (showCustomer) "<tr><td class=\"bottom\" colspan=\"5\">" else "<tr><td class=\"bottom\" colspan=\"4\">")
                    if (isAdded) {
                        val resultText: String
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
                val rawQuery = "select substr(b.date_insert,0,11) as date, a.item_code as item_code, a.item_name as item_name, sum(a.quantity) as sum_quantity, a.unit as unit, sum(a.total_price) as sum_total_price, sum(a.buy_price_mst * a.quantity) as sum_buy_price, sum(a.total_price) - sum(a.buy_price_mst * a.quantity) as profit from trn_sell a inner join trn_pay b on a.pay_id=b._id where a.product_type = 1 and b.date_insert>='" +
                        startDate + "' and b.date_insert<datetime('" + endDate +
                        "', '+1 days') and change>=0 group by substr(b.date_insert,0,11), a.item_code, a.item_name, a.unit" +
                        " union all " +
                        "select substr(b.date_insert,0,11) as date, a.item_code as item_code, a.item_name as item_name, sum(a.quantity) as sum_quantity, '' as unit, sum(a.total_price) as sum_total_price , sum(d.buy_price * a.quantity) as sum_buy_price, sum(a.total_price) - sum(d.buy_price * a.quantity) as profit from trn_sell a inner join trn_pay b on a.pay_id=b._id left outer join trn_buy d on a._id=d.sell_id where a.product_type != 1 and b.date_insert>='" +
                        startDate + "' and b.date_insert<datetime('" + endDate +
                        "', '+1 days') and change>=0  group by substr(b.date_insert,0,11), a.item_code, a.item_name, a.unit order by date, item_name"
                Log.d("SQL", rawQuery)
                bld.append("<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"harga.css\" /></head>")
                bld.append("<body>")
                if (isAdded) {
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

}
