/*
 * Shows one wholesale price tier as a minimum quantity and a sell price, both formatted with no
 * decimals. A tap on the row posts the bound WholesalePrice on the default EventBus.
 */
package com.solnotra.mesinkasir;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solnotra.mesinkasir.model.WholesalePrice;

import de.greenrobot.event.EventBus;

/**
 * Wholesale price row; a tap posts the bound WholesalePrice over EventBus.
 */
public class WholesalePriceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private TextView minimumQuantityView;
    private TextView priceView;
    /**
     * The item from the latest bind. RecyclerView reuses holders, so onClick posts the price of
     * the row as it is shown now.
     */
    private WholesalePrice wholesalePrice;

    public WholesalePriceViewHolder(View itemView) {
        super(itemView);
        minimumQuantityView = itemView.findViewById(R.id.textViewMinimumQuantity);
        priceView = itemView.findViewById(R.id.textViewPrice);

        itemView.setOnClickListener(this);
    }

    public void bind(WholesalePrice item) {
        // The ">= " prefix shows the row's price as holding from this quantity up.
        minimumQuantityView.setText(">= " + PrintUtils.formatNumber(item.getMinimumQuantity(), 0));
        priceView.setText(PrintUtils.formatNumber(item.getItemSellPrice(), 0));
        wholesalePrice = item;
    }

    @Override
    public void onClick(View v) {
        EventBus.getDefault().post(wholesalePrice);
    }
}
