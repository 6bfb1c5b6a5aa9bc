/*
 * Reformats an EditText's number as the user types, inserting grouping separators and keeping the
 * decimals typed so far. TextWatcher calls onTextChanged before afterTextChanged, so onTextChanged
 * first records in hasDecimal and zeroCount whether a decimal separator is present and how many
 * zeros end the fraction. afterTextChanged then parses the text, rewrites it with one of the two
 * formats and moves the cursor by the change in length.
 */
package com.solnotra.mesinkasir;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.text.ParseException;

public class CurrencyTextWatcher implements TextWatcher {
    private EditText editText;
    /**
     * fullFormat keeps the separator even for whole numbers, so a just-typed "12." survives
     * reformatting. integerFormat is used when no separator is present.
     */
    private DecimalFormat integerFormat, fullFormat;
    private boolean hasDecimal;
    private int zeroCount;

    public CurrencyTextWatcher(EditText text) {
        fullFormat = new DecimalFormat("#,###.##");
        fullFormat.setDecimalSeparatorAlwaysShown(true);
        integerFormat = new DecimalFormat("#,###");
        editText = text;
        hasDecimal = false;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        int selStart;
        String tempString;
        int currSelLoc;
        Number number;

        // The watcher is detached while rewriting because setText would otherwise fire this
        // watcher again and recurse.
        editText.removeTextChangedListener(this);
        try
        {
            int length_before = editText.getText().length();

            String str = editable.toString().replace(String.valueOf(fullFormat.getDecimalFormatSymbols().getGroupingSeparator()), "");
            number = fullFormat.parse(str);
            currSelLoc = editText.getSelectionStart();

            if (hasDecimal) {
                StringBuilder zeros = new StringBuilder();
                while (zeroCount-- > 0)
                    zeros.append('0');
                // The format drops trailing fraction zeros, so they are added back. For example,
                // "1234.50" parses to 1234.5, formats as "1,234.5" and gets one zero back, giving
                // "1,234.50".
                tempString = fullFormat.format(number) + zeros.toString();
                editText.setText(tempString);
            } else {
                editText.setText(integerFormat.format(number));
            }

            int length_after = editText.getText().length();

            // This shifts the cursor by the number of separators added or removed. For example,
            // typing the fourth digit of "1234" with the cursor at 4 yields "1,234", so the cursor
            // moves to 5.
            selStart = currSelLoc + (length_after - length_before);
            if (selStart > 0 && selStart <= editText.getText().length())
                editText.setSelection(selStart);
            else
                editText.setSelection(editText.getText().length() - 1);

        }
        catch (NumberFormatException ignored) {}
        catch (ParseException ignored) {}

        // The watcher is re-attached on every path, including when parsing empty or non-numeric
        // text fails and the text is left as typed.
        editText.addTextChangedListener(this);
   }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        int decimalPos;

        decimalPos = charSequence.toString().indexOf(String.valueOf(fullFormat.getDecimalFormatSymbols().getDecimalSeparator()));
        zeroCount = 0;
        if (decimalPos > -1) {
            /* count number of zero after decimal separator */
            for (int j=decimalPos+1; j < charSequence.length(); j++) {
                // A non-zero digit resets the count, so only zeros at the end of the fraction
                // count: "1.050" gives 1.
                if (charSequence.charAt(j) == '0')
                    zeroCount++;
                else
                    zeroCount = 0;
            }
            hasDecimal = true;
        } else {
            hasDecimal = false;
        }
    }
}
