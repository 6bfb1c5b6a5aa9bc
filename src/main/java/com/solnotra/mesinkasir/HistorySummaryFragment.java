/*
 * Shows one tab of transaction history as a list filled from ItemProvider through a CursorLoader,
 * using the tab position as both the loader id and the filter choice. onCreateView reads the
 * position, onActivityCreated attaches the adapter and starts the loader, and onLoadFinished and
 * onLoaderReset swap the shared cursor field that the inner adapter reads on every bind. EventBus
 * events restart the loader: a TransactionRequest reloads without a filter, and a SearchRequest
 * reloads tabs 0 and 1 with a customer-name filter. Tapping a row posts a PaymentTransaction with
 * the transaction id and the tab.
 */
package com.solnotra.mesinkasir;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solnotra.mesinkasir.model.PaymentTransaction;
import com.solnotra.mesinkasir.model.SearchRequest;
import com.solnotra.mesinkasir.model.TransactionRequest;

import de.greenrobot.event.EventBus;

public class HistorySummaryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private RecyclerView historyList;
    /**
     * Owned by the loader; null before the first load and after a reset, when the adapter reports
     * zero rows.
     */
    private Cursor cursor;
    /**
     * Tab index from the arguments, -1 if absent; 0 and 1 read the selling view and any other
     * value reads the buying view.
     */
    private int position;

    /**
     * Keeps the position in the argument bundle rather than a field, so the fragment still has it
     * when the framework recreates it through the no-arg constructor.
     */
    static HistorySummaryFragment newInstance(int position) {
        HistorySummaryFragment f = new HistorySummaryFragment();
        Bundle args = new Bundle();
        args.putInt("key_position", position);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history_summary, container, false);
        historyList = view.findViewById(R.id.rv);
        position = getArguments().getInt("key_position", -1);
        return view;
    }

    @Override
    public void onDestroy() {
        // Matches the register in onCreate so the bus stops delivering events to a destroyed
        // fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        cursor = data;
        // The adapter reads the cursor field directly, so a full refresh is needed after each
        // swap.
        historyList.getAdapter().notifyDataSetChanged();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = new String[]{"*"};
        String selection = "";
        // args is null on the first init and on TransactionRequest restarts, so only a search
        // restart brings a filter.
        if(args!=null) selection = args.getString("search", "");
        Uri filterUri;
        // the loader id is the tab position: 0 selling, 1 credit, anything else buying
        switch(id){
            case 1:
                filterUri = ItemProvider.Contract.vHistorySellingUri;
                // Tab 1 keeps rows with negative change and tab 0 rows with change zero or more;
                // for example, the search "customer_name like '%ana%'" on tab 1 becomes
                // "customer_name like '%ana%' and change<0".
                selection = selection.isEmpty()?"change<0":selection+" and change<0";
                break;
            case 0:
                filterUri = ItemProvider.Contract.vHistorySellingUri;
                selection = selection.isEmpty()?"change>=0":selection+" and change>=0";
                break;
            default:
                // The buying view gets no selection, so no search text reaches it.
                filterUri = ItemProvider.Contract.vHistoryBuyingUri;
                break;
        }
        return new CursorLoader(getActivity(),
                filterUri,
                projection,
                selection,
                null,
                "date_insert desc"
        );
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        cursor = null;
        historyList.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        historyList.setLayoutManager(new LinearLayoutManager(getActivity()));
        historyList.setAdapter(new HistoryAdapter());
        // The three tabs share the activity's loader manager, so their distinct positions keep
        // their loaders apart.
        getActivity().getLoaderManager().initLoader(position, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    public void onEventMainThread(TransactionRequest request){
        // Passing null args drops any active search filter on this tab.
        getActivity().getLoaderManager().restartLoader(position, null, this);
    }

    public void onEventMainThread(final SearchRequest request){
        if(position==0||position==1){
            Bundle args = new Bundle();
            // An empty search gives an empty selection, which onCreateLoader reduces to the change
            // filter alone.
            if(request.getSearch().isEmpty()){
                args.putString("search", "");
            } else {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // The keyword is spliced into the SQL text, so each single quote is doubled to
                // keep it inside the string literal.
                String keyword = request.getSearch().replace("'", "''");
                // With search_mode true, names must start with the keyword; with it false (the
                // default), the keyword may appear anywhere in the name.
                if (preferences.getBoolean("search_mode", false)) {
                    args.putString("search", "customer_name like '" + keyword + "%'");
                } else {
                    args.putString("search", "customer_name like '%" + keyword + "%'");
                }
            }
            getActivity().getLoaderManager().restartLoader(position, args, this);
        }
    }

    public class HistoryAdapter extends RecyclerView.Adapter<HistoryRowHolder> {

        @Override
        public int getItemCount() {
            if(cursor!=null) {
                return cursor.getCount();
            } else {
                return 0;
            }
        }

        @Override
        public void onBindViewHolder(HistoryRowHolder row, int position) {
            if(cursor!=null) {
                // The position parameter shadows the fragment's field, which is why the tab is
                // read through HistorySummaryFragment.this.position below.
                cursor.moveToPosition(position);
                // Only tabs 0 and 1 read the customer columns; the buying tab passes empty
                // strings, which bind turns into hidden rows.
                row.bind(
                        cursor.getString(cursor.getColumnIndex("date_insert")),
                        cursor.getDouble(cursor.getColumnIndex("total_price")),
                        cursor.getInt(cursor.getColumnIndex("total_item")),
                        cursor.getInt(cursor.getColumnIndex("_id")),
                        HistorySummaryFragment.this.position,
                        (HistorySummaryFragment.this.position==0||HistorySummaryFragment.this.position==1)?
                                cursor.getString(cursor.getColumnIndex("customer_name")):"",
                        (HistorySummaryFragment.this.position==0||HistorySummaryFragment.this.position==1)?
                                cursor.getString(cursor.getColumnIndex("customer_email")):""
                );
            }
        }

        @Override
        public HistoryRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new HistoryRowHolder(getActivity().getLayoutInflater().inflate(R.layout.history_summary_row, parent, false));
        }

    }

    public class HistoryRowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView dateText;
        private TextView totalPriceText;
        private TextView totalItemText;
        private TextView customerNameText;
        private TextView customerEmailText;
        private TableRow customerNameRow;
        private TableRow customerEmailRow;
        private int transactionId;
        private int tabPosition;

        public HistoryRowHolder(View iv) {
            super(iv);
            dateText = iv.findViewById(R.id.textViewTransactionDate);
            totalPriceText = iv.findViewById(R.id.textViewTotalPrice);
            totalItemText = iv.findViewById(R.id.textViewTotalItem);
            customerNameText = iv.findViewById(R.id.textViewCustomerName);
            customerEmailText = iv.findViewById(R.id.textViewCustomerEmail);
            customerNameRow = iv.findViewById(R.id.tableRowCustomerName);
            customerEmailRow = iv.findViewById(R.id.tableRowCustomerEmail);
            iv.setOnClickListener(this);
        }

        /**
         * totalItem arrives as an int widened to double, and both totals use formatNumber type 0,
         * so 1500 shows as "1,500" in an English locale. A null or empty customer value hides its
         * whole table row, which also clears rows reused from an earlier entry that had a
         * customer.
         */
        public void bind(String date, double totalPrice, double totalItem, int id, int position,
                         String customerName, String customerEmail) {
            dateText.setText(date);
            totalItemText.setText(PrintUtils.formatNumber(totalItem, 0));
            totalPriceText.setText(PrintUtils.formatNumber(totalPrice, 0));
            transactionId = id;
            tabPosition = position;
            if (customerName!=null&&!customerName.isEmpty()) {
                customerNameRow.setVisibility(View.VISIBLE);
                customerNameText.setText(customerName);
            } else {
                customerNameRow.setVisibility(View.GONE);
            }
            if (customerEmail!=null&&!customerEmail.isEmpty()) {
                customerEmailRow.setVisibility(View.VISIBLE);
                customerEmailText.setText(customerEmail);
            } else {
                customerEmailRow.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            // Uses the id and tab stored by the last bind.
            PaymentTransaction pt = new PaymentTransaction(transactionId, tabPosition);
            EventBus.getDefault().post(pt);
        }
    }
}
