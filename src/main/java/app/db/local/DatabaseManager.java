/*
 * Holds one process-wide DbOpenHelper and hands out repositories, each wrapping its writable
 * database. getInstance builds the manager on the first call and ignores the context on later
 * calls. Each getter builds its repository on first use and returns that same object afterwards.
 * All callers therefore share one repository per type, backed by the one helper.
 */
package app.db.local;

import android.content.Context;

public class DatabaseManager {

    private static DatabaseManager instance = null;

    private DbOpenHelper dbHelper = null;
    private Context appContext = null;

    private ContentsRepo contentsRepo = null;
    private FontSettingsRepo fontSettingsRepo = null;
    private BookMarkRepo bookMarkRepo = null;
    private BookmarkRepository bookmarkRepository = null;
    private PlateRepo plateRepo = null;
    private BookPlateRepository bookPlateRepository = null;
    private BookItemRepo bookItemRepo = null;


    private DatabaseManager(Context context) {
        // The application context is kept rather than the caller's, so a short-lived Activity
        // passed in is not held by this long-lived singleton.
        appContext = context.getApplicationContext();

        dbHelper = new DbOpenHelper(appContext);
    }


    public static DatabaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseManager(context);
        }
        return instance;
    }


    public FontSettingsRepo getFontSettingsRepo() {
        if (fontSettingsRepo == null) {
            // getWritableDatabase may create or open the database file on this first call, so the
            // first use of each getter can do disk work.
            fontSettingsRepo = new FontSettingsRepo(dbHelper.getWritableDatabase());
        }
        return fontSettingsRepo;
    }

    public ContentsRepo getContentsRepo() {
        if (contentsRepo == null) {
            contentsRepo = new ContentsRepo(dbHelper.getWritableDatabase());
        }
        return contentsRepo;
    }

    public PlateRepo getPlateRepo() {
        if (plateRepo == null) {
            plateRepo = new PlateRepo(dbHelper.getWritableDatabase());
        }
        return plateRepo;
    }


    public BookItemRepo getBookItemRepo() {
        if (bookItemRepo == null) {
            bookItemRepo = new BookItemRepo(dbHelper.getWritableDatabase());
        }
        return bookItemRepo;
    }

    public BookMarkRepo getBookMarkRepo() {
        if (bookMarkRepo == null) {
            bookMarkRepo = new BookMarkRepo(dbHelper.getWritableDatabase());
        }
        return bookMarkRepo;
    }

    public BookmarkRepository getBookmarkRepository() {
        if (bookmarkRepository == null) {
            bookmarkRepository = new BookmarkRepository(dbHelper.getWritableDatabase());
        }
        return bookmarkRepository;
    }

    public BookPlateRepository getBookPlateRepository() {
        if (bookPlateRepository == null) {
            bookPlateRepository = new BookPlateRepository(dbHelper.getWritableDatabase());
        }
        return bookPlateRepository;
    }

}
