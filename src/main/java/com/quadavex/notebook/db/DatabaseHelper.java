/*
 * Opens the notebook's SQLite database, aw.db in the app directory. On first creation it builds
 * the folder, label and file-mapping tables and fills them. Creation collects SQL strings in a
 * list and runs them in order. When label_mapper.txt exists, labels come from label.txt and
 * file-to-label rows come from the mapper file; otherwise labels come from a string array paired
 * with fixed colors. Folders come from a string array in both cases.
 */
package com.quadavex.notebook.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.Pair;

import com.quadavex.noqrqebook.R;
import com.quadavex.notebook.StorageDirs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

public final class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Must be static because the constructor passes its path to super, where instance fields
	 * cannot yet be used.
	 */
	private static File databaseFile = new File(StorageDirs.getAppDir(), "aw.db");

	private final Context	context;

	public DatabaseHelper(Context context) {
		super(context, databaseFile.getPath(), null, 1);
		this.context = context;
	}

	/**
	 * SQLiteOpenHelper calls this only when the database file is first created, so the seeding
	 * below runs once per file.
	 */
	@Override
	public final void onCreate(SQLiteDatabase db) {
		AppDB.createDatabase(context, db);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private static final class AppDB {
		// 转义单引号，用于拼接到sql字符串常量中
		private static String escape(Object value) {
			// String.valueOf turns null into the text null, and a value like Bob's becomes Bob''s
			// inside the quoted literal.
			return String.valueOf(value).replace("'", "''");
		}

		private static void createDatabase(Context context, SQLiteDatabase db) {
			List<String> sqlList = new ArrayList<String>();

			// 文件夹表
			sqlList.add("CREATE TABLE [table_folder] (" +
					"[_id] CHAR(36), " +
					"[name] VARCHAR" +
					");");

			// 标签表
			sqlList.add("CREATE TABLE [table_label] (" +
					"[_id] CHAR(36), " +
					"[name] VARCHAR, " +
					"[color] VARCHAR" +
					");");

			// 文件与文件夹和标签之间的映射
			sqlList.add("CREATE TABLE [table_folder_file_mapper] (" +
					"[_id] CHAR(36), " +
					"[file_name] VARCHAR, " +
					"[folder_id] CHAR(36), " +
					"[label_id] CHAR(36), " +
					"[uuid_1] CHAR(36), " +
					"[uuid_2] CHAR(36), " +
					"[uuid_3] CHAR(36), " +
					"[uuid_4] CHAR(36), " +
					"[uuid_5] CHAR(36)" +
					");");

			// 初始化label table
			if (LabelMapperReader.hasMapperFile()) {
				// Label ids from label.txt are inserted unchanged, so the label ids in the mapper
				// file can point at them.
				ArrayMap<String, Pair<String, String>> labels =
						LabelFileReader.readLabels();
				ArrayMap<String, String> labelMapper = LabelMapperReader
						.readMapper();

				for (int i = 0, size = labels.size(); i < size; i++) {
					sqlList.add(
							String.format("insert into table_label(_id, name, color)" +
									" values('%s', '%s', '%s');",
									escape(labels.keyAt(i)),
									escape(labels.valueAt(i).first),
									escape(labels.valueAt(i).second)));
				}

				for (int i = 0, size = labelMapper.size(); i < size; i++) {
					// Each mapped file gets a fresh random _id and a NULL folder; label_id takes
					// the mapper file's value.
					sqlList.add(String.format("insert into " +
							"table_folder_file_mapper(_id, file_name, folder_id, label_id)" +
							" values('%s', '%s', NULL, '%s');",
							UUID.randomUUID(), escape(labelMapper.keyAt(i)), escape(labelMapper.valueAt(i))));
				}
			} else {
				// Each color is nine characters, #AARRGGBB, which passes the length check
				// loadLabels applies when reading.
				final String[] LABEL_COLORS = new String[] { "#ffff8800", "#ff99cc00",
						"#ff00ddff", "#ffcc0000" };

				String[] labelNames = context.getResources().getStringArray(R.array.lables);

				// Only as many labels as there are colors are created, so five names still give
				// four rows.
				for (int i = 0, size = Math.min(labelNames.length, LABEL_COLORS.length); i < size; i++) {
					sqlList.add(
							String.format("insert into table_label(_id, name, color)" +
									" values('%s', '%s', '%s');",
									UUID.randomUUID(), escape(labelNames[i]), LABEL_COLORS[i]));
				}
			}

			// 初始化folder table
			String[] folders = context.getResources().getStringArray(R.array.floders);
			for (String folder : folders) {
				sqlList.add(String.format("insert into table_folder(_id, name)" +
						" values('%s', '%s');",
						UUID.randomUUID(), escape(folder)));
			}

			// 执行sql
			for (String sql : sqlList) {
				// The CREATE statements were added to the list first, so every insert finds its
				// table.
				db.execSQL(sql);
			}
		}
	}

	private static final class LabelFileReader {
		private static final File labelFile = new File(StorageDirs.getAppDir(), "label.txt");

		/**
		 * Reads label.txt as UTF-8, one id,name,color per line; splitting into at most three
		 * pieces keeps extra commas in the color. Lines with fewer fields throw and are skipped.
		 * Walking from last to first makes the earliest line win for a repeated id. A read failure
		 * gives an empty map.
		 */
		public static ArrayMap<String, Pair<String, String>> readLabels() {
			ArrayMap<String, Pair<String, String>> labels = new ArrayMap<String, Pair<String, String>>();

			List<String> lines = null;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(labelFile);
				lines = IOUtils.readLines(fis, "UTF-8");
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				IOUtils.closeQuietly(fis);
			}

			if (lines != null && lines.size() > 0) {
				String[] content;
				for (int i = lines.size() - 1; i >= 0; i--) {
					try {
						content = lines.get(i).split(",", 3);
						labels.put(content[0].trim(), Pair.create(
								content[1].trim(), content[2].trim()));
					} catch (Exception ignore) {
					}
				}
			}

			return labels;
		}
	}

	private static class LabelMapperReader {
		private static final File mapperFile =
				new File(StorageDirs.getAppDir(), "label_mapper.txt");

		private static final String tag = LabelMapperReader.class.getSimpleName();

		public static boolean hasMapperFile() {
			return mapperFile.isFile() && mapperFile.exists();
		}

		/**
		 * Each line is a file name and a label id split at the first comma; walking backwards lets
		 * the first line for a file name win, and a read error gives an empty map.
		 */
		public static ArrayMap<String, String> readMapper() {
			ArrayMap<String, String> labelMapper = new ArrayMap<String, String>();

			List<String> lines = null;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(mapperFile);
				lines = IOUtils.readLines(fis, "UTF-8");
			} catch (IOException ignore) {
			} finally {
				IOUtils.closeQuietly(fis);
			}

			if (lines != null && lines.size() > 0) {
				String[] content;
				for (int i = lines.size() - 1; i >= 0; i--) {
					try {
						content = lines.get(i).split(",", 2);
						labelMapper.put(content[0].trim(), content[1].trim());
					} catch (Exception ignore) {
					}
				}
			}

			return labelMapper;
		}
	}
}
