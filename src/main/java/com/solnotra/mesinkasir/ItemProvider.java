/*
 * Exposes the cashier's SQLite tables and views through one content provider, routing each
 * incoming URI to a table by the integer code the static matcher assigns it. Contract holds the
 * URIs that clients pass in, and every operation looks up the code and then works on the shared
 * CashierDbHelper obtained in onCreate, so onCreate must have run before any other call. Deletes
 * and updates notify the URI they were given, inserts notify the row URI they create or, on the
 * upsert path, the given URI, and queries register the caller's URI on the returned cursor. Most
 * queries go through SQLiteQueryBuilder, while the digital-item, payment, water-bill item,
 * distinct-number and multi-price URIs run hand-built SQL and return early.
 */
package com.solnotra.mesinkasir;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.Arrays;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ItemProvider extends ContentProvider {

    /**
     * Maps URIs of this provider's authority to integer codes; a URI that fits no registered
     * pattern yields NO_MATCH, which falls to each switch's default or failure path.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Crashlytics instance, used only to record why an mst_item insert produced no row just before
     * insert throws.
     */
    FirebaseCrashlytics logger = FirebaseCrashlytics.getInstance();
    /**
     * Shared database helper, set in onCreate and null until then, so every operation depends on
     * onCreate having found an instance.
     */
    private CashierDbHelper database = null;

    /**
     * Content URIs that clients pass to the resolver; each path segment matches a pattern
     * registered in the static block, and the table constants also serve as bases for the row URIs
     * that insert returns.
     */
    public static final class Contract implements BaseColumns {
        public static final Uri mstItemUri = Uri.parse("content://com.solnotra.mesinkasir.ItemProvider/mst_item");
        public static final Uri trnPayUri = Uri.parse("content://com.solnotra.mesinkasir.ItemProvider/trn_pay");
        public static final Uri trnSellUri = Uri.parse("content://com.solnotra.mesinkasir.ItemProvider/trn_sell");
        public static final Uri trnBuyUri = Uri.parse("content://com.solnotra.mesinkasir.ItemProvider/trn_buy");
        public static final Uri trnBuyPayUri = Uri.parse("content://com.solnotra.mesinkasir.ItemProvider/trn_buy_pay");
        public static final Uri vHistorySellingUri = Uri.parse("content://com.solnotra.mesinkasir.ItemProvider/v_history_selling");
        public static final Uri vHistoryBuyingUri = Uri.parse("content://com.solnotra.mesinkasir.ItemProvider/v_history_buying");
        public static final Uri mstCustomerUri = Uri.parse("content://com.solnotra.mesinkasir.ItemProvider/mst_customer");
        public static final Uri mstWholesalePriceUri = Uri.parse("content://com.solnotra.mesinkasir.ItemProvider/mst_wholesale_price");
        public static final Uri mstItemMultiPriceUri = Uri.parse("content://com.solnotra.mesinkasir.ItemProvider/mst_item_multi_price");
        public static final Uri vMstItemMultiPriceUri = Uri.parse("content://com.solnotra.mesinkasir.ItemProvider/v_mst_item_multi_price");
        public static final Uri vTrnSellUri = Uri.parse("content://com.solnotra.mesinkasir.ItemProvider/v_trn_sell");
        public static final Uri pulsaSentUri = Uri.parse("content://com.solnotra.mesinkasir.ItemProvider/pulsa_sent");
        public static final Uri numberHistoryUri = Uri.parse("content://com.solnotra.mesinkasir.ItemProvider/number_history");
        /**
         * Same table as numberHistoryUri, but matched to code 21, whose query returns one row per
         * distinct number.
         */
        public static final Uri numberHistoryDistinctUri = Uri.parse("content://com.solnotra.mesinkasir.ItemProvider/number_history_distinct");
        public static final Uri prefixUri = Uri.parse("content://com.solnotra.mesinkasir.ItemProvider/prefix");
        public static final Uri itemDigitalUri = Uri.parse("content://com.solnotra.mesinkasir.ItemProvider/item_digital");
        public static final Uri itemPaymentUri = Uri.parse("content://com.solnotra.mesinkasir.ItemProvider/item_payment");
        public static final Uri itemPdamUri = Uri.parse("content://com.solnotra.mesinkasir.ItemProvider/item_pdam");
    }

    static {
        // For the first five tables, the codes come in pairs: an odd code for the whole table and
        // the next even code for a single row by numeric id, since '#' matches only digits. Only
        // query handles the even codes; delete and update return 0 for them and insert throws.
        uriMatcher.addURI("com.solnotra.mesinkasir.ItemProvider", "mst_item", 1);
        uriMatcher.addURI("com.solnotra.mesinkasir.ItemProvider", "mst_item/#", 2);

        uriMatcher.addURI("com.solnotra.mesinkasir.ItemProvider", "trn_pay", 3);
        uriMatcher.addURI("com.solnotra.mesinkasir.ItemProvider", "trn_pay/#", 4);

        uriMatcher.addURI("com.solnotra.mesinkasir.ItemProvider", "trn_sell", 5);
        uriMatcher.addURI("com.solnotra.mesinkasir.ItemProvider", "trn_sell/#", 6);

        uriMatcher.addURI("com.solnotra.mesinkasir.ItemProvider", "trn_buy", 7);
        uriMatcher.addURI("com.solnotra.mesinkasir.ItemProvider", "trn_buy/#", 8);

        uriMatcher.addURI("com.solnotra.mesinkasir.ItemProvider", "trn_buy_pay", 9);
        uriMatcher.addURI("com.solnotra.mesinkasir.ItemProvider", "trn_buy_pay/#", 10);

        // Views and the remaining tables have only a whole-table form, with no single-row pattern.
        uriMatcher.addURI("com.solnotra.mesinkasir.ItemProvider", "v_history_selling", 11);
        uriMatcher.addURI("com.solnotra.mesinkasir.ItemProvider", "v_history_buying", 12);
        uriMatcher.addURI("com.solnotra.mesinkasir.ItemProvider", "mst_customer", 13);
        uriMatcher.addURI("com.solnotra.mesinkasir.ItemProvider", "mst_wholesale_price", 14);

        uriMatcher.addURI("com.solnotra.mesinkasir.ItemProvider", "v_trn_sell", 16);
        uriMatcher.addURI("com.solnotra.mesinkasir.ItemProvider", "pulsa_sent", 17);
        uriMatcher.addURI("com.solnotra.mesinkasir.ItemProvider", "number_history", 18);
        uriMatcher.addURI("com.solnotra.mesinkasir.ItemProvider", "number_history_distinct", 21);
        uriMatcher.addURI("com.solnotra.mesinkasir.ItemProvider", "prefix", 19);
        uriMatcher.addURI("com.solnotra.mesinkasir.ItemProvider", "item_digital", 20);
        uriMatcher.addURI("com.solnotra.mesinkasir.ItemProvider", "item_payment", 22);
        uriMatcher.addURI("com.solnotra.mesinkasir.ItemProvider", "item_pdam", 23);

        uriMatcher.addURI("com.solnotra.mesinkasir.ItemProvider", "mst_item_multi_price", 24);
        uriMatcher.addURI("com.solnotra.mesinkasir.ItemProvider", "v_mst_item_multi_price", 25);
    }

    /**
     * True only for the whole mst_item URI, not for mst_item/# or any other table.
     */
    private boolean isItemUri(Uri uri) {
        return (uriMatcher.match(uri) == 1);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deletedRows;
        // Deletes by the caller's selection only on whole-table codes; single-row, view and
        // unmatched URIs match no case and delete nothing, returning 0. A null selection passed to
        // SQLiteDatabase.delete removes every row of that table.
        int uriType = uriMatcher.match(uri);

        switch (uriType) {
            case 1:
                deletedRows = this.database.getWritableDatabase().delete("mst_item", selection, selectionArgs);
                break;
            case 3:
                deletedRows = this.database.getWritableDatabase().delete("trn_pay", selection, selectionArgs);
                break;
            case 5:
                deletedRows = this.database.getWritableDatabase().delete("trn_sell", selection, selectionArgs);
                break;
            case 7:
                deletedRows = this.database.getWritableDatabase().delete("trn_buy", selection, selectionArgs);
                break;
            case 9:
                deletedRows = this.database.getWritableDatabase().delete("trn_buy_pay", selection, selectionArgs);
                break;
            case 13:
                deletedRows = this.database.getWritableDatabase().delete("mst_customer", selection, selectionArgs);
                break;
            case 14:
                deletedRows = this.database.getWritableDatabase().delete("mst_wholesale_price", selection, selectionArgs);
                break;
            case 17:
                deletedRows = this.database.getWritableDatabase().delete("pulsa_sent", selection, selectionArgs);
                break;
            case 18:
                deletedRows = this.database.getWritableDatabase().delete("number_history", selection, selectionArgs);
                break;
            case 24:
                deletedRows = this.database.getWritableDatabase().delete("mst_item_multi_price", selection, selectionArgs);
                break;
            default:
                deletedRows = 0;
                break;
        }
        // Observers are notified even when nothing was deleted or the URI matched no case.
        getContext().getContentResolver().notifyChange(uri, null);
        return deletedRows;
    }

    @Override
    public String getType( Uri uri) {
        // Only the whole mst_item URI reports the directory type; every other URI, including other
        // tables and unmatched URIs, reports the single-item type.
        if (isItemUri(uri))
            return "vnd.solnotra.cursor.dir/item";
        return "vnd.solnotra.cursor.item/item";
    }

    @Override
    public Uri insert( Uri uri, ContentValues values) {
        // Stays 0 for codes other than 1, where it is not read.
        int productType=0;
        int matchedKey = uriMatcher.match(uri);
        switch (matchedKey) {
            case 1:
                // a missing product type counts as a regular item
                if (values.getAsInteger("product_type") == null) {
                    productType = 1;
                } else {
                    productType = values.getAsInteger("product_type");
                }

                // Type 1 rows are always inserted as new rows with no existence check; the
                // item_code nullColumnHack lets an empty ContentValues still produce a valid
                // insert statement.
                if (productType == 1) {
                    try {
                        long rowId = this.database.getWritableDatabase().insert("mst_item", "item_code", values);
                        // SQLiteDatabase.insert returns -1 on failure, so any positive id counts
                        // as success; a new row with id 42 is returned as mst_item/42.
                        if (rowId > 0) {
                            Uri mstItemUri = ContentUris.withAppendedId(Contract.mstItemUri, rowId);
                            getContext().getContentResolver().notifyChange(mstItemUri, null);
                            return mstItemUri;
                        } else {
                            logger.log("rowId=-1 productType=1");
                            // Breaking out of the switch reaches the SQLException at the end, so a
                            // failed insert is both logged and thrown to the caller.
                            break;
                        }
                    } catch (SQLException e) {
                        logger.log(e.getLocalizedMessage());
                        break;
                    }
                } else {
                    // other product types are upserted by item code and product type
                    String itemCodeCheck = values.getAsString("item_code");
                    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                    builder.setTables("mst_item");
                    // productType is an int, so concatenating it adds only digits to the clause.
                    // Example: item_code "X-1" with product_type 2 looks for rows where
                    // item_code='X-1' and product_type=2. String.valueOf turns a missing item_code
                    // into the text "null".
                    Cursor cursorCheck = builder.query(this.database.getReadableDatabase(),
                            new String[]{"*"}, "item_code=? and product_type=" + productType, new String[]{String.valueOf(itemCodeCheck)}, null, null, null);
                    // No existing match, or no cursor at all, leads to a fresh insert; the check
                    // cursor is closed first.
                    if (cursorCheck == null || cursorCheck.getCount() <= 0) {
                        if (cursorCheck != null) {
                            cursorCheck.close();
                        }
                        try {
                            long rowId = this.database.getWritableDatabase().insert("mst_item", "item_code", values);
                            if (rowId > 0) {
                                Uri mstItemUri2 = ContentUris.withAppendedId(Contract.mstItemUri, rowId);
                                getContext().getContentResolver().notifyChange(mstItemUri2, null);
                                return mstItemUri2;
                            } else {
                                logger.log("rowId=-1 productType!=1");
                                break;
                            }
                        } catch (SQLException e) {
                            logger.log(e.getLocalizedMessage());
                            break;
                        }
                    } else {
                        // A match updates every row with that code and type using all the supplied
                        // values, and returns the URI of the first matching row's _id instead of a
                        // new id.
                        cursorCheck.moveToFirst();
                        long rowId2 = cursorCheck.getLong(cursorCheck.getColumnIndex("_id"));
                        int count = this.database.getWritableDatabase().update("mst_item", values, "item_code=? and product_type=" + productType, new String[]{String.valueOf(itemCodeCheck)});
                        cursorCheck.close();
                        if (count > 0) {
                            Uri mstItemUri3 = ContentUris.withAppendedId(Contract.mstItemUri, rowId2);
                            // This path notifies the URI passed in, not the per-row URI it
                            // returns.
                            getContext().getContentResolver().notifyChange(uri, null);
                            return mstItemUri3;
                        }
                        // An update that touched no rows is logged, then the break leads to the
                        // exception below.
                        logger.log("count<=0 productType!=1 itemCodeCheck=" + itemCodeCheck + " productType=" + productType);
                        break;
                    }
                }
            case 3:
                // The remaining tables insert with no existence check; each success returns base
                // URI plus row id and notifies that row URI, and a non-positive id falls through
                // to the exception.
                long rowId3 = this.database.getWritableDatabase().insert("trn_pay", "_id", values);
                if (rowId3 > 0) {
                    Uri trnPayUri = ContentUris.withAppendedId(Contract.trnPayUri, rowId3);
                    getContext().getContentResolver().notifyChange(trnPayUri, null);
                    return trnPayUri;
                }
                break;
            case 5:
                long rowId4 = this.database.getWritableDatabase().insert("trn_sell", "_id", values);
                if (rowId4 > 0) {
                    Uri trnSellUri = ContentUris.withAppendedId(Contract.trnSellUri, rowId4);
                    getContext().getContentResolver().notifyChange(trnSellUri, null);
                    return trnSellUri;
                }
                break;
            case 7:
                long rowId5 = this.database.getWritableDatabase().insert("trn_buy", "item_code", values);
                if (rowId5 > 0) {
                    Uri trnBuyUri = ContentUris.withAppendedId(Contract.trnBuyUri, rowId5);
                    getContext().getContentResolver().notifyChange(trnBuyUri, null);
                    return trnBuyUri;
                }
                break;
            case 9:
                long rowId6 = this.database.getWritableDatabase().insert("trn_buy_pay", "_id", values);
                if (rowId6 > 0) {
                    Uri trnBuyPayUri = ContentUris.withAppendedId(Contract.trnBuyPayUri, rowId6);
                    getContext().getContentResolver().notifyChange(trnBuyPayUri, null);
                    return trnBuyPayUri;
                }
                break;
            case 13:
                long rowId7 = this.database.getWritableDatabase().insert("mst_customer", "customer_email", values);
                if (rowId7 > 0) {
                    Uri mstCustomerUri = ContentUris.withAppendedId(Contract.mstCustomerUri, rowId7);
                    getContext().getContentResolver().notifyChange(mstCustomerUri, null);
                    return mstCustomerUri;
                }
                break;
            case 14:
                long rowId8 = this.database.getWritableDatabase().insert("mst_wholesale_price", "item_id", values);
                if (rowId8 > 0) {
                    Uri mstWholesalePriceUri = ContentUris.withAppendedId(Contract.mstWholesalePriceUri, rowId8);
                    getContext().getContentResolver().notifyChange(mstWholesalePriceUri, null);
                    return mstWholesalePriceUri;
                }
                break;
            case 17:
                // replace runs INSERT OR REPLACE, so a row conflicting on a unique or primary key
                // is replaced instead of making the insert fail.
                long rowId9 = this.database.getWritableDatabase().replace("pulsa_sent", "_id", values);
                if (rowId9 > 0) {
                    Uri pulsaSentUri = ContentUris.withAppendedId(Contract.pulsaSentUri, rowId9);
                    getContext().getContentResolver().notifyChange(pulsaSentUri, null);
                    return pulsaSentUri;
                }
                break;
            case 18:
                // Same replace behaviour as pulsa_sent, for number_history.
                long rowId10 = this.database.getWritableDatabase().replace("number_history", "number_history", values);
                if (rowId10 > 0) {
                    Uri numberHistoryUri = ContentUris.withAppendedId(Contract.numberHistoryUri, rowId10);
                    getContext().getContentResolver().notifyChange(numberHistoryUri, null);
                    return numberHistoryUri;
                }
                break;
            case 24:
                long rowId11 = this.database.getWritableDatabase().insert("mst_item_multi_price", "item_id", values);
                if (rowId11 > 0) {
                    Uri multiPriceUri = ContentUris.withAppendedId(Contract.mstItemMultiPriceUri, rowId11);
                    getContext().getContentResolver().notifyChange(multiPriceUri, null);
                    return multiPriceUri;
                }
                break;
        }
        // Reached by unmatched, single-row and view URIs, and by every failed insert above.
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public boolean onCreate() {
        // getInstance hands back one helper shared by all callers; returning false when it is null
        // tells the system the provider failed to start.
        this.database = CashierDbHelper.getInstance(getContext());
        return this.database != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,  String sortOrder) {
        Cursor cursor;
        String orderBy;
        // Builder codes only pick a table here and share the sort and query steps after the
        // switch; the raw-SQL codes return directly and ignore projection and sortOrder.
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
            case 1:
                builder.setTables("mst_item");
                break;
            case 2:
                // The matcher's '#' ensures the last segment is digits, so mst_item/15 adds the
                // restriction _id=15, which the builder ANDs with the caller's selection.
                builder.appendWhere("_id=" + uri.getLastPathSegment());
                builder.setTables("mst_item");
                break;
            case 3:
                builder.setTables("trn_pay");
                break;
            case 4:
                builder.appendWhere("_id=" + uri.getLastPathSegment());
                builder.setTables("trn_pay");
                break;
            case 5:
                builder.setTables("trn_sell");
                break;
            case 6:
                builder.appendWhere("_id=" + uri.getLastPathSegment());
                builder.setTables("trn_sell");
                break;
            case 7:
                builder.setTables("trn_buy");
                break;
            case 8:
                builder.appendWhere("_id=" + uri.getLastPathSegment());
                builder.setTables("trn_buy");
                break;
            case 9:
                builder.setTables("trn_buy_pay");
                break;
            case 10:
                builder.appendWhere("_id=" + uri.getLastPathSegment());
                builder.setTables("trn_buy_pay");
                break;
            case 11:
                builder.setTables("v_history_selling");
                break;
            case 12:
                builder.setTables("v_history_buying");
                break;
            case 13:
                builder.setTables("mst_customer");
                break;
            case 14:
                builder.setTables("mst_wholesale_price");
                break;
            case 16:
                builder.setTables("v_trn_sell");
                break;
            case 17:
                builder.setTables("pulsa_sent");
                break;
            case 18:
                builder.setTables("number_history");
                break;
            case 19:
                builder.setTables("prefix");
                break;
            // Only active rows of product types 2 and 3 are read, in four UNION ALL parts: codes
            // containing -AA-, -CR-, -EE-, -FF- or -GG-, then -DA-, -DT-, -DB- or -DF-, then -SA-,
            // -SB-, -SC- or -SF-, each ordered by buy price, then -K_- codes ordered by item code.
            // In LIKE, '_' matches any single character. The caller's selection filters the
            // combined rows, and a null selection becomes "where 1", which keeps them all.
            case 20:
                // digital items grouped by code family, each group sorted on its own
                Cursor rawQry = this.database.getReadableDatabase().rawQuery("select * from (select * from (select * from mst_item where product_type in (2,3) and  (item_code like '%-AA-%' or item_code like '%-CR-%' or item_code like '%-EE-%' or item_code like '%-FF-%' or item_code like '%-GG-%') and status=1 order by item_buy_price) a UNION ALL "
                        + " select * from (select * from mst_item where product_type in (2,3) and  (item_code like '%-DA-%' or item_code like '%-DT-%' or item_code like '%-DB-%' or item_code like '%-DF-%')  and status=1 order by item_buy_price) b UNION ALL"
                        + " select * from (select * from mst_item where product_type in (2,3) and  (item_code like '%-SA-%' or item_code like '%-SB-%' or item_code like '%-SC-%' or item_code like '%-SF-%')  and status=1 order by item_buy_price) c UNION ALL"
                        + " select * from (select * from mst_item where product_type in (2,3) and  (item_code like '%-K_-%')  and status=1 order by item_code) d) e where " + (selection == null ? "1" : selection), selectionArgs);
                // Attaches the caller's URI so the cursor reacts to changes announced for it.
                rawQry.setNotificationUri(getContext().getContentResolver(), uri);
                return rawQry;

            case 21:
                // Groups number_history by number, giving one row per number with its smallest _id
                // as the id and its smallest customer_name; two rows for one number with ids 4 and
                // 9 collapse into one row with _id 4. A null selection becomes "where 1".
                Cursor rawQryDistinct = this.database.getReadableDatabase().rawQuery("select min(_id) as _id, number_history,  min(customer_name) as customer_name from number_history where " + (selection == null ? "1" : selection) + " group by number_history", selectionArgs);
                rawQryDistinct.setNotificationUri(getContext().getContentResolver(), uri);
                return rawQryDistinct;

            case 22:
                // Only active rows of product types 4, 30 and 37, sorted by name then buy price; a
                // non-null selection is ANDed after the fixed filters and must carry its own
                // values, as no arguments are bound here.
                String queryStr = "select * from mst_item where product_type in (4, 30, 37) and status=1 order by item_name, item_buy_price";
                if (selection != null) {
                    queryStr = "select * from mst_item where product_type in (4, 30, 37) and status=1 and " + selection + " order by item_name, item_buy_price";
                }
                Cursor rawQryPayment = this.database.getReadableDatabase().rawQuery(queryStr, null);
                rawQryPayment.setNotificationUri(getContext().getContentResolver(), uri);
                return rawQryPayment;
            case 23:
                // Same shape as the payment query above, limited to active rows of product type
                // 39.
                String queryStrPdam = "select * from mst_item where product_type in (39) and status=1 order by item_name, item_buy_price";
                if (selection != null) {
                    queryStrPdam = "select * from mst_item where product_type in (39) and status=1 and " + selection + " order by item_name, item_buy_price";
                }
                Cursor rawQryPdam = this.database.getReadableDatabase().rawQuery(queryStrPdam, null);
                rawQryPdam.setNotificationUri(getContext().getContentResolver(), uri);
                return rawQryPdam;

            case 24:
                builder.setTables("mst_item_multi_price");
                break;
            // This case needs a non-null selection and at least one argument: the first
            // placeholder is the mst_item _id and the caller's selection holds the rest. UNION
            // drops duplicate rows, and sortBy 1 versus 2 puts the normal price before the extra
            // ones.
            case 25:
                // the item's normal price first, followed by its extra prices
                String queryMultiPriceStr = "select 'Normal' as price_description, item_sell_price, 1 as sortBy from mst_item where _id=? union "
                        + " select price_description, item_sell_price, 2 as sortBy from mst_item_multi_price where " + selection + " order by sortBy, item_sell_price";
                // Counts one placeholder for the item _id plus each '?' in the selection, then
                // binds selectionArgs[0] to all of them, so every placeholder must mean the same
                // item id. Example: selection "item_id=?" with args {"7"} gives two placeholders,
                // both 7, returning item 7's normal price and then its extra prices.
                int multiPricePlaceholders = 1;
                for (int i = 0; i < selection.length(); i++) {
                    if (selection.charAt(i) == '?') {
                        multiPricePlaceholders++;
                    }
                }
                String[] multiPriceArgs = new String[multiPricePlaceholders];
                Arrays.fill(multiPriceArgs, selectionArgs[0]);
                Cursor rawQryMultiPrice = this.database.getReadableDatabase().rawQuery(queryMultiPriceStr, multiPriceArgs);
                rawQryMultiPrice.setNotificationUri(getContext().getContentResolver(), uri);
                return rawQryMultiPrice;
        }
        // A null or empty sortOrder defaults to newest rows first by _id.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = "_id desc";
        } else {
            orderBy = sortOrder;
        }
        // A null projection returns all columns of the chosen table or view.
        cursor = builder.query(this.database.getReadableDatabase(), projection, selection, selectionArgs, null, null, orderBy);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int updated;
        // Updates by selection only for whole-table codes; trn_sell, trn_buy, single-row, view and
        // unmatched URIs match no case and update nothing, returning 0.
        switch (uriMatcher.match(uri)) {
            case 1:
                updated = this.database.getWritableDatabase().update("mst_item", values, selection, selectionArgs);
                break;
            case 3:
                updated = this.database.getWritableDatabase().update("trn_pay", values, selection, selectionArgs);
                break;
            case 9:
                updated = this.database.getWritableDatabase().update("trn_buy_pay", values, selection, selectionArgs);
                break;
            case 13:
                updated = this.database.getWritableDatabase().update("mst_customer", values, selection, selectionArgs);
                break;
            case 14:
                updated = this.database.getWritableDatabase().update("mst_wholesale_price", values, selection, selectionArgs);
                break;
            case 17:
                updated = this.database.getWritableDatabase().update("pulsa_sent", values, selection, selectionArgs);
                break;
            case 18:
                updated = this.database.getWritableDatabase().update("number_history", values, selection, selectionArgs);
                break;
            case 24:
                updated = this.database.getWritableDatabase().update("mst_item_multi_price", values, selection, selectionArgs);
                break;
            default:
                updated = 0;
                break;
        }
        // Observers are notified even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return updated;
    }
}
