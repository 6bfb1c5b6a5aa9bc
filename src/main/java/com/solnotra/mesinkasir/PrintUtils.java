/*
 * Static helpers for receipt printing: buildReceipt lays out a fixed-width plain-text receipt,
 * wrapText breaks long labels into lines, and formatNumber prints amounts with or without
 * decimals. The Bluetooth adapter, socket and output stream are static fields, so every caller
 * shares one connection state for the life of the process. daysBetween and getSpinnerIndex are
 * small date and spinner helpers.
 */
package com.solnotra.mesinkasir;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.widget.Spinner;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PrintUtils {
    public static String serverUrl = "https://pos-server.example/app/";
    public static String pictureUrlKey = "picture_url";
    public static String pictureNumberKey = "picture_number";

    public static OutputStream outputStream;
    public static BluetoothAdapter bluetoothAdapter;
    public static BluetoothSocket bluetoothSocket;
    public static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Builds the receipt at textPerLine characters per line: header lines only when they are not
     * blank, a rule of '=' signs, one block per cart item with its amount right-aligned, the
     * total, pay and change lines, the footer, and a closing rule around the print time, then feed
     * newlines.
     */
    public static String buildReceipt(ArrayList<ShopItem> cartItems, String customTitle,
                                      String address, String phone, String footer, String currency,
                                      String totalTitle, String payTitle, String changeTitle,
                                      int textPerLine, double totalPrice, double pay, double change,
                                      String customer, boolean split, long receiptNumber,
                                      String receiptNumberTitle, int feed, String dateTitle,
                                      String date, String totalItemTitle, boolean showTotalItem){
        //Width minimum should 15.
        if(textPerLine<15) textPerLine = 15;
        StringBuilder sb = new StringBuilder();

        if(customTitle.trim().length()>0) {
            sb.append(customTitle);
            sb.append("\n");
        }
        if(address.trim().length()>0) {
            sb.append(address);
            sb.append("\n");
        }
        if(phone.trim().length()>0) {
            sb.append(phone);
            sb.append("\n\n");
        }
        if(date.trim().length()>0) {
            // A title containing "Tanggal" is printed with it shortened to "Tgl".
            sb.append(dateTitle.replace("Tanggal", "Tgl"));
            sb.append(": ");
            sb.append(date);
            sb.append("\n");
        }

        if(customer.trim().length()>0) {
            sb.append(customer);
            sb.append("\n");
        }
        if(showTotalItem) {
            sb.append(totalItemTitle);
            sb.append(": ");
            sb.append(cartItems.size());
            sb.append("\n");
        }
        if(receiptNumber>0){
            sb.append(receiptNumberTitle);
            sb.append(": ");
            sb.append(receiptNumber);
            sb.append("\n");
        }
        for(int i = 0 ; i < textPerLine ; i++){
            sb.append("=");
        }
        sb.append("\n");
        for(int i = 0 ; i< cartItems.size() ; i++){
            if(split){
                // Text is wrapped to textPerLine-10 columns, which leaves room on the last line
                // for the right-aligned amount.
                sb.append(PrintUtils.wrapText(cartItems.get(i).name, textPerLine-10));
                sb.append("\n");
            }
            sb.append(PrintUtils.wrapText(cartItems.get(i).code, textPerLine-10));
            sb.append("\n");
            if(cartItems.get(i).unit!=null&&!cartItems.get(i).unit.isEmpty()) {
                sb.append(PrintUtils.wrapText(cartItems.get(i).unit, textPerLine - 10));
                sb.append("\n");
            }
            // Prints tax, the optional note, " x " and then discount, e.g. "2 x 5,000".
            sb.append(PrintUtils.formatNumber(cartItems.get(i).tax, 0));
            if(cartItems.get(i).note!=null&&cartItems.get(i).note.trim().length()>0) {
                sb.append(" ");
                sb.append(cartItems.get(i).note.trim());
            }
            sb.append(" x ");
            sb.append(PrintUtils.formatNumber(cartItems.get(i).discount, 0));
            // A positive margin adds a discount line. With active 1 it prints margin times tax;
            // otherwise margin is a percentage of discount, so margin 10, discount 5000 and tax 2
            // print 1,000.
            if(cartItems.get(i).margin>0){
                if(cartItems.get(i).active==1){
                    sb.append("\n(Disc. ");
                    sb.append(PrintUtils.formatNumber(cartItems.get(i).margin*cartItems.get(i).tax, 0));
                    sb.append(")");
                } else {
                    sb.append("\n(Disc. ");
                    sb.append(PrintUtils.formatNumber((cartItems.get(i).margin/100.0) * cartItems.get(i).discount * cartItems.get(i).tax, 0));
                    sb.append(")");
                }
            }
            // A rule of '=' signs always comes before any item, so the last newline lies past
            // textPerLine-10 and offset becomes the current line's length plus one.
            int offset = sb.lastIndexOf("\n");
            if(offset>textPerLine-10){
                offset = sb.length()-offset;
            }
            // Example: width 32, line "2 x 5,000" (offset 10) and price "10,000" (6 chars) give
            // 32-10+1-6 = 17 spaces, so the price ends at column 32; a line already too long gets
            // no padding.
            int j = textPerLine - offset + 1 - PrintUtils.formatNumber(cartItems.get(i).price, 0).length();
            while(j>0){
                sb.append(" ");
                j--;
            }
            sb.append(PrintUtils.formatNumber(cartItems.get(i).price,0));
            sb.append("\n");
        }
        for(int i = 0 ; i < textPerLine ; i++){
            sb.append("=");
        }
        sb.append("\n");
        String str = PrintUtils.formatNumber(totalPrice,0);
        // For example, width 32, currency "Rp." and "15,000" give 32-8-3-6 = 15 spaces after the
        // title, three spaces and the currency, so the number ends at column 32 only when the
        // title is 5 characters.
        int j = textPerLine-8 - currency.length() - str.length();
        sb.append(totalTitle);
        sb.append("   ");
        sb.append(currency);
        while(j>0){
            sb.append(" ");
            j--;
        }
        sb.append(str);
        sb.append("\n");

        sb.append(payTitle);
        // Pads the label to 8 columns so the currency lines up; a label of 8 or more characters
        // gets no padding.
        j=8-payTitle.length();
        while(j>0){
            sb.append(" ");
            j--;
        }
        sb.append(currency);
        str = PrintUtils.formatNumber(pay, 0);
        j=textPerLine-8-currency.length()-str.length();
        while(j>0){
            sb.append(" ");
            j--;
        }
        sb.append(str);
        sb.append("\n");

        sb.append(changeTitle);
        j=8-changeTitle.length();
        while(j>0){
            sb.append(" ");
            j--;
        }
        sb.append(currency);
        str = PrintUtils.formatNumber(change, 0);
        j=textPerLine-8-currency.length()-str.length();
        while(j>0){
            sb.append(" ");
            j--;
        }
        sb.append(str);
        sb.append("\n");
        sb.append("\n");
        sb.append(footer);
        sb.append("\n");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        str = dateFormat.format(new Date());
        // Half of textPerLine-16 '=' signs go before the 16-character timestamp, and the loop
        // below fills the rest of the line; width 32 gives 8 signs, then 26 characters and then 6
        // more signs to reach 32.
        j = textPerLine-16;
        int i=0;
        while(i<j/2){
            sb.append("=");
            i++;
        }
        sb.append(" ");
        sb.append(str);
        sb.append(" ");
        i = sb.lastIndexOf("\n");
        i = sb.length()-i;
        j=textPerLine-i+1;
        i=0;
        while(i<j){
            sb.append("=");
            i++;
        }
        i=0;
        // A feed of zero or less adds nothing.
        while(i<feed){
            sb.append("\n");
            i++;
        }
        return sb.toString();
    }

    /**
     * Truncates toward zero, so d1 23 hours after d2 gives 0 and d1 before d2 gives a negative
     * count.
     */
    public static long daysBetween(Date d1, Date d2){
        return TimeUnit.DAYS.convert(d1.getTime() - d2.getTime(),
                TimeUnit.MILLISECONDS);
    }

    /**
     * Returns the last position whose item equals myString, or 0 when nothing matches, which looks
     * the same as a match at position 0.
     */
    public static int getSpinnerIndex(Spinner spinner, String myString){
        int index = 0;

        for (int i=0;i<spinner.getCount();i++){
            if (spinner.getItemAtPosition(i).equals(myString)){
                index = i;
            }
        }
        return index;
    }

    /**
     * Type 0 uses grouping and adds two decimals only for a fractional value (1234 gives "1,234"
     * and 1234.5 gives "1,234.50" in an English locale); -1 does the same without grouping; any
     * other type is the number of decimals for fractional values, and whole values print bare.
     */
    public static String formatNumber(double price, int type){
        String str;
        long fullNumber = (long) price;
        double remain = price - fullNumber;
        if(type==0) {
            if(remain!=0)
                str = String.format(Locale.getDefault(), "%,.2f", price);
            else
                str = String.format(Locale.getDefault(), "%,d", fullNumber);
        } else if(type==-1){
            if(remain!=0)
                str = String.format(Locale.getDefault(), "%.2f", price);
            else
                str = String.format(Locale.getDefault(), "%d", fullNumber);
        } else {
            if(remain!=0) str = String.format(Locale.getDefault(), "%."+String.valueOf(type)+"f", price);
            else str = String.format(Locale.getDefault(), "%d", fullNumber);
        }
        return str;
    }

    /**
     * Splits recursively: a string shorter than textPerLine is returned trimmed; a newline within
     * the first textPerLine characters splits there; otherwise it breaks at the last space, slash
     * or hyphen at or before index textPerLine, or cuts hard at textPerLine when there is none
     * past index 0. Width 10 turns "Blue cotton shirt" into "Blue\ncotton\nshirt"; a slash or
     * hyphen break starts the next line.
     */
    public  static String wrapText(String str, int textPerLine){
        str = str.trim();
        if(str.length()<textPerLine) return str;
        if(str.substring(0, textPerLine).contains("\n")){
            return str.substring(0,str.indexOf("\n")).trim()+"\n"+wrapText(str.substring(str.indexOf("\n")+1), textPerLine);
        }
        int i = str.lastIndexOf(" ", textPerLine);
        int j = str.lastIndexOf("/", textPerLine);
        int k = str.lastIndexOf("-", textPerLine);
        i = Math.max(i, j);
        i = Math.max(i, k);
        if(i<=0) i = textPerLine;
        return str.substring(0,i).trim()+"\n"+wrapText(str.substring(i), textPerLine);
    }
}
