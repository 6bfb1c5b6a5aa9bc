/*
 * Creates and migrates the SQLite schema behind sales and purchase records: items, sell and buy
 * lines, payments, customers, wholesale and multiple prices, the pulsa_sent log, number history
 * and a table mapping number prefixes to provider codes. Callers share one helper through
 * getInstance. The framework runs onCreate on a missing database and onUpgrade when the stored
 * version is below 22. onCreate builds the latest schema in one pass, while onUpgrade runs the
 * single case for the stored version, built from private helpers that add columns, rebuild tables
 * through a temp copy, recreate views, indexes and triggers, and load prefix rows. Triggers keep
 * trn_buy prices and trn_buy_pay totals in step with changes to pulsa_sent, trn_sell and trn_buy.
 */
package com.solnotra.mesinkasir;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Its constructor is private, so the only way to get a helper is getInstance, which keeps every
 * caller on one shared object.
 */
public class CashierDbHelper extends SQLiteOpenHelper {

	/**
	 * Filled lazily by getInstance and never reset, so all callers share one helper and the
	 * database it opens.
	 */
	private static CashierDbHelper instance = null;

	private CashierDbHelper(Context context) {
		// Opens mesinkasir.db with the default cursor factory at schema version 22. A device with
		// no file gets onCreate, and a device whose stored version is lower gets onUpgrade with
		// that stored value as oldVersi.
		super(context, "mesinkasir.db", null, 22);
	}
	
	/**
	 * Existing trn_sell rows get NULL in the new column. ALTER TABLE ADD fails if the column
	 * already exists, so each upgrade path may reach this step only once.
	 */
	private void addSellBuyPrice(SQLiteDatabase db) {
		db.execSQL("alter table trn_sell add buy_price_mst REAL");
	}
	
	/**
	 * Adds unit by ALTER, with NULL for existing rows. The upgrade paths that rebuild mst_item
	 * with unit already in place do not call this.
	 */
	private void addItemUnit(SQLiteDatabase db) {
		db.execSQL("alter table mst_item add unit text");
	}
	
	/**
	 * Used on paths where trn_buy is not rebuilt, so unit is appended at the end of the column
	 * list instead of after quantity.
	 */
	private void addBuyUnit(SQLiteDatabase db) {
		db.execSQL("alter table trn_buy add unit text");
	}
	
	/**
	 * Like addBuyUnit, this appends unit to trn_sell by ALTER on paths where trn_sell is not
	 * rebuilt.
	 */
	private void addSellUnit(SQLiteDatabase db) {
		db.execSQL("alter table trn_sell add unit text");
	}
	
	/**
	 * Replaces number_history with a copy that enforces one row per (provider, number_history)
	 * pair, using the create, copy, drop and rename sequence that SQLite needs to add a
	 * constraint.
	 */
	private void rebuildNumberHistory(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE number_history_temp ( _id INTEGER PRIMARY KEY AUTOINCREMENT, provider TEXT, number_history TEXT, UNIQUE (provider, number_history));");
		// _id is copied so existing row ids survive. If two old rows share the same provider and
		// number, this insert violates the new UNIQUE constraint and the statement fails.
		db.execSQL("insert into number_history_temp (_id, provider, number_history)  select _id, provider, number_history from number_history;");
		// The old table has to be dropped before the rename, because the name number_history must
		// be free for the temp table to take it.
		db.execSQL("drop table number_history;");
		db.execSQL("alter table number_history_temp RENAME to number_history");
	}
	
	/**
	 * Creates the two delete triggers that chain sell deletion to buy cleanup and payment totals.
	 * It fails if a trigger with either name already exists.
	 */
	private void createDeleteTriggers(SQLiteDatabase db) {
		// Deleting the trn_sell row with _id 12 removes every trn_buy row whose sell_id is 12.
		// Each of those deletes then fires tgr_delete_trn_buy2.
		db.execSQL("CREATE TRIGGER tgr_delete_trn_buy AFTER DELETE ON trn_sell BEGIN delete from trn_buy where sell_id=old._id; END");
		// Recomputes the payment total from the rows that remain. Example: pay 3 holds buy rows of
		// 100 and 250, and deleting the 100 row sets trn_buy_pay 3 to 250. Deleting its last row
		// gives sum() over no rows, which is NULL, so total_price becomes NULL.
		db.execSQL("CREATE TRIGGER tgr_delete_trn_buy2 AFTER DELETE ON trn_buy BEGIN update trn_buy_pay set total_price=(select sum(total_price) from trn_buy where pay_id=old.pay_id) where _id=old.pay_id; END");
	}

	/**
	 * Synchronized so two threads calling at once cannot build two helpers. Only the first
	 * caller's Context is used, reduced to the application Context so the long-lived helper holds
	 * no shorter-lived component such as an Activity.
	 */
	static synchronized CashierDbHelper getInstance(Context context) {
		if (instance == null)
			instance = new CashierDbHelper(context.getApplicationContext());
		return instance;
	}

	/**
	 * Creates the prefix table and fills it with one INSERT fed by a UNION ALL chain. It fails if
	 * prefix already exists, which is why dropAndReloadPrefixes drops the table first.
	 */
	private void insertPrefixes(SQLiteDatabase db) {
		// The table has no unique constraint, so one prefix can belong to several provider codes
		// and repeated loads add duplicate rows.
		db.execSQL("CREATE TABLE prefix ( _id INTEGER PRIMARY KEY AUTOINCREMENT, provider TEXT, prefix TEXT);");
		// Only the first SELECT names its columns; later rows match by position, so each one must
		// list the provider first and the prefix second. Prefix lengths run from three to five
		// characters, and values such as '0817' and '0881' appear under two different codes.
		db.execSQL("insert into prefix (provider, prefix)  " +
				"SELECT 'TSEL' as provider, '0811' AS 'prefix' " +
				"UNION ALL SELECT 'TSEL', '0812' " +
				"UNION ALL SELECT 'TSEL', '0813' " +
				"UNION ALL SELECT 'TSEL', '0821' " +
				"UNION ALL SELECT 'TSEL', '0822' " +
				"UNION ALL SELECT 'TSEL', '0823' " +
				"UNION ALL SELECT 'TSEL', '0851' " +
				"UNION ALL SELECT 'TSEL', '0852' " +
				"UNION ALL SELECT 'TSEL', '0853' " +
				"UNION ALL SELECT 'ISAT', '0855' " +
				"UNION ALL SELECT 'ISAT', '0856' " +
				"UNION ALL SELECT 'ISAT', '0857' " +
				"UNION ALL SELECT 'ISAT', '0858' " +
				"UNION ALL SELECT 'ISAT', '0814' " +
				"UNION ALL SELECT 'ISAT', '0815' " +
				"UNION ALL SELECT 'ISAT', '0816' " +
				"UNION ALL SELECT 'XL', '0817' " +
				"UNION ALL SELECT 'XL', '0818' " +
				"UNION ALL SELECT 'XL', '0819' " +
				"UNION ALL SELECT 'XL', '08590' " +
				"UNION ALL SELECT 'XL', '08592' " +
				"UNION ALL SELECT 'XL', '08593' " +
				"UNION ALL SELECT 'XL', '08594' " +
				"UNION ALL SELECT 'XL', '08595' " +
				"UNION ALL SELECT 'XL', '08596' " +
				"UNION ALL SELECT 'XL', '08597' " +
				"UNION ALL SELECT 'XL', '08599' " +
				"UNION ALL SELECT 'XL', '0877' " +
				"UNION ALL SELECT 'XL', '0878' " +
				"UNION ALL SELECT 'XL', '0879' " +
				"UNION ALL SELECT 'AXIS', '0831' " +
				"UNION ALL SELECT 'AXIS', '0832' " +
				"UNION ALL SELECT 'AXIS', '0833' " +
				"UNION ALL SELECT 'AXIS', '0838' " +
				"UNION ALL SELECT 'AXIS', '08591' " +
				"UNION ALL SELECT 'AXIS', '08598' " +
				"UNION ALL SELECT 'XLAXIS', '0817' " +
				"UNION ALL SELECT 'XLAXIS', '0818' " +
				"UNION ALL SELECT 'XLAXIS', '0819' " +
				"UNION ALL SELECT 'XLAXIS', '0859' " +
				"UNION ALL SELECT 'XLAXIS', '0877' " +
				"UNION ALL SELECT 'XLAXIS', '0878' " +
				"UNION ALL SELECT 'XLAXIS', '0879' " +
				"UNION ALL SELECT 'XLAXIS', '0831' " +
				"UNION ALL SELECT 'XLAXIS', '0832' " +
				"UNION ALL SELECT 'XLAXIS', '0833' " +
				"UNION ALL SELECT 'XLAXIS', '0838' " +
				"UNION ALL SELECT 'TRI', '0895' " +
				"UNION ALL SELECT 'TRI', '0896' " +
				"UNION ALL SELECT 'TRI', '0897' " +
				"UNION ALL SELECT 'TRI', '0898' " +
				"UNION ALL SELECT 'TRI', '0899' " +
				"UNION ALL SELECT 'SMARTFREN', '0881' " +
				"UNION ALL SELECT 'SMARTFREN', '0882' " +
				"UNION ALL SELECT 'SMARTFREN', '0883' " +
				"UNION ALL SELECT 'SMARTFREN', '0884' " +
				"UNION ALL SELECT 'SMARTFREN', '0885' " +
				"UNION ALL SELECT 'SMARTFREN', '0886' " +
				"UNION ALL SELECT 'SMARTFREN', '0887' " +
				"UNION ALL SELECT 'SMARTFREN', '0888' " +
				"UNION ALL SELECT 'SMARTFREN', '0889' " +
				"UNION ALL SELECT 'SMART', '0881' " +
				"UNION ALL SELECT 'SMART', '0882' " +
				"UNION ALL SELECT 'SMART', '0883' " +
				"UNION ALL SELECT 'SMART', '0884' " +
				"UNION ALL SELECT 'SMART', '0885' " +
				"UNION ALL SELECT 'SMART', '0886' " +
				"UNION ALL SELECT 'SMART', '0887' " +
				"UNION ALL SELECT 'FREN', '0888' " +
				"UNION ALL SELECT 'FREN', '0889' " +
				"UNION ALL SELECT 'BOLT', '998' " + 
				"UNION ALL SELECT 'BOLT', '999'");
	}
	
	/**
	 * Replaces the whole table with the base list. Rows added later, including those from
	 * insertBuyPrefixes, are gone until insertBuyPrefixes runs again, which each upgrade case that
	 * calls this does at its end.
	 */
	private void dropAndReloadPrefixes(SQLiteDatabase db) {
		db.execSQL("drop table prefix;");
		insertPrefixes(db);
	}
	
	/**
	 * Adds 28 longer prefixes (six under one code and 22 under another) to an existing prefix
	 * table, then removes one four-character row. prefix must already exist, so this runs after
	 * insertPrefixes or against a table kept from an older version.
	 */
	private void insertBuyPrefixes(SQLiteDatabase db) {
		// The same positional UNION ALL form as insertPrefixes: the column aliases on the first
		// SELECT name the columns, and each later row is provider first, then prefix.
		db.execSQL("insert into prefix (provider, prefix)  " +
				"SELECT 'BYU' as provider, '085155' AS 'prefix' " +
				"UNION ALL SELECT 'BYU', '085156' " +
				"UNION ALL SELECT 'BYU', '085157' " +
				"UNION ALL SELECT 'BYU', '085158' " +
				"UNION ALL SELECT 'BYU', '085159' " +
				"UNION ALL SELECT 'BYU', '085161' " +
				"UNION ALL SELECT 'TSEL', '085150' " +
				"UNION ALL SELECT 'TSEL', '085151' " +
				"UNION ALL SELECT 'TSEL', '085152' " +
				"UNION ALL SELECT 'TSEL', '085153' " +
				"UNION ALL SELECT 'TSEL', '085154' " +
				"UNION ALL SELECT 'TSEL', '085160' " +
				"UNION ALL SELECT 'TSEL', '085162' " +
				"UNION ALL SELECT 'TSEL', '085163' " +
				"UNION ALL SELECT 'TSEL', '085164' " +
				"UNION ALL SELECT 'TSEL', '085165' " +
				"UNION ALL SELECT 'TSEL', '085166' " +
				"UNION ALL SELECT 'TSEL', '085167' " +
				"UNION ALL SELECT 'TSEL', '085168' " +
				"UNION ALL SELECT 'TSEL', '085169' " +
				"UNION ALL SELECT 'TSEL', '08510' " +
				"UNION ALL SELECT 'TSEL', '08511' " +
				"UNION ALL SELECT 'TSEL', '08512' " +
				"UNION ALL SELECT 'TSEL', '08513' " +
				"UNION ALL SELECT 'TSEL', '08514' " +
				"UNION ALL SELECT 'TSEL', '08517' " +
				"UNION ALL SELECT 'TSEL', '08518' " +
				"UNION ALL SELECT 'TSEL', '08519'");
		// Runs after the insert. None of the new rows is exactly '0851', since each is five or six
		// characters long, so only the base row is deleted and numbers starting 0851 are matched
		// by the longer entries.
		db.execSQL("delete from prefix where provider='TSEL' and prefix='0851'");
	}

	/**
	 * SQLite cannot insert a column in the middle of a table with ALTER, so trn_buy is rebuilt
	 * with unit placed after quantity. unit is missing from the copy list, so it starts as NULL
	 * for every existing row. Dropping the old table removes its indexes and triggers, so ix_trn_buy
	 * and tgr_update_trn_buy are created again here; callers recreate the delete triggers.
	 */
	private void rebuildTrnBuy(SQLiteDatabase db) {
		// The column order is the same as the trn_buy table that onCreate builds, so upgraded and
		// fresh databases end with the same layout.
		db.execSQL("CREATE TABLE trn_buy_temp ( _id INTEGER PRIMARY KEY AUTOINCREMENT, pay_id INTEGER, item_code TEXT, item_name TEXT, buy_price REAL, quantity REAL, unit TEXT, total_price REAL, start_stock REAL, end_stock REAL, sell_id INTEGER);");
		// _id, pay_id and sell_id are copied unchanged so links from trn_buy_pay and trn_sell
		// still reach the same rows. AUTOINCREMENT keeps new ids above the highest copied id.
		db.execSQL("insert into trn_buy_temp (_id, pay_id, item_code, item_name, buy_price, quantity, total_price, start_stock, end_stock, sell_id) select _id, pay_id, item_code, item_name, buy_price, quantity, total_price, start_stock, end_stock, sell_id from trn_buy;");
		db.execSQL("drop table trn_buy");
		db.execSQL("alter table trn_buy_temp RENAME to trn_buy");
		// The index on sell_id serves the sell_id lookups in the trn_sell delete trigger and the
		// trn_sell joins in the pulsa_sent triggers.
		db.execSQL("CREATE INDEX ix_trn_buy ON trn_buy (sell_id);");
		// After any update to a trn_buy row, its payment's total_price becomes the sum over all
		// rows with that pay_id. Example: rows of 40 and 60 under pay 9, with the 40 changed to
		// 55, give a total of 115.
		db.execSQL("CREATE TRIGGER tgr_update_trn_buy AFTER UPDATE ON trn_buy BEGIN update trn_buy_pay set total_price=(select sum(total_price) from trn_buy where pay_id=new.pay_id) where _id=new.pay_id; END");
	}
	
	/**
	 * This rebuilds trn_sell with unit placed after quantity, which leaves unit NULL for old rows.
	 * The old table must already have product_type and id_recv, or the copy step fails. Dropping
	 * it also drops ix_trn_sell_pulsa, which is created again here, and leaves v_trn_sell pointing
	 * at a table that has been replaced, so the view is recreated after this call.
	 */
	private void rebuildTrnSell(SQLiteDatabase db) {
		// Matches onCreate's trn_sell except for buy_price_mst, discount and discount_type, which
		// the upgrade cases add afterwards with ALTER.
		db.execSQL("CREATE TABLE trn_sell_temp ( _id INTEGER PRIMARY KEY AUTOINCREMENT, pay_id INTEGER, item_code TEXT, item_name TEXT, sell_price REAL, quantity REAL, unit TEXT, total_price REAL, start_stock REAL, end_stock REAL, product_type INTEGER, id_recv INTEGER);");
		// _id and pay_id are kept so trn_buy.sell_id and the trn_pay joins in the views still
		// match the same rows.
		db.execSQL("insert into trn_sell_temp (_id, pay_id, item_code, item_name, sell_price, quantity, total_price, start_stock, end_stock, product_type, id_recv) select _id, pay_id, item_code, item_name, sell_price, quantity, total_price, start_stock, end_stock, product_type, id_recv from trn_sell;");
		db.execSQL("drop table trn_sell");
		db.execSQL("alter table trn_sell_temp RENAME to trn_sell");
		// ix_trn_sell_pulsa on id_recv serves the v_trn_sell join and the id_recv filter in the
		// pulsa_sent triggers.
		db.execSQL("CREATE INDEX ix_trn_sell_pulsa ON trn_sell (id_recv);");
	}

	/**
	 * Upgrade path for stored versions 5 and 6. It rebuilds mst_item with unit and drops
	 * trn_sell_additional. It redefines v_trn_sell as a join with pulsa_sent, creates
	 * number_history, the pulsa_sent triggers and indexes, then rebuilds trn_sell and trn_buy and
	 * loads prefixes.
	 */
	private void rebuildMstItemAndViews(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE mst_item_temp ( _id INTEGER PRIMARY KEY AUTOINCREMENT, item_code TEXT, item_name TEXT, item_buy_price REAL, item_sell_price REAL, item_stock REAL,  stock_enable INTEGER,  product_type INTEGER DEFAULT 1, status INTEGER DEFAULT 1, unit TEXT, UNIQUE (item_code, product_type));");
		// The old mst_item must already have product_type and status, because both are copied by
		// name. Two old rows with the same (item_code, product_type) make this copy fail on the
		// new UNIQUE constraint.
		db.execSQL("insert into mst_item_temp (_id, item_code, item_name, item_buy_price, item_sell_price, item_stock, stock_enable, product_type, status) select _id, item_code, item_name, item_buy_price, item_sell_price, item_stock, stock_enable, product_type, status from mst_item;");
		db.execSQL("drop table mst_item");
		db.execSQL("alter table mst_item_temp RENAME to mst_item");
		// This is a plain DROP with no IF EXISTS, so v_trn_sell and trn_sell_additional must both
		// be present or the migration fails.
		db.execSQL("drop view v_trn_sell");
		db.execSQL("drop table trn_sell_additional");
		// id_recv is added here because rebuildTrnSell, called further down, copies that column by
		// name.
		db.execSQL("alter table trn_sell add id_recv integer");
		// The left outer join keeps every trn_sell row, and a row with no matching pulsa_sent
		// entry gets NULL remark and message. If two pulsa_sent rows share one id_recv, the sale
		// row appears twice.
		db.execSQL("CREATE VIEW v_trn_sell AS SELECT a.*, b.additional as remark, b.message FROM trn_sell a left outer join pulsa_sent b on a.id_recv=b.id_recv");
		db.execSQL("CREATE INDEX ix_trn_sell_pulsa ON trn_sell (id_recv);");
		db.execSQL("CREATE INDEX ix_pulsa_sent ON pulsa_sent (id_recv);");
		// Created without customer_name, which the calling upgrade case adds later by ALTER.
		db.execSQL("CREATE TABLE number_history ( _id INTEGER PRIMARY KEY AUTOINCREMENT, provider TEXT, number_history TEXT, UNIQUE (provider, number_history));");
		// When pulsa_sent gets a row with id_recv 7 and buy_price 5000, each trn_buy row linked
		// through sell_id to a trn_sell row with id_recv 7 takes buy_price 5000 and total_price
		// quantity × 5000, so a quantity of 2 gives 10000. That update then fires
		// tgr_update_trn_buy, which refreshes the payment total.
		db.execSQL("CREATE TRIGGER " + "tgr_insert_pulsa_sent AFTER INSERT ON pulsa_sent" + " BEGIN " + "update trn_buy set buy_price=new.buy_price, total_price=quantity*new.buy_price where _id in  (select b._id from trn_sell a inner join trn_buy b on a._id=b.sell_id where id_recv=new.id_recv); END");
		db.execSQL("CREATE TRIGGER " + "tgr_update_pulsa_sent AFTER UPDATE ON pulsa_sent" + " BEGIN " + "update trn_buy set buy_price=new.buy_price, total_price=quantity*new.buy_price where _id in  (select b._id from trn_sell a inner join trn_buy b on a._id=b.sell_id where id_recv=new.id_recv); END");
		db.execSQL("CREATE INDEX ix_trn_buy ON trn_buy (sell_id);");
		db.execSQL("CREATE TRIGGER tgr_update_trn_buy AFTER UPDATE ON trn_buy BEGIN update trn_buy_pay set total_price=(select sum(total_price) from trn_buy where pay_id=new.pay_id) where _id=new.pay_id; END");
		// Brings pulsa_sent up to the column set that onCreate gives it.
		db.execSQL("alter table pulsa_sent add product_type integer");
		// Dropping trn_sell and trn_buy inside the rebuilds also discards the triggers and indexes
		// on those tables, which is why each rebuild recreates its own. Triggers defined on
		// pulsa_sent stay in place.
		rebuildTrnSell(db);
		rebuildTrnBuy(db);

		// now insert prefixes
		insertPrefixes(db);
	}
	
	/**
	 * Upgrade path for stored versions 7 and 8. It does the same mst_item rebuild, number_history
	 * creation, triggers and table rebuilds as rebuildMstItemAndViews, but leaves
	 * trn_sell_additional alone and adds no id_recv. For this reason trn_sell must already carry
	 * id_recv and product_type.
	 */
	private void migrateMstItemAndTriggers(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE mst_item_temp ( _id INTEGER PRIMARY KEY AUTOINCREMENT, item_code TEXT, item_name TEXT, item_buy_price REAL, item_sell_price REAL, item_stock REAL,  stock_enable INTEGER,  product_type INTEGER DEFAULT 1, status INTEGER DEFAULT 1, unit TEXT, UNIQUE (item_code, product_type));");
		// The copy takes product_type and status from the old rows, and unit starts NULL. A
		// duplicate (item_code, product_type) pair makes the insert fail.
		db.execSQL("insert into mst_item_temp (_id, item_code, item_name, item_buy_price, item_sell_price, item_stock, stock_enable, product_type, status) select _id, item_code, item_name, item_buy_price, item_sell_price, item_stock, stock_enable, product_type, status from mst_item;");
		db.execSQL("drop table mst_item");
		db.execSQL("alter table mst_item_temp RENAME to mst_item");
		// Fails if number_history already exists, so this path expects a database without it.
		db.execSQL("CREATE TABLE number_history ( _id INTEGER PRIMARY KEY AUTOINCREMENT, provider TEXT, number_history TEXT, UNIQUE (provider, number_history));");

		db.execSQL("CREATE TRIGGER " + "tgr_insert_pulsa_sent AFTER INSERT ON pulsa_sent" + " BEGIN " + "update trn_buy set buy_price=new.buy_price, total_price=quantity*new.buy_price where _id in  (select b._id from trn_sell a inner join trn_buy b on a._id=b.sell_id where id_recv=new.id_recv); END");
		db.execSQL("CREATE TRIGGER " + "tgr_update_pulsa_sent AFTER UPDATE ON pulsa_sent" + " BEGIN " + "update trn_buy set buy_price=new.buy_price, total_price=quantity*new.buy_price where _id in  (select b._id from trn_sell a inner join trn_buy b on a._id=b.sell_id where id_recv=new.id_recv); END");
		db.execSQL("CREATE INDEX ix_trn_buy ON trn_buy (sell_id);");
		db.execSQL("CREATE TRIGGER tgr_update_trn_buy AFTER UPDATE ON trn_buy BEGIN update trn_buy_pay set total_price=(select sum(total_price) from trn_buy where pay_id=new.pay_id) where _id=new.pay_id; END");
		// Fails if pulsa_sent already has product_type, so this path runs only against the earlier
		// pulsa_sent layout.
		db.execSQL("alter table pulsa_sent add product_type integer");

		rebuildTrnSell(db);
		// The view is dropped and recreated after trn_sell is replaced so that it reads the new
		// table. IF EXISTS lets this step pass whether or not the view is still defined.
		db.execSQL("drop view if exists v_trn_sell;");
		db.execSQL("CREATE VIEW v_trn_sell AS SELECT a.*, b.additional as remark, b.message FROM trn_sell a left outer join pulsa_sent b on a.id_recv=b.id_recv");
		rebuildTrnBuy(db);
		// Creates and fills prefix, so this path expects no prefix table yet.
		insertPrefixes(db);
	}
	
	/**
	 * Upgrade path for stored versions 1 to 4. It rebuilds mst_item and adds the pulsa_sent log
	 * with its view, indexes and triggers. It also creates number_history, rebuilds trn_sell and
	 * trn_buy, and loads the prefixes.
	 */
	private void createPulsaSentSchema(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE mst_item_temp ( _id INTEGER PRIMARY KEY AUTOINCREMENT, item_code TEXT, item_name TEXT, item_buy_price REAL, item_sell_price REAL, item_stock REAL,  stock_enable INTEGER,  product_type INTEGER DEFAULT 1, status INTEGER DEFAULT 1, unit TEXT, UNIQUE (item_code, product_type));");
		// The literal 1, 1 gives every existing item product_type 1 and status 1, because the old
		// table has neither column. unit starts NULL.
		db.execSQL("insert into mst_item_temp (_id, item_code, item_name, item_buy_price, item_sell_price, item_stock, stock_enable, product_type, status) select _id, item_code, item_name, item_buy_price, item_sell_price, item_stock, stock_enable, 1, 1 from mst_item;");
		db.execSQL("drop table mst_item");
		db.execSQL("alter table mst_item_temp RENAME to mst_item");

		// id_recv here, and sell_id and product_type just below, have to exist before
		// rebuildTrnSell and rebuildTrnBuy, whose copy lists read them by name.
		db.execSQL("alter table trn_sell add id_recv integer");
		// Created with buy_price and product_type, the columns its triggers read, so no later
		// ALTER is needed on this path.
		db.execSQL("CREATE TABLE pulsa_sent ( _id INTEGER PRIMARY KEY, date_insert TEXT, id_recv INTEGER, email TEXT, message TEXT, reply TEXT, additional TEXT, buy_price INTEGER, product_type INTEGER);");
		db.execSQL("drop view if exists v_trn_sell;");
		db.execSQL("CREATE VIEW v_trn_sell AS SELECT a.*, b.additional as remark, b.message FROM trn_sell a left outer join pulsa_sent b on a.id_recv=b.id_recv");
		db.execSQL("alter table trn_buy add sell_id integer");
		db.execSQL("alter table trn_sell add product_type integer");
		db.execSQL("CREATE INDEX ix_trn_sell_pulsa ON trn_sell (id_recv);");
		db.execSQL("CREATE INDEX ix_pulsa_sent ON pulsa_sent (id_recv);");
		db.execSQL("CREATE TABLE number_history ( _id INTEGER PRIMARY KEY AUTOINCREMENT, provider TEXT, number_history TEXT, UNIQUE (provider, number_history));");

		db.execSQL("CREATE TRIGGER " + "tgr_insert_pulsa_sent AFTER INSERT ON pulsa_sent" + " BEGIN " + "update trn_buy set buy_price=new.buy_price, total_price=quantity*new.buy_price where _id in  (select b._id from trn_sell a inner join trn_buy b on a._id=b.sell_id where id_recv=new.id_recv); END");
		db.execSQL("CREATE TRIGGER " + "tgr_update_pulsa_sent AFTER UPDATE ON pulsa_sent" + " BEGIN " + "update trn_buy set buy_price=new.buy_price, total_price=quantity*new.buy_price where _id in  (select b._id from trn_sell a inner join trn_buy b on a._id=b.sell_id where id_recv=new.id_recv); END");
		db.execSQL("CREATE INDEX ix_trn_buy ON trn_buy (sell_id);");
		db.execSQL("CREATE TRIGGER tgr_update_trn_buy AFTER UPDATE ON trn_buy BEGIN update trn_buy_pay set total_price=(select sum(total_price) from trn_buy where pay_id=new.pay_id) where _id=new.pay_id; END");
		// The rebuilds run last so they copy the columns added above. They recreate
		// ix_trn_sell_pulsa, ix_trn_buy and tgr_update_trn_buy on the new tables.
		rebuildTrnSell(db);
		rebuildTrnBuy(db);

		// now insert prefixes
		insertPrefixes(db);
	}

	/**
	 * Runs only when no database file exists and builds the version-22 schema directly, so none of
	 * the onUpgrade steps run on a new install. The framework wraps this in a transaction, so a
	 * failing statement leaves no partial schema.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// item_code has NOCASE collation and no declared type, and the UNIQUE constraint uses that
		// collation. So 'ab1' and 'AB1' clash within one product_type but may coexist under
		// different product_type values.
		db.execSQL("CREATE TABLE mst_item ( _id INTEGER PRIMARY KEY AUTOINCREMENT, item_code COLLATE NOCASE, item_name TEXT, item_buy_price REAL, item_sell_price REAL, item_stock REAL,  stock_enable INTEGER,  product_type INTEGER DEFAULT 1, status INTEGER DEFAULT 1, unit TEXT, discount REAL, discount_type INTEGER, UNIQUE (item_code, product_type));");
		// item_id holds a mst_item _id by value; there is no foreign key, so deleting an item does
		// not remove its rows here.
		db.execSQL("CREATE TABLE mst_item_multi_price ( _id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER , item_sell_price REAL, price_description TEXT);");
		// Sale lines store item_code, item_name, prices and stock before and after as values, not
		// as references, so later mst_item edits do not change recorded sales.
		db.execSQL("CREATE TABLE trn_sell ( _id INTEGER PRIMARY KEY AUTOINCREMENT, pay_id INTEGER, item_code TEXT, item_name TEXT, sell_price REAL, quantity REAL, unit TEXT, total_price REAL, start_stock REAL, end_stock REAL, product_type INTEGER, id_recv INTEGER, buy_price_mst REAL, discount REAL, discount_type INTEGER);");
		db.execSQL("CREATE TABLE trn_buy ( _id INTEGER PRIMARY KEY AUTOINCREMENT, pay_id INTEGER, item_code TEXT, item_name TEXT, buy_price REAL, quantity REAL, unit TEXT, total_price REAL, start_stock REAL, end_stock REAL, sell_id INTEGER);");
		db.execSQL("CREATE TABLE trn_pay ( _id INTEGER PRIMARY KEY AUTOINCREMENT, date_insert TEXT, total_price REAL, pay REAL, change REAL, customer_name TEXT, customer_email TEXT, customer_phone TEXT);");
		db.execSQL("CREATE TABLE trn_buy_pay ( _id INTEGER PRIMARY KEY AUTOINCREMENT, date_insert TEXT, total_price REAL);");
		// Lists one row per payment that has at least one trn_sell line, because the inner join
		// drops payments with none. total_item counts the joined rows, so pay 5 with three sell
		// rows gives 3.
		db.execSQL("CREATE VIEW v_history_selling AS SELECT a._id, a.date_insert AS date_insert, a.total_price, a.customer_name, a.customer_email, a.customer_phone, a.change, count(a._id) as total_item FROM trn_pay a inner join trn_sell b on a._id=b.pay_id group by a._id, a.date_insert, a.total_price, a.customer_name, a.customer_email, a.customer_phone, a.change");
		// Same shape for purchases: one row per trn_buy_pay with at least one trn_buy line, and
		// total_item counts those lines.
		db.execSQL("CREATE VIEW v_history_buying AS SELECT a._id, a.date_insert AS date_insert, a.total_price, count(a._id) as total_item FROM trn_buy_pay a inner join trn_buy b on a._id=b.pay_id group by a._id, a.date_insert, a.total_price");
		db.execSQL("CREATE TABLE mst_customer ( _id INTEGER PRIMARY KEY AUTOINCREMENT, customer_email TEXT, customer_phone TEXT, customer_name TEXT, date_insert TEXT);");
		db.execSQL("CREATE TABLE mst_wholesale_price ( _id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER, minimum_quantity REAL, item_sell_price REAL);");

		// _id is an INTEGER PRIMARY KEY without AUTOINCREMENT, so it aliases the rowid and an
		// insert may supply its own value.
		db.execSQL("CREATE TABLE pulsa_sent ( _id INTEGER PRIMARY KEY, date_insert TEXT, id_recv INTEGER, email TEXT, message TEXT, reply TEXT, additional TEXT, buy_price INTEGER, product_type INTEGER);");
		db.execSQL("CREATE VIEW v_trn_sell AS SELECT a.*, b.additional as remark, b.message FROM trn_sell a left outer join pulsa_sent b on a.id_recv=b.id_recv");
		db.execSQL("CREATE INDEX ix_trn_sell_pulsa ON trn_sell (id_recv);");
		db.execSQL("CREATE INDEX ix_pulsa_sent ON pulsa_sent (id_recv);");
		// customer_name is part of the create statement here, while the upgrade cases add it by
		// ALTER.
		db.execSQL("CREATE TABLE number_history ( _id INTEGER PRIMARY KEY AUTOINCREMENT, provider TEXT, number_history TEXT, customer_name TEXT, UNIQUE (provider, number_history));");
		
		// Same price propagation as the upgrade paths: a new pulsa_sent row copies its buy_price
		// into the linked trn_buy rows and recomputes their total_price.
		db.execSQL("CREATE TRIGGER tgr_insert_pulsa_sent AFTER INSERT ON pulsa_sent BEGIN update trn_buy set buy_price=new.buy_price, total_price=quantity*new.buy_price where _id in  (select b._id from trn_sell a inner join trn_buy b on a._id=b.sell_id where id_recv=new.id_recv); END");
		db.execSQL("CREATE TRIGGER tgr_update_pulsa_sent AFTER UPDATE ON pulsa_sent BEGIN update trn_buy set buy_price=new.buy_price, total_price=quantity*new.buy_price where _id in  (select b._id from trn_sell a inner join trn_buy b on a._id=b.sell_id where id_recv=new.id_recv); END");
		db.execSQL("CREATE INDEX ix_trn_buy ON trn_buy (sell_id);");
		// Fires for the trn_buy updates made by the pulsa_sent triggers too, so a new pulsa_sent
		// price reaches trn_buy_pay.total_price in the same statement.
		db.execSQL("CREATE TRIGGER tgr_update_trn_buy AFTER UPDATE ON trn_buy BEGIN update trn_buy_pay set total_price=(select sum(total_price) from trn_buy where pay_id=new.pay_id) where _id=new.pay_id; END");

		// insertPrefixes has to run first because it creates the table that insertBuyPrefixes
		// fills and trims.
		insertPrefixes(db);
		insertBuyPrefixes(db);
		// The delete triggers come last, after trn_sell, trn_buy and trn_buy_pay all exist.
		createDeleteTriggers(db);
	}

	/**
	 * The framework calls this inside a transaction. A statement that throws rolls back the whole
	 * case and leaves the stored version unchanged, so the same case runs again on the next open.
	 * Each case ends in break, so exactly one case runs, and an oldVersi outside 1 to 21 matches
	 * none.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersi, int newVersi) 
	{

		// each case applies every migration from that old version up to the current one
		switch (oldVersi)
		{
		// These CREATE VIEW statements have no prior DROP and fail if the views already exist, so
		// this case expects a database without v_history_selling and v_history_buying.
		case 1: 
			db.execSQL("CREATE TABLE mst_customer ( _id INTEGER PRIMARY KEY AUTOINCREMENT, customer_email TEXT, customer_phone TEXT, customer_name TEXT, date_insert TEXT);");
			// customer_name, customer_email and customer_phone go onto trn_pay before
			// v_history_selling is created, because the view selects them.
			db.execSQL("alter table trn_pay add column customer_name text");
			db.execSQL("alter table trn_pay add column customer_email text");
			db.execSQL("alter table trn_pay add column customer_phone text");
			db.execSQL("CREATE VIEW v_history_selling AS SELECT a._id, a.date_insert AS date_insert, a.total_price, a.customer_name, a.customer_email, a.customer_phone, a.change, count(a._id) as total_item FROM trn_pay a inner join trn_sell b on a._id=b.pay_id group by a._id, a.date_insert, a.total_price, a.customer_name, a.customer_email, a.customer_phone, a.change");
			db.execSQL("CREATE VIEW v_history_buying AS SELECT a._id, a.date_insert AS date_insert, a.total_price, count(a._id) as total_item FROM trn_buy_pay a inner join trn_buy b on a._id=b.pay_id group by a._id, a.date_insert, a.total_price");
			db.execSQL("CREATE TABLE mst_wholesale_price ( _id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER, minimum_quantity REAL, item_sell_price REAL);");
			// The steps from here down are the tail that the later cases repeat in shrinking form:
			// delete triggers, buy_price_mst, number_history.customer_name, the discount columns,
			// mst_item_multi_price and the longer prefixes.
			createPulsaSentSchema(db);
			createDeleteTriggers(db);
			addSellBuyPrice(db);
			db.execSQL("alter table number_history add column customer_name text");
			db.execSQL("alter table mst_item add column discount real");
			db.execSQL("alter table trn_sell add column discount real");
			db.execSQL("CREATE TABLE mst_item_multi_price ( _id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER , item_sell_price REAL, price_description TEXT);");
			db.execSQL("alter table mst_item add column discount_type INTEGER");
			db.execSQL("alter table trn_sell add column discount_type INTEGER");
			// Each case finishes with insertBuyPrefixes, so whichever way the prefix table was
			// built, it ends with the longer entries and without the four-character '0851' row.
			insertBuyPrefixes(db);
			break;
		// Version 2 already has v_history_selling, so it is dropped before being redefined with
		// the customer columns. v_history_buying is left as it is.
		case 2: 
			db.execSQL("CREATE TABLE mst_customer ( _id INTEGER PRIMARY KEY AUTOINCREMENT, customer_email TEXT, customer_phone TEXT, customer_name TEXT, date_insert TEXT);");
			db.execSQL("alter table trn_pay add column customer_name text");
			db.execSQL("alter table trn_pay add column customer_email text");
			db.execSQL("alter table trn_pay add column customer_phone text");
			db.execSQL("drop view v_history_selling");
			db.execSQL("CREATE VIEW v_history_selling AS SELECT a._id, a.date_insert AS date_insert, a.total_price, a.customer_name, a.customer_email, a.customer_phone, a.change, count(a._id) as total_item FROM trn_pay a inner join trn_sell b on a._id=b.pay_id group by a._id, a.date_insert, a.total_price, a.customer_name, a.customer_email, a.customer_phone, a.change");
			db.execSQL("CREATE TABLE mst_wholesale_price ( _id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER, minimum_quantity REAL, item_sell_price REAL);");
			createPulsaSentSchema(db);
			createDeleteTriggers(db);
			addSellBuyPrice(db);
			db.execSQL("alter table number_history add column customer_name text");
			db.execSQL("alter table mst_item add column discount real");
			db.execSQL("alter table trn_sell add column discount real");
			db.execSQL("CREATE TABLE mst_item_multi_price ( _id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER , item_sell_price REAL, price_description TEXT);");
			db.execSQL("alter table mst_item add column discount_type INTEGER");
			db.execSQL("alter table trn_sell add column discount_type INTEGER");
			insertBuyPrefixes(db);
			break;
		// Version 3 already has mst_customer and the trn_pay name and email columns, so only
		// customer_phone is added to each table.
		case 3: 
			db.execSQL("CREATE TABLE mst_wholesale_price ( _id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER, minimum_quantity REAL, item_sell_price REAL);");
			createPulsaSentSchema(db);
			// Needs mst_customer to exist, unlike cases 1 and 2, which create it.
			db.execSQL("alter table mst_customer add column customer_phone text");
			db.execSQL("alter table trn_pay add column customer_phone text");
			db.execSQL("DROP VIEW v_history_selling");
			db.execSQL("CREATE VIEW v_history_selling AS SELECT a._id, a.date_insert AS date_insert, a.total_price, a.customer_name, a.customer_email, a.customer_phone, a.change, count(a._id) as total_item FROM trn_pay a inner join trn_sell b on a._id=b.pay_id group by a._id, a.date_insert, a.total_price, a.customer_name, a.customer_email, a.customer_phone, a.change");
			createDeleteTriggers(db);
			addSellBuyPrice(db);
			db.execSQL("alter table number_history add column customer_name text");
			db.execSQL("alter table mst_item add column discount real");
			db.execSQL("alter table trn_sell add column discount real");
			db.execSQL("CREATE TABLE mst_item_multi_price ( _id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER , item_sell_price REAL, price_description TEXT);");
			db.execSQL("alter table mst_item add column discount_type INTEGER");
			db.execSQL("alter table trn_sell add column discount_type INTEGER");
			insertBuyPrefixes(db);
			break;
		// Version 4 already has mst_wholesale_price; the rest matches case 3.
		case 4: 
			createPulsaSentSchema(db);
			db.execSQL("alter table mst_customer add column customer_phone text");
			db.execSQL("alter table trn_pay add column customer_phone text");
			db.execSQL("DROP VIEW v_history_selling");
			db.execSQL("CREATE VIEW v_history_selling AS SELECT a._id, a.date_insert AS date_insert, a.total_price, a.customer_name, a.customer_email, a.customer_phone, a.change, count(a._id) as total_item FROM trn_pay a inner join trn_sell b on a._id=b.pay_id group by a._id, a.date_insert, a.total_price, a.customer_name, a.customer_email, a.customer_phone, a.change");
			createDeleteTriggers(db);
			addSellBuyPrice(db);
			db.execSQL("alter table number_history add column customer_name text");
			db.execSQL("alter table mst_item add column discount real");
			db.execSQL("alter table trn_sell add column discount real");
			db.execSQL("CREATE TABLE mst_item_multi_price ( _id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER , item_sell_price REAL, price_description TEXT);");
			db.execSQL("alter table mst_item add column discount_type INTEGER");
			db.execSQL("alter table trn_sell add column discount_type INTEGER");
			insertBuyPrefixes(db);
			break;
		// Version 5 already has pulsa_sent, so buy_price is added to it and rebuildMstItemAndViews
		// replaces the version 1 to 4 path.
		case 5: 
			db.execSQL("alter table pulsa_sent add buy_price integer");
			db.execSQL("alter table mst_customer add column customer_phone text");
			db.execSQL("alter table trn_pay add column customer_phone text");
			db.execSQL("DROP VIEW v_history_selling");
			db.execSQL("CREATE VIEW v_history_selling AS SELECT a._id, a.date_insert AS date_insert, a.total_price, a.customer_name, a.customer_email, a.customer_phone, a.change, count(a._id) as total_item FROM trn_pay a inner join trn_sell b on a._id=b.pay_id group by a._id, a.date_insert, a.total_price, a.customer_name, a.customer_email, a.customer_phone, a.change");
			// This rebuild expects pulsa_sent to already have additional, message and id_recv,
			// which v_trn_sell and the indexes read.
			rebuildMstItemAndViews(db);
			db.execSQL("DROP VIEW v_history_selling");
			db.execSQL("CREATE VIEW v_history_selling AS SELECT a._id, a.date_insert AS date_insert, a.total_price, a.customer_name, a.customer_email, a.customer_phone, a.change, count(a._id) as total_item FROM trn_pay a inner join trn_sell b on a._id=b.pay_id group by a._id, a.date_insert, a.total_price, a.customer_name, a.customer_email, a.customer_phone, a.change");
			createDeleteTriggers(db);
			addSellBuyPrice(db);
			db.execSQL("alter table number_history add column customer_name text");
			db.execSQL("alter table mst_item add column discount real");
			db.execSQL("alter table trn_sell add column discount real");
			db.execSQL("CREATE TABLE mst_item_multi_price ( _id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER , item_sell_price REAL, price_description TEXT);");
			db.execSQL("alter table mst_item add column discount_type INTEGER");
			db.execSQL("alter table trn_sell add column discount_type INTEGER");
			insertBuyPrefixes(db);
			break;
		// Version 6 already has the customer phone columns and pulsa_sent.buy_price, so this case
		// starts with the mst_item rebuild.
		case 6:
			rebuildMstItemAndViews(db);
			db.execSQL("DROP VIEW v_history_selling");
			db.execSQL("CREATE VIEW v_history_selling AS SELECT a._id, a.date_insert AS date_insert, a.total_price, a.customer_name, a.customer_email, a.customer_phone, a.change, count(a._id) as total_item FROM trn_pay a inner join trn_sell b on a._id=b.pay_id group by a._id, a.date_insert, a.total_price, a.customer_name, a.customer_email, a.customer_phone, a.change");
			createDeleteTriggers(db);
			addSellBuyPrice(db);
			db.execSQL("alter table number_history add column customer_name text");
			db.execSQL("alter table mst_item add column discount real");
			db.execSQL("alter table trn_sell add column discount real");
			db.execSQL("CREATE TABLE mst_item_multi_price ( _id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER , item_sell_price REAL, price_description TEXT);");
			db.execSQL("alter table mst_item add column discount_type INTEGER");
			db.execSQL("alter table trn_sell add column discount_type INTEGER");
			insertBuyPrefixes(db);			
			break;
		// Versions 7 and 8 go through migrateMstItemAndTriggers, which assumes trn_sell already
		// has id_recv and product_type.
		case 7:
			migrateMstItemAndTriggers(db);
			db.execSQL("DROP VIEW v_history_selling");
			db.execSQL("CREATE VIEW v_history_selling AS SELECT a._id, a.date_insert AS date_insert, a.total_price, a.customer_name, a.customer_email, a.customer_phone, a.change, count(a._id) as total_item FROM trn_pay a inner join trn_sell b on a._id=b.pay_id group by a._id, a.date_insert, a.total_price, a.customer_name, a.customer_email, a.customer_phone, a.change");
			createDeleteTriggers(db);
			addSellBuyPrice(db);
			db.execSQL("alter table number_history add column customer_name text");
			db.execSQL("alter table mst_item add column discount real");
			db.execSQL("alter table trn_sell add column discount real");
			db.execSQL("CREATE TABLE mst_item_multi_price ( _id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER , item_sell_price REAL, price_description TEXT);");
			db.execSQL("alter table mst_item add column discount_type INTEGER");
			db.execSQL("alter table trn_sell add column discount_type INTEGER");
			insertBuyPrefixes(db);
			break;
		// Version 8 keeps its v_history_selling as it is; the other steps match case 7.
		case 8:
			migrateMstItemAndTriggers(db);
			createDeleteTriggers(db);
			addSellBuyPrice(db);
			db.execSQL("alter table number_history add column customer_name text");
			db.execSQL("alter table mst_item add column discount real");
			db.execSQL("alter table trn_sell add column discount real");
			db.execSQL("CREATE TABLE mst_item_multi_price ( _id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER , item_sell_price REAL, price_description TEXT);");
			db.execSQL("alter table mst_item add column discount_type INTEGER");
			db.execSQL("alter table trn_sell add column discount_type INTEGER");
			insertBuyPrefixes(db);
			break;
		// Version 9 already has the rebuilt mst_item and number_history. So this case creates the
		// pulsa_sent triggers, ix_trn_buy and the trn_buy update trigger directly before the two
		// table rebuilds.
		case 9:
			db.execSQL("CREATE TRIGGER tgr_insert_pulsa_sent AFTER INSERT  ON pulsa_sent"
					+ " BEGIN "
					+ "update trn_buy set buy_price=new.buy_price, total_price=quantity*new.buy_price where _id in  (select b._id from trn_sell a inner join trn_buy b on a._id=b.sell_id where id_recv=new.id_recv); END");
			db.execSQL("CREATE TRIGGER tgr_update_pulsa_sent AFTER UPDATE ON pulsa_sent"
					+ " BEGIN "
					+ "update trn_buy set buy_price=new.buy_price, total_price=quantity*new.buy_price where _id in  (select b._id from trn_sell a inner join trn_buy b on a._id=b.sell_id where id_recv=new.id_recv); END");
			db.execSQL("CREATE INDEX ix_trn_buy ON trn_buy (sell_id);");
			db.execSQL("CREATE TRIGGER tgr_update_trn_buy AFTER UPDATE ON trn_buy BEGIN update trn_buy_pay set total_price=(select sum(total_price) from trn_buy where pay_id=new.pay_id) where _id=new.pay_id; END");
			db.execSQL("alter table pulsa_sent add product_type integer");
			// v_trn_sell is dropped and recreated right after trn_sell is replaced so the view
			// reads the new table.
			rebuildTrnSell(db);
			db.execSQL("drop view if exists v_trn_sell;");
			db.execSQL("CREATE VIEW v_trn_sell AS SELECT a.*, b.additional as remark, b.message FROM trn_sell a left outer join pulsa_sent b on a.id_recv=b.id_recv");
			rebuildTrnBuy(db);
			insertPrefixes(db);
			createDeleteTriggers(db);
			// Needs number_history to exist; this adds the unique (provider, number_history) pair
			// to it.
			rebuildNumberHistory(db);
			// unit goes onto mst_item by ALTER because this path does not rebuild mst_item.
			addItemUnit(db);
			addSellBuyPrice(db);
			db.execSQL("alter table number_history add column customer_name text");
			db.execSQL("alter table mst_item add column discount real");
			db.execSQL("alter table trn_sell add column discount real");
			db.execSQL("CREATE TABLE mst_item_multi_price ( _id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER , item_sell_price REAL, price_description TEXT);");
			db.execSQL("alter table mst_item add column discount_type INTEGER");
			db.execSQL("alter table trn_sell add column discount_type INTEGER");
			insertBuyPrefixes(db);
			break;
		// Version 10 already has the pulsa_sent triggers and ix_trn_buy, so only
		// tgr_update_trn_buy is created before the rebuilds.
		case 10:
			db.execSQL("CREATE TRIGGER tgr_update_trn_buy AFTER UPDATE ON trn_buy BEGIN update trn_buy_pay set total_price=(select sum(total_price) from trn_buy where pay_id=new.pay_id) where _id=new.pay_id; END");
			db.execSQL("alter table pulsa_sent add product_type integer");
			rebuildTrnSell(db);
			db.execSQL("drop view if exists v_trn_sell;");
			db.execSQL("CREATE VIEW v_trn_sell AS SELECT a.*, b.additional as remark, b.message FROM trn_sell a left outer join pulsa_sent b on a.id_recv=b.id_recv");
			rebuildTrnBuy(db);
			insertPrefixes(db);
			createDeleteTriggers(db);
			rebuildNumberHistory(db);
			addItemUnit(db);
			addSellBuyPrice(db);
			db.execSQL("alter table number_history add column customer_name text");
			db.execSQL("alter table mst_item add column discount real");
			db.execSQL("alter table trn_sell add column discount real");
			db.execSQL("CREATE TABLE mst_item_multi_price ( _id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER , item_sell_price REAL, price_description TEXT);");
			db.execSQL("alter table mst_item add column discount_type INTEGER");
			db.execSQL("alter table trn_sell add column discount_type INTEGER");
			insertBuyPrefixes(db);
			break;
		// Version 11 also has tgr_update_trn_buy, so the case starts at the pulsa_sent column and
		// the trn_sell rebuild.
		case 11:
			db.execSQL("alter table pulsa_sent add product_type integer");
			rebuildTrnSell(db);
			db.execSQL("drop view if exists v_trn_sell;");
			db.execSQL("CREATE VIEW v_trn_sell AS SELECT a.*, b.additional as remark, b.message FROM trn_sell a left outer join pulsa_sent b on a.id_recv=b.id_recv");
			rebuildTrnBuy(db);
			insertPrefixes(db);
			createDeleteTriggers(db);
			rebuildNumberHistory(db);
			addItemUnit(db);
			addSellBuyPrice(db);
			db.execSQL("alter table number_history add column customer_name text");
			db.execSQL("alter table mst_item add column discount real");
			db.execSQL("alter table trn_sell add column discount real");
			db.execSQL("CREATE TABLE mst_item_multi_price ( _id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER , item_sell_price REAL, price_description TEXT);");
			db.execSQL("alter table mst_item add column discount_type INTEGER");
			db.execSQL("alter table trn_sell add column discount_type INTEGER");
			insertBuyPrefixes(db);
			break;
		// Version 12 already has trn_sell in its rebuilt form, so only trn_buy is rebuilt.
		// insertPrefixes still creates the prefix table here.
		case 12:
			rebuildTrnBuy(db);
			insertPrefixes(db);
			createDeleteTriggers(db);
			rebuildNumberHistory(db);
			addItemUnit(db);
			// trn_sell is not rebuilt on this path, so unit is appended by ALTER at the end of the
			// table instead of after quantity.
			addSellUnit(db);
			addSellBuyPrice(db);
			db.execSQL("alter table number_history add column customer_name text");
			db.execSQL("alter table mst_item add column discount real");
			db.execSQL("alter table trn_sell add column discount real");
			db.execSQL("CREATE TABLE mst_item_multi_price ( _id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER , item_sell_price REAL, price_description TEXT);");
			db.execSQL("alter table mst_item add column discount_type INTEGER");
			db.execSQL("alter table trn_sell add column discount_type INTEGER");
			insertBuyPrefixes(db);
			break;
		// Version 13 already has the rebuilt trn_buy and a prefix table, so unit is added to
		// trn_buy by ALTER and the prefixes are reloaded.
		case 13:
			createDeleteTriggers(db);
			rebuildNumberHistory(db);
			addItemUnit(db);
			addSellUnit(db);
			addBuyUnit(db);
			// dropAndReloadPrefixes is used instead of insertPrefixes because the prefix table
			// exists here and a second CREATE TABLE would fail.
			dropAndReloadPrefixes(db);
			addSellBuyPrice(db);
			db.execSQL("alter table number_history add column customer_name text");
			db.execSQL("alter table mst_item add column discount real");
			db.execSQL("alter table trn_sell add column discount real");
			db.execSQL("CREATE TABLE mst_item_multi_price ( _id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER , item_sell_price REAL, price_description TEXT);");
			db.execSQL("alter table mst_item add column discount_type INTEGER");
			db.execSQL("alter table trn_sell add column discount_type INTEGER");
			insertBuyPrefixes(db);
			break;
		// Version 14 already has the delete triggers and the unique number_history, so the case
		// begins with the unit columns.
		case 14:
			addItemUnit(db);
			addSellUnit(db);
			addBuyUnit(db);
			dropAndReloadPrefixes(db);
			addSellBuyPrice(db);
			db.execSQL("alter table number_history add column customer_name text");
			db.execSQL("alter table mst_item add column discount real");
			db.execSQL("alter table trn_sell add column discount real");
			db.execSQL("CREATE TABLE mst_item_multi_price ( _id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER , item_sell_price REAL, price_description TEXT);");
			db.execSQL("alter table mst_item add column discount_type INTEGER");
			db.execSQL("alter table trn_sell add column discount_type INTEGER");
			insertBuyPrefixes(db);
			break;
		// Version 15 already has every unit column; only the prefix reload and the later columns
		// remain.
		case 15:
			dropAndReloadPrefixes(db);
			addSellBuyPrice(db);
			db.execSQL("alter table number_history add column customer_name text");
			db.execSQL("alter table mst_item add column discount real");
			db.execSQL("alter table trn_sell add column discount real");
			db.execSQL("CREATE TABLE mst_item_multi_price ( _id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER , item_sell_price REAL, price_description TEXT);");
			db.execSQL("alter table mst_item add column discount_type INTEGER");
			db.execSQL("alter table trn_sell add column discount_type INTEGER");
			insertBuyPrefixes(db);
			break;
		// Version 16 runs the same steps as version 15.
		case 16:
			dropAndReloadPrefixes(db);
			addSellBuyPrice(db);
			db.execSQL("alter table number_history add column customer_name text");
			db.execSQL("alter table mst_item add column discount real");
			db.execSQL("alter table trn_sell add column discount real");
			db.execSQL("CREATE TABLE mst_item_multi_price ( _id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER , item_sell_price REAL, price_description TEXT);");
			db.execSQL("alter table mst_item add column discount_type INTEGER");
			db.execSQL("alter table trn_sell add column discount_type INTEGER");
			insertBuyPrefixes(db);
			break;
		// From version 17 the base prefix table is kept as it is; the case starts with
		// buy_price_mst.
		case 17:
			addSellBuyPrice(db);
			db.execSQL("alter table number_history add column customer_name text");
			db.execSQL("alter table mst_item add column discount real");
			db.execSQL("alter table trn_sell add column discount real");
			db.execSQL("CREATE TABLE mst_item_multi_price ( _id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER , item_sell_price REAL, price_description TEXT);");
			db.execSQL("alter table mst_item add column discount_type INTEGER");
			db.execSQL("alter table trn_sell add column discount_type INTEGER");
			insertBuyPrefixes(db);
			break;
		// Version 18 already has buy_price_mst, so the case starts with
		// number_history.customer_name.
		case 18:
			db.execSQL("alter table number_history add column customer_name text");
			db.execSQL("alter table mst_item add column discount real");
			db.execSQL("alter table trn_sell add column discount real");
			db.execSQL("CREATE TABLE mst_item_multi_price ( _id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER , item_sell_price REAL, price_description TEXT);");
			db.execSQL("alter table mst_item add column discount_type INTEGER");
			db.execSQL("alter table trn_sell add column discount_type INTEGER");
			insertBuyPrefixes(db);
			break;
		// Version 19 already has customer_name on number_history.
		case 19:
			db.execSQL("alter table mst_item add column discount real");
			db.execSQL("alter table trn_sell add column discount real");
			db.execSQL("CREATE TABLE mst_item_multi_price ( _id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER , item_sell_price REAL, price_description TEXT);");
			db.execSQL("alter table mst_item add column discount_type INTEGER");
			db.execSQL("alter table trn_sell add column discount_type INTEGER");
			insertBuyPrefixes(db);
			break;
		// Version 20 already has the discount columns; mst_item_multi_price and discount_type
		// remain.
		case 20:
			db.execSQL("CREATE TABLE mst_item_multi_price ( _id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER , item_sell_price REAL, price_description TEXT);");
			db.execSQL("alter table mst_item add column discount_type INTEGER");
			db.execSQL("alter table trn_sell add column discount_type INTEGER");
			insertBuyPrefixes(db);
			break;
		// Version 21 already has mst_item_multi_price, so only the discount_type columns and the
		// longer prefixes remain.
		case 21:
			db.execSQL("alter table mst_item add column discount_type INTEGER");
			db.execSQL("alter table trn_sell add column discount_type INTEGER");
			insertBuyPrefixes(db);
			break;
		}

	}
}
