/*
 * Shows one customer in a RecyclerView row and, on tap, opens CustomerDetailActivity with the
 * customer's id and the name, email and phone the row displays. The adapter must call bind before
 * any tap, since onClick reads customerId and the text views that bind fills.
 */
package com.solnotra.mesinkasir;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class CustomerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
    private TextView emailText;
    private TextView nameText;
    private TextView phoneText;
    private TextView dateText;
    private Context context;
    private int customerId;

    public CustomerViewHolder(View itemView) {
        super(itemView);
        emailText = itemView.findViewById(R.id.textViewCustomerEmail);
        nameText = itemView.findViewById(R.id.textViewCustomerName);
        phoneText = itemView.findViewById(R.id.textViewCustomerPhone);
        dateText = itemView.findViewById(R.id.textViewDateInsert);

        itemView.setOnClickListener(this);

        context = itemView.getContext();
    }
    
    public void bind(String email, String name, String phone, String dateInsert, int id){
        emailText.setText(email);
        nameText.setText(name);
        phoneText.setText(phone);
        dateText.setText(dateInsert);

        // Kept only for onClick, which reads the other values back from the views, so bind must
        // set the id and the texts together to keep them in step.
        customerId = id;
    }

    @Override
    public void onClick(View v) {
        // The holder's own context starts the activity, so it opens from the screen that hosts the
        // list.
        Intent intent = new Intent(context, CustomerDetailActivity.class);
        intent.putExtra("_id", customerId);
        intent.putExtra("customer_name", nameText.getText().toString());
        intent.putExtra("customer_email", emailText.getText().toString());
        intent.putExtra("customer_phone", phoneText.getText().toString());
        context.startActivity(intent);
    }
}
