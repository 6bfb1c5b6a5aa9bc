/*
 * Row view holder for a cart line. bind writes the item's code, name, unit price, quantity, unit
 * and line total into the row's labels, and prefixes money values with the stored currency.
 * Tapping the row posts the bound CartItem on the default EventBus, where any registered
 * subscriber can receive it.
 */
package com.solnotra.mesinkasir;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.greenrobot.event.EventBus;

public class CartItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
    private Context context;
    private CartItem item;
    private TextView codeLabel;
    private TextView nameLabel;
    private TextView totalLabel;
    private TextView sellPriceLabel, quantityLabel, unitLabel;

    public CartItemHolder(View view, Context c){
        super(view);
        this.context = c;

        this.codeLabel = view.findViewById(R.id.textViewItemCode);
        this.nameLabel = view.findViewById(R.id.textViewItemName);
        this.sellPriceLabel = view.findViewById(R.id.textViewItemSellPrice);
        this.quantityLabel = view.findViewById(R.id.textViewQuantity);
        this.totalLabel = view.findViewById(R.id.textViewTotalPrice);
        this.unitLabel = view.findViewById(R.id.textViewUnit);

        view.setOnClickListener(this);
    }

    void bind(CartItem cartItem){
        this.item = cartItem;
        this.codeLabel.setText(cartItem.itemCode);
        this.nameLabel.setText(cartItem.itemName);
        // The currency is read again on every bind, and an empty stored value falls back to "Rp.".
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String currency = pref.getString("currency","");
        if(currency.equalsIgnoreCase("")){
            currency = "Rp.";
        }
        // The unit price shown is the buyPrice field, which CartItem.setSellPrice overwrites, so
        // it reflects the price set there.
        String sellPrice = PrintUtils.formatNumber(cartItem.buyPrice, 0);
        sellPrice = currency +" "+sellPrice;
        this.sellPriceLabel.setText(sellPrice);
        String quantity = PrintUtils.formatNumber(cartItem.getQuantity(), 0);
        this.quantityLabel.setText(quantity);
        // The else branch clears text left over from a previous item, because holders are reused.
        if(cartItem.unit != null && cartItem.unit.length() > 0) {
            String unitLabel = " " + cartItem.unit.trim();
            this.unitLabel.setText(unitLabel);
        } else {
            this.unitLabel.setText("");
        }
        String total = PrintUtils.formatNumber(cartItem.getTotalPrice(), 0);
        total = currency +" "+total;
        this.totalLabel.setText(total);
    }

    @Override
    public void onClick(View view) {
        // Posts the item from the most recent bind.
        EventBus.getDefault().post(item);
    }
}
