/*
 * Static helpers that read and write the folder, label and file-mapping tables through one lazily
 * created DatabaseHelper. Saving labels or folders replaces the whole table inside a transaction.
 * File-mapping writes update the row for a file name and insert one when none matches. The load
 * methods turn each table, or a join of all three, into maps; folders use the keys _id and cKey
 * both when loaded and when saved, so the lists round-trip.
 */
package com.quadavex.notebook.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.quadavex.notebook.AnotherWriter;
import com.quadavex.notebook.adapter.NoteAdapter.NoteItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * the content is used to IO Data , File and Label of Note
 * 內容用对笔记标签分类，文件夹的读取和保存。
 */
public final class NotebookDao {

	private static DatabaseHelper helper;

	/**
	 * Built from the application context on first call and reused afterwards, so all methods share
	 * one helper.
	 */
	public static DatabaseHelper getHelper() {
		if (helper == null) {
			helper = new DatabaseHelper(AnotherWriter.appContext);
		}
		return helper;
	}


	/**
	 * If any insert returns -1 the loop stops and the transaction is left unmarked, so
	 * endTransaction also rolls back the delete and false is returned. An exception likewise rolls
	 * back and returns false. An empty map commits an empty table and returns true, since rowId
	 * stays 0.
	 */
	public static boolean saveLabels(ArrayMap<String, Pair<String, String>> labels) {
		SQLiteDatabase db = getHelper().getWritableDatabase();
		db.beginTransaction();

		long rowId = 0;

		try {
			// 清空label表
			db.delete("table_label", null, null);

			// 保存label
			ContentValues values;
			for (int i = 0, size = labels.size(); i < size; i++) {
				values = new ContentValues();
				values.put("_id", labels.keyAt(i));
				values.put("name", labels.valueAt(i).first);
				values.put("color", labels.valueAt(i).second);
				rowId = db.insert("table_label", null, values);
				if (rowId == -1) {
					break;
				}
			}

			if (rowId != -1) {
				db.setTransactionSuccessful();
			}
		} catch (Exception ignore) {
			return false;
		} finally {
			db.endTransaction();
		}

		return rowId != -1;
	}

	/**
	 * Sets one column for a file: rows whose file_name matches are updated, and only when none
	 * match is a row inserted with a random _id, that file_name and the column. rowId starts at 1,
	 * so a successful update returns true; for example ("a.txt", "label_id", "x") on an unknown
	 * file inserts one row.
	 */
	public static boolean updateFileMapper(String fileName, String columnName, String columnValue) {
		long rowId = 1;

		SQLiteDatabase db = getHelper().getReadableDatabase();

		// 尝试更新
		ContentValues values = new ContentValues();
		values.put(columnName, columnValue);
		int count = db.update("table_folder_file_mapper", values, " file_name = ? ",
				new String[] { fileName });

		if (count < 1) {
			// 更新失败，插入
			values.put("_id", UUID.randomUUID().toString());
			values.put("file_name", fileName);
			rowId = db.insert("table_folder_file_mapper", null, values);
		}

		return rowId != -1;
	}

	// 保存folder名称
	@SuppressWarnings("all")
	public static boolean saveFolders(List<Map<String, String>> folders) {
		// Uses the same replace-all transaction as saveLabels; each map supplies _id and cKey, and
		// cKey goes into the name column, matching what loadFolders builds.
		SQLiteDatabase db = getHelper().getWritableDatabase();
		db.beginTransaction();

		long rowId = 0;

		try {
			// 清空folder表
			db.delete("table_folder", null, null);

			// 保存folder
			ContentValues values;
			for (Map<String, String> folder : folders) {
				values = new ContentValues();
				values.put("_id", folder.get("_id"));
				values.put("name", folder.get("cKey"));
				rowId = db.insert("table_folder", null, values);
				if (rowId == -1) {
					break;
				}
			}

			if (rowId != -1) {
				db.setTransactionSuccessful();
			}
		} catch (Exception ignore) {
			return false;
		} finally {
			db.endTransaction();
		}

		return rowId != -1;
	}

	// 保存folder与file之间的映射
	public static boolean saveFilesToFolder(
			List<NoteItem> notes, String folderId) {
		// Sets folder_id for each note's title in one transaction and inserts a mapping row when
		// no row has that file name, leaving label_id untouched. A failed insert or an exception
		// rolls back every change made so far.
		SQLiteDatabase db = getHelper().getWritableDatabase();
		db.beginTransaction();

		long rowId = 0;

		try {

			// 保存映射
			ContentValues values;
			for (NoteItem note : notes) {
				values = new ContentValues();
				values.put("folder_id", folderId);
				int count = db.update("table_folder_file_mapper", values, " file_name = ? ",
						new String[] { note.title });
				if (count <= 0) {
					values.put("_id", UUID.randomUUID().toString());
					values.put("file_name", note.title);
					rowId = db.insert("table_folder_file_mapper", null, values);
				} else {
					// An update counts as success, so resetting to 0 keeps the -1 check from
					// failing.
					rowId = 0;
				}

				if (rowId == -1) {
					break;
				}
			}

			if (rowId != -1) {
				db.setTransactionSuccessful();
			}
		} catch (Exception ignore) {
			return false;
		} finally {
			db.endTransaction();
		}

		return rowId != -1;
	}

	/**
	 * 读取标签
	 */
	public static ArrayMap<String, Pair<String, String>> loadLabels() {
		ArrayMap<String, Pair<String, String>> labels = new ArrayMap<String, Pair<String, String>>();

		SQLiteDatabase db = getHelper().getReadableDatabase();
		String sql = "select * from table_label";
		Cursor cursor = db.rawQuery(sql, null);
		if (null == cursor) {
			return labels;
		}

		try {
			// An exception ends the scan early, and the labels collected so far are still
			// returned.
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				do {
					String _id = cursor.getString(cursor.getColumnIndex("_id"));
					String name = cursor.getString(cursor.getColumnIndex("name"));
					String color = cursor.getString(cursor.getColumnIndex("color"));

					// A color is kept only if it starts with # and has 7 or 9 characters, such as
					// #ff8800 or #ffff8800; rows with an empty name are dropped too.
					boolean isValid = !TextUtils.isEmpty(name) &&
							!TextUtils.isEmpty(color) && color.charAt(0) == '#' &&
							(color.length() == 7 || color.length() == 9);

					if (isValid) {
						labels.put(_id, Pair.create(name, color));
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception ignore) {
		} finally {
			cursor.close();
		}

		return labels;
	}

	// 读取(file,label)映射表
	public static Map<String, String> loadFileLabels() {
		Map<String, String> fileLabels = new HashMap<String, String>();

		SQLiteDatabase db = getHelper().getReadableDatabase();
		String sql = "select _id, file_name, folder_id, label_id from table_folder_file_mapper";
		Cursor cursor = db.rawQuery(sql, null);
		if (null == cursor) {
			return fileLabels;
		}

		try {
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				do {
					String _id = cursor.getString(cursor.getColumnIndex("_id"));
					String fileName = cursor.getString(cursor.getColumnIndex("file_name"));
					String labelId = cursor.getString(cursor.getColumnIndex("label_id"));

					// label_id is null for rows created only to hold a folder, and a repeated file
					// name keeps the last row read.
					fileLabels.put(fileName, labelId);
				} while (cursor.moveToNext());
			}
		} catch (Exception ignore) {
		} finally {
			cursor.close();
		}

		return fileLabels;
	}

	public static List<Map<String, String>> loadFolders() {
		List<Map<String, String>> folders = new ArrayList<Map<String, String>>();

		SQLiteDatabase db = getHelper().getReadableDatabase();
		String sql = "select * from table_folder";
		Cursor cursor = db.rawQuery(sql, null);
		if (null == cursor) {
			return folders;
		}

		try {
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				do {
					final String _id = cursor.getString(cursor.getColumnIndex("_id"));
					final String name = cursor.getString(cursor.getColumnIndex("name"));

					// The anonymous subclass fills the map in its initializer, which is why _id
					// and name are final.
					folders.add(new HashMap<String, String>() {
						{
							put("_id", _id);
							put("cKey", name);
						}
					});
				} while (cursor.moveToNext());
			}
		} catch (Exception ignore) {
		} finally {
			cursor.close();
		}

		return folders;
	}

	/**
	 * key:file_name
	 * value: map key { _id, file_name, folder_id, label_id, uuid_1 ~ uuid_5,
	 * label_name, label_color, folder_name}
	 */
	public static Map<String, Map<String, String>> loadFileDetails() {
		Map<String, Map<String, String>> files = new HashMap<String, Map<String, String>>();

		SQLiteDatabase db = getHelper().getReadableDatabase();
		// The left joins keep files that have no label or folder; their label_name, label_color
		// and folder_name are then null.
		String sql = "select a.*, b.name as label_name, b.color as label_color, "
				+ "c.name as folder_name from table_folder_file_mapper a left join table_label b "
				+ "on a.label_id = b._id left join table_folder c on a.folder_id = c._id";

		Cursor cursor = db.rawQuery(sql, null);
		if (null == cursor) {
			return files;
		}

		try {
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				Map<String, String> fileDetails;
				do {
					fileDetails = new HashMap<String, String>();
					for (String key : cursor.getColumnNames()) {
						fileDetails.put(key, cursor.getString(cursor.getColumnIndex(key)));
					}
					// Every column name of the row becomes a key, and rows are indexed by
					// file_name, so a repeated file name keeps only the last row.
					files.put(fileDetails.get("file_name"), fileDetails);
				} while (cursor.moveToNext());
			}
		} catch (Exception ignore) {
		} finally {
			cursor.close();
		}

		return files;
	}

}
