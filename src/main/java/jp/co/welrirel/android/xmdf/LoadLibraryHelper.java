/*
 * Loads the native viewer library once per process and offers a warm-up routine that builds and
 * discards instances of many viewer classes. xmdfLoadLibrary guards System.loadLibrary with a
 * static flag and, after the load, has CacheBridge recover its database; the controller classes in
 * this package call it from their static initializers. preLoadClasses runs a fixed sequence: app
 * manager setup, a draw view, settings and font setup, and core initialization. It then tears down
 * the app manager, constructs view, menu, bookmark and database helpers with throwaway arguments,
 * releases settings and requests garbage collection.
 */
package jp.co.welrirel.android.xmdf;

import android.content.Context;

import jp.co.welrirel.android.xmdf.app.XmdfAppManager;
import jp.co.welrirel.android.xmdf.app.XmdfUIBase;
import jp.co.welrirel.android.xmdf.app.view.XmdfDrawView;
import jp.co.welrirel.android.xmdf.depend.BackLightListenerImpl;
import jp.co.welrirel.android.xmdf.depend.XmdfFontInfo;
import jp.co.welrirel.android.xmdf.depend.XmdfImageDecoder;
import jp.co.welrirel.android.xmdf.depend.XmdfLayout;
import jp.co.welrirel.android.xmdf.depend.XmdfTimer;
import jp.co.welrirel.bsfw.cmc.dbaccess.BookmarkDao;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.bsfw.cmc.manager.CacheBridge;
import jp.co.welrirel.xmdf.xmdfng.BaseWebView;
import jp.co.welrirel.xmdf.xmdfng.XmdfUIActivity;
import jp.co.welrirel.xmdf.xmdfng.DeviceDisplayUtil;
import jp.co.welrirel.xmdf.xmdfng.db.SettingsManager;
import jp.co.welrirel.xmdf.xmdfng.menu.MenuPresenter;
import jp.co.welrirel.xmdf.xmdfng.ui.palet.LoupeViewManager;
import jp.co.welrirel.xmdf.xmdfng.ui.view.DictSearchManager;
import jp.co.welrirel.xmdf.xmdfng.ui.view.XMDFView;
import jp.co.welrirel.xmdf.xmdfng.ui.view.XmdfCharSelectView;
import jp.co.welrirel.xmdf.xmdfng.ui.view.effect.PageZoomEffect;
import jp.co.welrirel.xmdf.xmdfng.util.BookmarkManager;
import jp.co.welrirel.xmdf.xmdfng.util.DebugLog;
import jp.co.welrirel.xmdf.xmdfng.util.TouchController;
import jp.co.welrirel.xmdf.xmdfng.util.MarkerColorManager;

public class LoadLibraryHelper {

    /********************************************************************************/
    /** Definition                                                                  */
    /********************************************************************************/

    private static final int    HEAP_SIZE      = 4096 * 1024;          // HEAPサイズ
    private static final String DEF_FONT_FILENAME = "/system/fonts/DNP12AJ-MP.TTF";            //ロードするフォント情報のファイル

    private static final String TAG            = "XmdfNg LoadLibraryHelper:";
    /**
     * Gates every DebugLog call in this class. The field is not final, so the checks run at
     * runtime, and nothing is logged while it stays false.
     */
    private static boolean      DEBUG          = false;

    /**
     * Set only after both loadLibrary and recoverDatabase return normally. If either throws, the
     * flag stays false and the next xmdfLoadLibrary call tries the whole load again.
     */
    private static boolean libxmdfLoaded = false;

    /********************************************************************************/
    /** Initialize                                                               */
    /********************************************************************************/
    
    public static void preLoadClasses(Context context) {
        //*****************************************************************
        // XmdfUIActivity
        //*****************************************************************
        if (DEBUG)
            DebugLog.trace(TAG + "new XmdfUIActivity");
        // The instance is discarded; constructing it makes the JVM load and initialize the class.
        new XmdfUIActivity();

        //*****************************************************************
        // XmdfApp
        //*****************************************************************
        if (DEBUG)
            DebugLog.trace(TAG + "XmdfApp.initializeAll");
        // Receives HEAP_SIZE, which is 4096 * 1024 = 4194304, and a model index derived from the
        // context. XmdfAppManager.destroyAll, called after the core is initialized, tears this
        // setup down again.
        XmdfAppManager.initializeAll(HEAP_SIZE, 
                DeviceDisplayUtil.getModelLimitIndex(context));

        //*****************************************************************
        // XmdfSurface
        //*****************************************************************
        if (DEBUG)
            DebugLog.trace(TAG + "new XmdfSurface");
        XmdfDrawView drawView = new XmdfDrawView(context.getApplicationContext());
        
        //*****************************************************************
        // XMDFランタイム非依存処理
        //*****************************************************************
        //------------TimerImpl-------------//
        new XmdfTimer(null, null);
        
        //------------ImageDecoder-------------//
        new XmdfImageDecoder(null, null);
        
        //------------BackLightListenerImpl-------------//
        new BackLightListenerImpl(null, null, null, null);
        
        //*****************************************************************
        // XmdfCore
        //*****************************************************************
        if (DEBUG)
            DebugLog.trace(TAG + "ViewerSetting.Initialize");

        // 本体設定値の初期化
        SettingsManager.initSettings(context.getApplicationContext());

        //フォント関連
        XmdfFontInfo.init(context.getApplicationContext());
        // Installs a fresh FontInfo in XMDFView through a static setter, after XmdfFontInfo.init
        // and before XmdfLayout.init.
        XMDFView.setFontInfoBase(new FontInfo());
        XmdfLayout.init();
        // loadFontData has an empty body, so this call has no effect.
        loadFontData(context, false);
        
        XmdfUIBase uiBase = new XmdfUIBase(drawView, null);
        // Runs only after the settings and font setup above, and uses the draw view built on the
        // application context.
        uiBase.initializeXmdfCore();

        // Surfaceの設定などを終了させる
        XmdfAppManager.destroyAll();

        //*****************************************************************
        // XmdfView
        //*****************************************************************
        //WebView
        new BaseWebView(context.getApplicationContext());
        
        //MenuPresenter
        new MenuPresenter(context.getApplicationContext(), null, true).destroy();
        
        //ブックマーク入れ替え処理
        new BookmarkManager(context.getApplicationContext());
        
        //画面をタッチした時の制御
        new TouchController(context.getApplicationContext(), null);
        
        //ブックマークの取得
        BookmarkDao.listByContentsId(null, null, 0);
        
        //ステータスコードを基にコンテンツを取得
        ContentQueries.getItemsByStatus(null, 0);
        
        //コンテンツをプライマリーキーで取得
        ContentQueries.getContent(context.getApplicationContext(), "OTAMESHI");
        
        //ルーペ
        new LoupeViewManager(context);
        
        //文字列選択
        new XmdfCharSelectView(context.getApplicationContext());
        
        //拡大縮小処理
        new PageZoomEffect(context.getApplicationContext());

        //BookMarkの文字列変換
        try{
            BookMark mark = new BookMark();
            mark.setFlowID(0L);
            // Converts a bookmark with flow ID 0 to a string and drops the result. If the
            // conversion throws IllegalArgumentException, the catch below lets the rest of the
            // sequence run.
            Convert.bookMarkToString(mark);
        }
        catch(IllegalArgumentException e) {
            if (DEBUG)
                DebugLog.debug(TAG + "BookMark did not create");
        }
        
        //辞書検索の下準備
        new DictSearchManager(context.getApplicationContext());

        //ライン、マーカー、ハイライトの個数
        new MarkerColorManager(context.getApplicationContext());
        
        //*****************************************************************
        // 終了処理
        //*****************************************************************
        SettingsManager.releaseSettings();
        
        // This is only a request to the collector, made once all the throwaway objects above are
        // unreachable.
        System.gc();
    }
    
    /**
     * xmdf関連ライブラリをロードします.<br>
     * 
     * @return 今回ロードした場合 true、ロード済みの場合 false
     */
    public static boolean xmdfLoadLibrary() {
        if (LoadLibraryHelper.libxmdfLoaded == false) {
            // read xmdf library
            if (DEBUG)
                DebugLog.trace(TAG + "Load xmdf library");
            // Android resolves this name to the shared library file libxmdf_k_gp.so.
            System.loadLibrary("xmdf_k_gp");
            // Runs once per successful load, right after the library is in place; its result is
            // not used.
            CacheBridge.recoverDatabase();

            LoadLibraryHelper.libxmdfLoaded = true;
            return true;
        }
        return false;
    }
    
    /**
     * フォント情報の読み込み（処理なし）<br>
     */
    public static void loadFontData(Context context, boolean isForce) {
    }
}
