/*
 * Defines the names of five tables, their column names, and the SQLite CREATE TABLE statements
 * built from them. Interface fields are implicitly static final, so each SQL string is built once
 * when the interface initialises. ContentTable extends NodeTable, which lets the CONTENT statement
 * mix both sets of names. The SCREENS statement reuses the resourcesTable column names. The
 * interface is package-private, so only the db package can use it.
 */
package biz.mitetra.cartoon.db;

import biz.mitetra.cartoon.MyCoreApplication;

interface Tables {

	/**
	 * Evaluated at interface initialisation, so the app tag must already be available then; a tag
	 * "app" would give "app.db".
	 */
	public static final String databaseName = MyCoreApplication.getAppTag() + ".db";

	public interface TableNames {

		public final static String contentTable = "CONTENT";
		public final static String screensTable = "SCREENS";
		public final static String resourcesTable = "RESOURCES";
		public final static String smsTable = "SMS";
		public static final String adsAppsTable = "ADSAPPS";

	}

	/**
	 * Field names often differ from their column strings (type maps to "attr_type"), and only the
	 * strings reach the SQL; "_id" is the column name Android's CursorAdapter requires.
	 */
	public interface NodeTable {
		public static final String id = "_id";

		public static final String parent_id = "parent_id";

		public static final String type = "attr_type";
		public static final String title = "title";
		public static final String description = "description";
		public static final String description_lowcase = "description_lowcase";

		public static final String payment_free = "isfree";

		public static final String timeEndMc = "timeEndMc";

		public static final String attr_theme = "attr_theme";

		public static final String attr_new = "attr_isnew";

		public static final String attr_rating = "attr_rating";

		public static final String attr_sort = "attr_sort";

		public static final String purchase_name = "purchase_inappname";
		public static final String purchase_price_with_currency = "purchase_price";
		/**
		 * Paired with the text price above: that column holds a display string with currency, this
		 * one a plain number.
		 */
		public static final String purchase_price_raw = "purchase_price_raw";
		public static final String purchase_key = "purchase_key";
		public static final String purchase_status = "purchase_status";

		public static final String subscription_type = "subscription_type";

		public static final String node_type = "node_type";
	}

	/**
	 * Inheriting NodeTable lets ContentTable.id and other node columns resolve through this
	 * interface.
	 */
	public interface ContentTable extends NodeTable {
		public static final String contentVersion = "contentVersion";

		public static final String download_status = "download_status";

		public static final String movie_duration = "movie_duration";

		public static final String movie_version = "movie_version";

		public static final String movie_http_size = "movie_http_size";

		public static final String movie_hls = "movie_hls";

		public static final String trailer_version = "trailer_version";

	}

	/**
	 * An "integer primary key" _id aliases the SQLite rowid. description_lowcase uses collate
	 * nocase, so comparisons on it ignore case. contentVersion and trailer_version default to -1,
	 * while purchase_status, download_status and node_type default to 0. node_type is the last
	 * column and has no trailing comma, so appending a column means adding one.
	 */
	public String CREATE_TABLE_CONTENT = "create table " + TableNames.contentTable + " ("

	+ NodeTable.id + " integer primary key not null, " // cartoon item id

			+ NodeTable.parent_id + " integer not null, "

			+ NodeTable.type + " text, "

			+ NodeTable.title + " text not null, "

			+ NodeTable.description + " text not null, "

			+ NodeTable.description_lowcase + " text not null collate nocase, "

			+ NodeTable.payment_free + " boolean not null, "

			+ NodeTable.attr_theme + " text, "

			+ NodeTable.attr_new + " boolean not null, "

			+ NodeTable.attr_rating + " integer not null, "

			+ NodeTable.attr_sort + " integer not null, "

			+ ContentTable.contentVersion + " integer not null default -1, "

			+ ContentTable.movie_duration + " integer, "

			+ ContentTable.movie_version + " integer, "

			+ ContentTable.movie_http_size + " integer, "

			+ ContentTable.movie_hls + " boolean, "

		+ NodeTable.subscription_type + " text, "

		+ NodeTable.timeEndMc + " integer, "

		+ ContentTable.trailer_version + " integer default -1, "

				+ NodeTable.purchase_status
				+ " purchase_status not null default 0, "

				+ ContentTable.download_status
				+ " download_status not null default 0, "

				+ NodeTable.purchase_name + " text, "

				+ NodeTable.purchase_price_with_currency + " text, "
		
				+ NodeTable.purchase_price_raw + " real, "

				+ NodeTable.purchase_key + " text, "

				+ NodeTable.node_type + " integer not null default 0 "

				+ "" + ");";

	/**
	 * Shared column names for the RESOURCES and SCREENS tables; image_id is used only by SCREENS.
	 */
	public interface resourcesTable {
		public static final String id = "_id";
		public static final String name = "name";
		public static final String imageId = "image_id";
		public static final String version = "version";
		public static final String toUpdate = "to_update";
	}

	/**
	 * The composite key (_id, name) allows one row per pair, so one id may carry several names;
	 * version defaults to 0.
	 */
	public String CREATE_TABLE_RESOURCES = "create table "
			+ TableNames.resourcesTable + " ("

			+ resourcesTable.id + " integer not null, "

			+ resourcesTable.name + " text not null, "

			+ resourcesTable.version + " integer not null default 0, "

			+ resourcesTable.toUpdate + " boolean not null, "

			+ "primary key (" + resourcesTable.id + ", " + resourcesTable.name
			+ ")" + ");";

	/**
	 * image_id joins the key, so one id and name can have several images.
	 */
	public String CREATE_TABLE_SCREENS = "create table "
			+ TableNames.screensTable + " ("

			+ resourcesTable.id + " integer not null, "

			+ resourcesTable.name + " text not null, "

			+ resourcesTable.imageId + " integer not null, "

			+ resourcesTable.version + " integer not null default 0, "

			+ resourcesTable.toUpdate + " boolean not null, "

			+ "primary key (" + resourcesTable.id + ", " + resourcesTable.name
			+ ", " + resourcesTable.imageId + ")" + ");";

	public interface SmsTable {
		public static final String id = "_id";
		public static final String number = "number";
		public static final String content_id = "content_id";
		public static final String message = "message";
		public static final String birth_time = "birth_time";
	}

	/**
	 * With autoincrement, SQLite never reuses an id, even after the row is deleted.
	 */
	public String CREATE_TABLE_SMS = "create table " + TableNames.smsTable
			+ " (" + SmsTable.id + " integer primary key autoincrement, "

			+ SmsTable.number + " text not null, "

			+ SmsTable.message + " text not null, "

			+ SmsTable.content_id + " integer not null, "

			+ SmsTable.birth_time + " integer not null" + ");";

	public interface AdsAppsTrable {
		public static final String description = "description";
		public static final String url = "url";
		public static final String imageUrl = "imageUrl";
		public static final String title = "title";
	}

	/**
	 * No primary key is declared, so identical rows can be inserted more than once.
	 */
	public String CREATE_TABLE_ADSAPPS = "create table "
			+ TableNames.adsAppsTable + " ("

			+ AdsAppsTrable.url + " text not null, "

			+ AdsAppsTrable.imageUrl + " text not null, "

			+ AdsAppsTrable.title + " text not null, "

			+ AdsAppsTrable.description + " text not null" + ");";

}
