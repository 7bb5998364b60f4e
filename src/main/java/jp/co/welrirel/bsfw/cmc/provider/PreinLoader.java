/*
 * Installs preinstalled content bundled in the APK assets for two areas, external and inner, once
 * for each asset version. load compares the Version in the area's asset file.properties with the
 * version recorded in files/prein/prein.properties. When they differ, applyPrein rebuilds the
 * split files that file.properties lists, runs the area's SQL scripts against the caller's
 * database and then records the new version. The version is recorded only when extraction and the
 * SQL step both report success, so a failed run is repeated on the next load. prein.properties is
 * read only through loadPreinProperties and written only through savePreinProperties.
 */
package jp.co.welrirel.bsfw.cmc.provider;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import jp.co.welrirel.util.ResourceIds;

public class PreinLoader {
    private static final String PREIN_DIR = "prein";
    private static final String PREIN_PROPERTIES_SUFFIX = "/prein.properties";
    private static final String PREIN_PROPERTIES_PATH = PREIN_DIR + PREIN_PROPERTIES_SUFFIX;
    private static final String EXTERNAL_DIR = PREIN_DIR + "/external";
    private static final String INNER_DIR = PREIN_DIR + "/inner";
    private static final String FILE_PROPERTIES_SUFFIX = "/file.properties"; // 分割ファイルの情報を保持するファイル
    private static final String BOOKINFO_SQL = "/bookinfo.sql"; // 書籍DBのアップデート用SQL
    private static final String DICTIONARY_SQL = "/dictionary.sql"; // 辞書DBのアップデート用SQL
    private static final String PREIN_DICTIONARY_PLACEHOLDER = "REPLACE_PREIN_DICTIONARY_PATH"; // 辞書のパスの置換
    private static final String APPLICATION_FILES_PLACEHOLDER = "REPLACE_APPLICATION_FILES_DIR"; // アプリ領域パスの置換

    private static final String VERSION_KEY = "Version"; // バージョンキー
    private static final String INNER_KEY = "Inner"; // 内部領域のバージョンキー
    private static final String EXTERNAL_KEY = "External"; // 外部領域のバージョンキー
    private static final String FILES_KEY = "Files"; // 分割ファイルのキー

    /**
     * Area selectors: external files go under ContentManagerConnectorProviderImpl.CONTENTS_PATH
     * and inner files under the app's files directory; any other value makes load and applyPrein
     * do nothing.
     */
    public static final int TYPE_EXTERNAL = 1;
    public static final int TYPE_INNER = 2;

    /**
     * Prefixed to the first half of a two-part SQL line, so that half must be a table name,
     * optionally followed by a WHERE clause.
     */
    private static final String COUNT_QUERY_PREFIX = "SELECT count(*) FROM ";

    /**
     * Columns of mst_contents in which replaceInContents substitutes the placeholders.
     */
    private static final String[] REPLACE_COLUMNS = {
        ContentsColumns.FILE_PATH, ContentsColumns.EXTRA_FILE_PATH
    };

    /**
     * Rebuilds one split asset: for fileInfo "a.dic:3" it appends assets <preinPath>/a.dic.part1
     * to part3 in order into <area>/prein/a.dic, overwriting any earlier file, and returns that
     * path. Any IOException returns null and can leave a partly written file. An entry without ':'
     * or with a non-numeric count throws instead. A count of 0 leaves an empty file.
     */
    private static String extractPart(Context context, int type, String fileInfo, String preinPath) {
        AssetManager assets = context.getResources().getAssets();
        String[] splits = fileInfo.split(":");
        int parts = Integer.parseInt(splits[1]);
        String fileName = splits[0];
        String path;
        switch(type) {
        case TYPE_INNER:
            path = context.getFilesDir().getAbsolutePath();
            break;
        default:
            path = ContentManagerConnectorProviderImpl.CONTENTS_PATH;
            break;
        }
        // The mkdirs result is not checked; if the directory can't be made, the FileOutputStream
        // open fails and null is returned.
        File preinDir = new File(path + File.separator + PREIN_DIR);
        if (!preinDir.exists()) {
            preinDir.mkdirs();
        }
        final String destinationPath = preinDir.getAbsolutePath() + File.separator + fileName;
        byte[] buffer = new byte[10240];
        InputStream in = null;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(destinationPath);
            for (int i = 1; i <= parts; i++) {
                in = assets.open(preinPath + File.separator + fileName + ".part" + i);
                int size;
                while ((size = in.read(buffer)) > 0) {
                    out.write(buffer, 0, size);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return destinationPath;
    }

    /**
     * The version argument is the asset version read by load, and it is what gets recorded on
     * success. An unknown type, a missing or unreadable file.properties, or an empty Files value
     * returns without touching the database or the recorded version.
     */
    private static void applyPrein(Context context, int type, Properties preinProperties, int version,
            SQLiteDatabase db) {
        String preinPath = null;
        String versionKey = null;
        switch (type) {
        case TYPE_EXTERNAL:
            preinPath = EXTERNAL_DIR;
            versionKey = EXTERNAL_KEY;
            break;
        case TYPE_INNER:
            preinPath = INNER_DIR;
            versionKey = INNER_KEY;
        }
        if (preinPath == null || versionKey == null) {
            return;
        }
        Properties fileProperties = new Properties();
        InputStream in = null;
        try {
            in = context.getResources().getAssets()
                    .open(preinPath + PreinLoader.FILE_PROPERTIES_SUFFIX);
            fileProperties.load(in);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        String files = fileProperties.getProperty(FILES_KEY, "");
        if (files.length() == 0) {
            return;
        }
        // Files is a comma-separated list of name:parts entries, e.g. "a.dic:3,b.dat:1".
        String[] splits = files.split(",");
        if (splits == null) {
            return;
        }
        boolean extractSucceed = true;
        // Every entry is attempted even after one fails, and the SQL scripts still run afterwards;
        // a failure only keeps the version from being recorded.
        for (int i = 0; i < splits.length; i++) {
            String fileName = extractPart(context, type, splits[i], preinPath);
            if (fileName == null) {
                extractSucceed = false;
            }
        }
        boolean updateSucceed = runSqlScripts(context, type, preinPath, db);
        // If either flag is false, the stored version stays old and the whole area reruns on the
        // next load, re-executing its SQL lines; only two-part lines guard themselves with the
        // count check.
        if (extractSucceed && updateSucceed) {
            // prein完了
            preinProperties.setProperty(versionKey, new Integer(version).toString());
            savePreinProperties(context, preinProperties);
        }
    }

    /**
     * The regex matches a literal backslash followed by n, so an SQL line holding those two
     * characters gets a real line break there, letting one file line carry a multi-line statement.
     */
    private static String unescapeNewlines(String str) {
        return str.replaceAll("\\\\n", "\n");
    }

    /**
     * Returns silently on a null context or database. Any difference in version starts the update,
     * including an asset version lower than the stored one. With no prein.properties the stored
     * version is 0, while readVersion defaults to 1, so a first run always calls applyPrein. A
     * non-numeric stored value throws NumberFormatException.
     */
    public synchronized static void load(Context context, int type, SQLiteDatabase db) {
        if (context == null || db == null) {
            return;
        }
        Properties preinProperties = loadPreinProperties(context);
        int currentVersion = 0, storedVersion = 0;
        if (type == TYPE_EXTERNAL) {
            storedVersion = Integer.parseInt(preinProperties.getProperty(EXTERNAL_KEY, "0"));
            currentVersion = readVersion(context, EXTERNAL_DIR);
        } else if (type == TYPE_INNER) {
            storedVersion = Integer.parseInt(preinProperties.getProperty(INNER_KEY, "0"));
            currentVersion = readVersion(context, INNER_DIR);
        }
        if (currentVersion != storedVersion) {
            applyPrein(context, type, preinProperties, currentVersion, db);
        }
    }

    /**
     * Gives the asset version that load compares for an area, or 0 for an unknown type.
     */
    static int readVersionFor(Context context, int type) {
        if (type == TYPE_EXTERNAL) {
            return readVersion(context, EXTERNAL_DIR);
        } else if (type == TYPE_INNER) {
            return readVersion(context, INNER_DIR);
        } else {
            return 0;
        }
    }

    /**
     * If file.properties can't be opened, the error is printed and the default Version of 1 is
     * returned; a non-numeric Version throws NumberFormatException.
     */
    static int readVersion(Context context, String preinDir) {
        String dict = preinDir + FILE_PROPERTIES_SUFFIX;
        Properties properties = new Properties();
        InputStream in = null;
        AssetManager am = context.getResources().getAssets();
        try {
            in = am.open(dict);
            properties.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return Integer.parseInt(properties.getProperty(VERSION_KEY, "1"));
    }

    /**
     * Returns empty Properties when files/prein/prein.properties is missing or unreadable, so
     * every stored version then reads as 0.
     */
    private static Properties loadPreinProperties(Context context) {
        String path = context.getFilesDir().getAbsolutePath();
        File property = new File(path + File.separator + PREIN_PROPERTIES_PATH);
        Properties properties = new Properties();
        if (property.exists()) {
            InputStream in = null;
            try {
                in = new FileInputStream(property);
                properties.load(in);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return properties;
    }

    /**
     * Gives the recorded version for an area, 0 when none is recorded or the type is unknown.
     */
    static int getStoredVersion(Context context, int type) {
        Properties properties = loadPreinProperties(context);
        if (type == TYPE_EXTERNAL) {
            return Integer.parseInt(properties.getProperty(EXTERNAL_KEY, "0"));
        } else if (type == TYPE_INNER) {
            return Integer.parseInt(properties.getProperty(INNER_KEY, "0"));
        } else {
            return 0;
        }
    }

    /**
     * Results are OR-ed, so true means at least one step succeeded. For example, a missing
     * bookinfo.sql (false) followed by a successful files-directory replacement (true) gives true.
     */
    private static boolean runSqlScripts(Context context, int type, String preinPath, SQLiteDatabase db) {
        // bookinfo.sql 書籍を追加する
        boolean result = executeSqlFile(context, type, preinPath + BOOKINFO_SQL, db);
        // 辞書をインストール済みの場合は辞書を適用する
        // model_name : /system/xxx/xxx/dictionary.dic
        String model = Build.MODEL;
        String dicPath = null;
        // Each entry has the form "MODEL_A,MODEL_B:/path/dictionary.dic". The break leaves only
        // the inner loop, so when several entries list the same model the last one wins. The path
        // is the text after the first ':' up to any next ':'.
        String[] array = context.getResources().getStringArray(ResourceIds.ArrayIds.dictionary_paths);
        for (int i = 0; i < array.length; i++) {
            String[] pair = array[i].split(":");
            String[] models = pair[0].split(",");
            for (int j = 0; j < models.length; j++) {
                String formattedModel = models[j];
                if(formattedModel != null && formattedModel.equals(model)) {
                    dicPath = pair[1];
                    break;
                }
            }
        }
        // 辞書が存在する場合は辞書ファイルのパスを変更する
        if (dicPath != null) {
            result |= executeSqlFile(context, type, preinPath + DICTIONARY_SQL, db);
            result |= replaceInContents(PREIN_DICTIONARY_PLACEHOLDER, dicPath, db);
        }
        // アプリ領域のパスに置換する
        String filesDir = context.getFilesDir().getAbsolutePath();
        result |= replaceInContents(APPLICATION_FILES_PLACEHOLDER, filesDir, db);
        return result;
    }

    /**
     * Runs an asset SQL file one line per statement, in file order. It returns false only when the
     * asset can't be opened or read. A failing statement is printed and skipped, so true does not
     * mean every line ran.
     */
    private static boolean executeSqlFile(Context context, int type, String sqlFilePath, SQLiteDatabase db) {
        AssetManager assets = context.getResources().getAssets();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(assets.open(sqlFilePath)));
            String query = null;
            while ((query = br.readLine()) != null) {
                try {
                    if (query.length() == 0) { // 空行対策
                        continue;
                    }
                    if (query.startsWith("#")) { // コメントの場合
                        continue;
                    }
                    // The ';' split chooses the form. For "mst_contents WHERE id=5;INSERT INTO
                    // ...", SELECT count(*) FROM mst_contents WHERE id=5 runs and the insert
                    // follows only on a count of 0. A single statement ending in ';' still gives
                    // one piece, because split drops trailing empty strings. A ';' inside a string
                    // literal also splits, and lines that give three or more pieces are skipped.
                    String[] paramStrings = query.split(";");
                    if (paramStrings.length == 2) { // 存在チェックあり（書籍の対応）
                        final String countQuery = COUNT_QUERY_PREFIX + paramStrings[0];
                        Cursor cursor = db.rawQuery(countQuery, null);
                        if (cursor != null) {
                            int count = 0;
                            if (cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                count = cursor.getInt(0);
                            }
                            cursor.close();
                            if (count == 0) {
                                final String insertQuery = unescapeNewlines(paramStrings[1]);
                                db.execSQL(insertQuery);
                            }
                        }
                    } else if (paramStrings.length == 1) { // 単一のSQL文の場合
                        final String insertQuery = unescapeNewlines(query);
                        db.execSQL(insertQuery);
                    }
                } catch (SQLiteConstraintException e) {
                    e.printStackTrace();
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * For both path columns, runs UPDATE mst_contents SET col=REPLACE(col,'old','new') over every
     * row, so REPLACE_APPLICATION_FILES_DIR/book.epub becomes <filesDir>/book.epub. Any exception
     * returns false, possibly after the first column was already updated.
     */
    private static boolean replaceInContents(String oldValue, String newValue, SQLiteDatabase db) {
        try {
            for (int i = 0; i < REPLACE_COLUMNS.length; i++) {
                final String column = REPLACE_COLUMNS[i];
                StringBuffer sql = new StringBuffer();
                sql.append("UPDATE ").append("mst_contents");
                sql.append(" SET ").append(column).append("=REPLACE(");
                sql.append(column).append(",'");
                sql.append(oldValue).append("','");
                sql.append(newValue).append("')");
                db.execSQL(sql.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Writes files/prein/prein.properties, the file loadPreinProperties reads, creating the
     * directory first. A failed write is only printed, and the next load then sees an old or
     * missing version and reruns the area.
     */
    private static void savePreinProperties(Context context, Properties preinProperties) {
        String path = context.getFilesDir().getAbsolutePath();
        File preinDir = new File(path + File.separator + PREIN_DIR);
        if (!preinDir.exists()) {
            preinDir.mkdirs();
        }
        File property = new File(preinDir.getAbsolutePath() + PREIN_PROPERTIES_SUFFIX);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(property);
            preinProperties.store(out, "");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
