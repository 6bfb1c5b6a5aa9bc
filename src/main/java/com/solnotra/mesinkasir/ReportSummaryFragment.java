/*
 * Fragment that shows sales summaries computed from the trn_pay table. The figures are today so
 * far, yesterday against the same weekday a week earlier, this month to date against the same span
 * of last month, last month against the month before, the sum of rows with negative change, and
 * the sum of the rest. onActivityCreated creates the list and starts SummaryLoadTask on the thread
 * pool. The task runs the SQL sums in the background and appends one SummaryItem per figure to the
 * fragment's list. Its onPostExecute hides the progress bar and attaches the SummaryAdapter that
 * reads that list.
 */
package com.solnotra.mesinkasir;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ReportSummaryFragment extends Fragment {

    private RecyclerView recyclerView;
    private ArrayList<SummaryItem> summaryItems;
    private SummaryLoadTask loadTask;
    private ProgressBar progressBar;

    static ReportSummaryFragment newInstance() {
        return new ReportSummaryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.report_summary_fragment, viewGroup, false);
        this.recyclerView = inflate.findViewById(R.id.rv);
        this.progressBar = inflate.findViewById(R.id.progressBar);
        return inflate;
    }

    @Override
    public void onDestroyView() {
        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so no adapter is
        // attached to a destroyed view.
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The list is created before the task starts because doInBackground appends to it. The
        // adapter is attached only after loading ends, so nothing reads the list while it is being
        // filled.
        this.summaryItems = new ArrayList<>();
        this.progressBar.setVisibility(View.VISIBLE);
        this.loadTask = new SummaryLoadTask(this, new SummaryAdapter());
        // THREAD_POOL_EXECUTOR lets this load run alongside other AsyncTasks instead of waiting in
        // the default serial queue.
        this.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Static with a WeakReference so the pending task does not hold the fragment alive. Once
     * cancelled at onDestroyView, the load stops before its next row instead of adding it.
     */
    static class SummaryLoadTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<ReportSummaryFragment> fragmentRef;
        private SummaryAdapter adapter;

        SummaryLoadTask(ReportSummaryFragment summaryFragment, SummaryAdapter adapter) {
            this.fragmentRef = new WeakReference<>(summaryFragment);
            this.adapter = adapter;
        }

        @Override
        protected Void doInBackground(Void... voidArr) {
            //hari ini so far
            SummaryItem item1 = new SummaryItem();
            SQLiteDatabase readableDatabase = CashierDbHelper.getInstance(fragmentRef.get().getActivity()).getReadableDatabase();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date date = new Date();
            // date1 is today as yyyy-MM-dd in local time, so the text comparison keeps rows whose
            // date_insert sorts at or after today's date.
            String date1 = simpleDateFormat.format(date);
            // Only rows with change>=0 count as sales, here and in every comparison below; rows
            // with negative change are summed separately as credit.
            Cursor todayRs = readableDatabase.rawQuery("select sum(total_price) as total_price from trn_pay where date_insert>='" + date1 + "' and change>=0", null);
            todayRs.moveToFirst();
            item1.title = fragmentRef.get().getString(R.string.today_so_far);
            item1.value = todayRs.getDouble(todayRs.getColumnIndex("total_price"));
            todayRs.close();
            // Trend -2 marks a plain total, which SummaryRowHolder shows without a trend icon or
            // change text.
            item1.trend = -2;
            if (isCancelled()) return null;
            fragmentRef.get().summaryItems.add(item1);
            //kemarin vs hari yang sama minggu lalu
            SummaryItem item2 = new SummaryItem();
            // Yesterday is the half-open range from datetime(date1,'-1 days'), which is yesterday
            // at 00:00:00, up to today's date.
            Cursor yesterdayRs = readableDatabase.rawQuery("select sum(total_price) as total_price from trn_pay  where date_insert>=datetime('" + date1 + "', '-1 days') and change>=0 and date_insert<'" + date1 + "'", null);
            yesterdayRs.moveToFirst();
            item2.title = fragmentRef.get().getString(R.string.yesterday);
            item2.subtitle = fragmentRef.get().getString(R.string.vs_same_day_last_week);
            double value = yesterdayRs.getDouble(yesterdayRs.getColumnIndex("total_price"));
            yesterdayRs.close();
            item2.value = value;
            // The comparison window is the day from -8 to -7 days, which is the same weekday as
            // yesterday.
            Cursor sameDayLastWeekRs = readableDatabase.rawQuery("select sum(total_price) as total_price from trn_pay  where date_insert>=datetime('" + date1 + "', '-8 days') and change>=0 and date_insert<datetime('" + date1 + "', '-7 days')", null);
            sameDayLastWeekRs.moveToFirst();
            double value2 = sameDayLastWeekRs.getDouble(sameDayLastWeekRs.getColumnIndex("total_price"));
            sameDayLastWeekRs.close();
            // trend records the direction, and change always holds a non-negative difference. For
            // 150 yesterday against 100 a week earlier, trend is 1 and change is 50.
            if (value > value2) {
                item2.trend = 1;
                item2.change = value - value2;
            } else if (value == value2) {
                item2.trend = 0;
                item2.change = value - value2;
            } else {
                item2.trend = -1;
                item2.change = value2 - value;
            }
            // percent divides the change by the earlier value and truncates to int, so 50/100
            // gives 50. With no earlier sales it is 100 if there are sales now and 0 otherwise,
            // which avoids a division by zero.
            if (value2 > 0) {
                item2.percent = (int)(item2.change / value2 * 100);
            } else if (value > 0) {
                item2.percent = 100;
            } else {
                item2.percent = 0;
            }
            if (isCancelled()) return null;
            fragmentRef.get().summaryItems.add(item2);
            //bulan ini vs tgl ini bulan lalu (tgl sama)
            SummaryItem item3 = new SummaryItem();
            Calendar cl = Calendar.getInstance();
            cl.setTime(date);
            // MONTH is zero-based; hence the +1.
            int year = cl.get(Calendar.YEAR);
            int month = cl.get(Calendar.MONTH);
            // Zero-pads by prefixing 0 and keeping the last two characters: month 3 gives "03",
            // and month 12 gives "012" and then "12".
            String month2 = "0" + (month + 1);
            String thisMonthPadded = month2.substring(month2.length() - 2);
            // thisMonthStart is the first day of the current month, so the sum covers the month to
            // date.
            String thisMonthStart = year + "-" + thisMonthPadded + "-01";
            Cursor thisMonthRs = readableDatabase.rawQuery("select sum(total_price) as total_price from trn_pay  where date_insert>='" + thisMonthStart + "' and change>=0", null);
            thisMonthRs.moveToFirst();
            item3.title = fragmentRef.get().getString(R.string.this_month);
            item3.subtitle = fragmentRef.get().getString(R.string.vs_same_day_last_month);
            double thisMonthVal = thisMonthRs.getDouble(thisMonthRs.getColumnIndex("total_price"));
            thisMonthRs.close();
            item3.value = thisMonthVal;
            // Moving back a month keeps the day of the month where it exists. Otherwise Calendar
            // clamps it: on the 31st, when the previous month has 30 days, the day becomes the
            // 30th.
            cl.add(Calendar.MONTH, -1);
            int year2 = cl.get(Calendar.YEAR);
            int month3 = cl.get(Calendar.MONTH) + 1;
            int day3 = cl.get(Calendar.DAY_OF_MONTH);
            String month4 = "0" + month3;
            String lastMonthPadded = month4.substring(month4.length() - 2);
            String lastMonthStart = year2 + "-" + lastMonthPadded + "-01";
            String day = "0" + day3;
            String dayPadded = day.substring(day.length() - 2);
            String lastMonthSameDay = year2 + "-" + lastMonthPadded + "-" + dayPadded;
            // The window runs from last month's 1st to the end of lastMonthSameDay, because '+1
            // days' makes that day inclusive. On the 15th of this month, it covers the 1st to the
            // 15th of last month.
            Cursor oldMonthRs = readableDatabase.rawQuery("select sum(total_price) as total_price from trn_pay  where date_insert>='" + lastMonthStart + "' and date_insert<datetime('" + lastMonthSameDay + "', '+1 days') and change>=0", null);
            oldMonthRs.moveToFirst();
            double oldMonthVal = oldMonthRs.getDouble(oldMonthRs.getColumnIndex("total_price"));
            oldMonthRs.close();
            if (thisMonthVal > oldMonthVal) {
                item3.trend = 1;
                item3.change = thisMonthVal - oldMonthVal;
            } else if (thisMonthVal == oldMonthVal) {
                item3.trend = 0;
                item3.change = thisMonthVal - oldMonthVal;
            } else {
                item3.trend = -1;
                item3.change = oldMonthVal - thisMonthVal;
            }
            if (oldMonthVal > 0) {
                item3.percent = (int)(item3.change / oldMonthVal * 100);
            } else if (thisMonthVal > 0) {
                item3.percent = 100;
            } else {
                item3.percent = 0;
            }
            if (isCancelled()) return null;
            fragmentRef.get().summaryItems.add(item3);
            //bulan lalu vs bulan sebelumnya
            SummaryItem item4 = new SummaryItem();
            // lastMonthStart to thisMonthStart gives last month
            // in full as a half-open range.
            Cursor lastMonthRs = readableDatabase.rawQuery("select sum(total_price) as total_price from trn_pay  where date_insert>='" + lastMonthStart + "' and date_insert<'" + thisMonthStart + "' and change>=0", null);
            lastMonthRs.moveToFirst();
            item4.title = fragmentRef.get().getString(R.string.last_month);
            item4.subtitle = fragmentRef.get().getString(R.string.vs_month_before);
            double lastMonthVal = lastMonthRs.getDouble(lastMonthRs.getColumnIndex("total_price"));
            lastMonthRs.close();
            item4.value = lastMonthVal;
            // A second step back reaches the month before last. Only its year and month are used,
            // so day clamping does not matter here.
            cl.add(Calendar.MONTH, -1);
            int year3 = cl.get(Calendar.YEAR);
            int month5 = cl.get(Calendar.MONTH);
            String month6 = "0" + (month5 + 1);
            String monthBeforePadded = month6.substring(month6.length() - 2);
            String monthBeforeStart = year3 + "-" + monthBeforePadded + "-01";
            // Half-open from that month's 1st to lastMonthStart, so the month is counted in full
            // and no row falls into both monthly sums.
            Cursor monthBeforeRs = readableDatabase.rawQuery("select sum(total_price) as total_price from trn_pay  where date_insert>='" + monthBeforeStart + "' and date_insert<'" + lastMonthStart + "' and change>=0", null);
            monthBeforeRs.moveToFirst();
            double monthBeforeVal = monthBeforeRs.getDouble(monthBeforeRs.getColumnIndex("total_price"));
            monthBeforeRs.close();
            if (lastMonthVal > monthBeforeVal) {
                item4.trend = 1;
                item4.change = lastMonthVal - monthBeforeVal;
            } else if (lastMonthVal == monthBeforeVal) {
                item4.trend = 0;
                item4.change = lastMonthVal - monthBeforeVal;
            } else {
                item4.trend = -1;
                item4.change = monthBeforeVal - lastMonthVal;
            }
            if (monthBeforeVal > 0) {
                item4.percent = (int)(item4.change / monthBeforeVal * 100);
            } else if (lastMonthVal > 0) {
                item4.percent = 100;
            } else {
                item4.percent = 0;
            }
            if (isCancelled()) return null;
            fragmentRef.get().summaryItems.add(item4);
            //total kredit
            SummaryItem item7 = new SummaryItem();
            item7.title = fragmentRef.get().getString(R.string.total_credit);
            // Credit is the sum of every trn_pay row with negative change, with no date limit.
            Cursor creditRs = readableDatabase.rawQuery("select sum(total_price) as total_price from trn_pay where change<0", null);
            creditRs.moveToFirst();
            double creditVal = creditRs.getDouble(creditRs.getColumnIndex("total_price"));
            creditRs.close();
            item7.trend = -2;
            item7.value = creditVal;
            if (isCancelled()) return null;
            fragmentRef.get().summaryItems.add(item7);
            //total penjualan
            SummaryItem item8 = new SummaryItem();
            item8.title = fragmentRef.get().getString(R.string.total_sell);
            // Total sales is the all-time sum of rows with change>=0.
            Cursor totalRs = readableDatabase.rawQuery("select sum(total_price) as total_price from trn_pay where change>=0", null);
            totalRs.moveToFirst();
            double total = totalRs.getDouble(totalRs.getColumnIndex("total_price"));
            totalRs.close();
            item8.trend = -2;
            item8.value = total;
            if (isCancelled()) return null;
            fragmentRef.get().summaryItems.add(item8);
            return null;
        }

        @Override
        protected void onPostExecute(Void voidR) {
            // getActivity() returns null once the fragment is detached, so views are touched only while an
            // activity is still attached and not finishing.
            if (fragmentRef.get().getActivity() != null && !fragmentRef.get().getActivity().isFinishing()) {
                fragmentRef.get().progressBar.setVisibility(View.GONE);
                fragmentRef.get().recyclerView.setAdapter(adapter);
            }
        }
    }

    /**
     * An inner, non-static class, so it reads the fragment's summaryItems directly; each row
     * inflates report_row.
     */
    class SummaryAdapter extends RecyclerView.Adapter<SummaryRowHolder> {

        @Override
        public void onBindViewHolder(SummaryRowHolder rowHolder, int position) {
            rowHolder.bind(summaryItems.get(position));
        }

        @Override
        public SummaryRowHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // The inflater and the holder's context both come from the host activity, so this may
            // only run while the fragment is attached.
            return new SummaryRowHolder(getActivity().getLayoutInflater().inflate(R.layout.report_row, viewGroup, false), getActivity());
        }

        @Override
        public int getItemCount() {
            return summaryItems.size();
        }
    }
}
