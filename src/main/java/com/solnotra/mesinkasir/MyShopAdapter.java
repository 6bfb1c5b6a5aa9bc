/*
 * Adapter that shows the rows of a Cursor as my_shop_row views and turns each row into a
 * MessageRecord for MyShopViewHolder.bindTransaction. The cursor arrives through swapCursor, and
 * while it is null the list is empty.
 */
package com.solnotra.mesinkasir;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.solnotra.mesinkasir.model.MessageRecord;

public class MyShopAdapter extends RecyclerView.Adapter<MyShopViewHolder> {

    Context context;
    Cursor cursor;

    public MyShopAdapter(Context context) {
        this.context = context;
    }

    @Override
    public MyShopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.my_shop_row, parent, false);
        return new MyShopViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyShopViewHolder holder, int position) {
        // Moves the shared cursor to the requested row and then reads columns by name. The query
        // must therefore supply _id, date_insert, message, reply, additional, buy_price,
        // product_type and id_recv; buy_price is read as an int.
        if (cursor != null) {
            cursor.moveToPosition(position);
            MessageRecord msg = new MessageRecord(
                    cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("date_insert")),
                    cursor.getString(cursor.getColumnIndex("message")),
                    cursor.getString(cursor.getColumnIndex("reply")),
                    cursor.getString(cursor.getColumnIndex("additional")),
                    cursor.getInt(cursor.getColumnIndex("buy_price"))
            );
            msg.setProductType(cursor.getInt(cursor.getColumnIndex("product_type")));
            msg.setIdRecv(cursor.getInt(cursor.getColumnIndex("id_recv")));
            holder.bindTransaction(msg);
        }
    }

    @Override
    public int getItemCount() {
        if (cursor != null) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    /**
     * Only stores the reference: the previous cursor is not closed here, and the list redraws only
     * once the adapter is notified.
     */
    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
    }
}
