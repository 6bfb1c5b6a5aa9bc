/*
 * Shows one product row from a cursor, builds an Item from that same row, and posts the Item on
 * EventBus when the row is tapped. bind must run before any click, because both click handlers use
 * the item it creates. A short tap posts it with isPictureMode false; a long press posts it with
 * the flag true for product type 1, and shows a toast for any other type. Prices carry the
 * currency preference, falling back to "Rp.".
 */
package com.solnotra.mesinkasir;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import de.greenrobot.event.EventBus;

public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    private TextView codeView;
    private TextView nameView;
    private TextView buyPriceView;
    private TextView sellPriceView;
    private TextView stockView;
    private TextView discountView;
    private TableRow stockRow;
    private Context context;
    private Item item;

    public ItemViewHolder(View itemView, Context c) {
        super(itemView);
        context = c;
        codeView = (TextView) itemView.findViewById(R.id.textViewItemCode);
        nameView = (TextView) itemView.findViewById(R.id.textViewItemName);
        buyPriceView = (TextView) itemView.findViewById(R.id.textViewItemBuyPrice);
        sellPriceView = (TextView) itemView.findViewById(R.id.textViewItemSellPrice);
        stockView = itemView.findViewById(R.id.textViewItemStok);
        discountView = itemView.findViewById(R.id.textViewItemDiscount);
        stockRow = itemView.findViewById(R.id.trStock);

        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    /**
     * Expects the adapter to have moved the cursor to this row already, and every column named
     * here must be in its projection.
     */
    void bind(Cursor c) {
        // A fresh Item on each bind, so a recycled holder never posts the previous row's data.
        item = new Item();
        item.id = c.getInt(c.getColumnIndex("_id"));
        item.itemCode = c.getString(c.getColumnIndex("item_code"));
        item.itemName = c.getString(c.getColumnIndex("item_name"));
        item.buyPrice =  c.getDouble(c.getColumnIndex("item_buy_price"));
        item.sellPrice =  c.getDouble(c.getColumnIndex("item_sell_price"));
        item.stock =  c.getDouble(c.getColumnIndex("item_stock"));
        item.stockEnabled =  c.getInt(c.getColumnIndex("stock_enable"));
        item.status = c.getInt(c.getColumnIndex("status"));
        item.productType = c.getInt(c.getColumnIndex("product_type"));
        item.unit = c.getString(c.getColumnIndex("unit"));
        item.discount = c.getDouble(c.getColumnIndex("discount"));
        item.discountType = c.getInt(c.getColumnIndex("discount_type"));

        codeView.setText(c.getString(c.getColumnIndex("item_code")));
        nameView.setText(c.getString(c.getColumnIndex("item_name")));

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String currency = preferences.getString("currency", "");
        // An unset or empty preference falls back to "Rp.".
        if(currency.equalsIgnoreCase("")) currency = "Rp.";
        String buy, sell, discount, st;
        buy = currency + " " + PrintUtils.formatNumber(item.buyPrice, 0);
        buyPriceView.setText(buy);
        sell = currency + " "+PrintUtils.formatNumber(item.sellPrice,0);
        sellPriceView.setText(sell);
        // discount type 0 is a percentage, otherwise an amount in the currency
        discount = (item.discountType==0)?
                PrintUtils.formatNumber(item.discount, 0)+" %":
                currency + " "+PrintUtils.formatNumber(item.discount,0);
        discountView.setText(discount);
        st = PrintUtils.formatNumber(item.stock,0);
        stockView.setText(st);

        // Only stock_enable 1 shows the stock row; any other value hides it.
        if(item.stockEnabled == 1)
            stockRow.setVisibility(View.VISIBLE);
        else
            stockRow.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Reset needed because this same Item may have been posted earlier by a long press with
        // the flag set.
        item.isPictureMode = false;
        EventBus.getDefault().post(item);
    }

    @Override
    public boolean onLongClick(View v) {
        // only product type 1 can have a picture
        if(item.productType==1){
            item.isPictureMode = true;
            EventBus.getDefault().post(item);
        } else {
            Toast.makeText(v.getContext(), R.string.cannot_add_picture, Toast.LENGTH_LONG).show();
        }
        // Returning true consumes the long press.
        return true;
    }
}
