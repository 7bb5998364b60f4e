package jp.co.welrirel.exapps.deskapp.engine.sprite.magazine.listview;
import javax.microedition.khronos.opengles.GL11;
import jp.co.welrirel.lib.display.RenderTarget;

import android.content.Context;

import jp.co.welrirel.exapps.deskapp.app.sprite.magazine.MagazineSprite;
import jp.co.welrirel.exapps.deskapp.engine.common.DeskDrawResources;
import jp.co.welrirel.lib.display.AnimatedCamera;

/**
 * The constructor takes all its arguments and does nothing with any of them.
 */
public class MagazineListViewHost {

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param camera カメラ
	 * @param res 描画リソース
	 * @param magazineSprite 管理雑誌スプライト
	 * @param magazineListSprite 管理雑誌リストスプライト
	 * @param model モデル
	 * @param renderer レンダラ
	 */
	public MagazineListViewHost(Context context, AnimatedCamera camera,
			DeskDrawResources res, MagazineSprite magazineSprite,
			MagazineListSprite magazineListSprite, MagazineListModel model,
			MagazineListRenderer renderer) {

	}

    private boolean highlighted;
    private int highlightIndex;
    private int pressState;
    private boolean visible;
    // Members the desk code calls under these names.
    public void onSelected() { }
    public void clearSelection() { }
    public void selectPage(int a0) { }
    public void setHighlighted(boolean a0) { this.highlighted = a0; }
    public void setHighlightIndex(int a0) { this.highlightIndex = a0; }
    public void setPressState(int a0) { this.pressState = a0; }
    public boolean isVisible() { return visible; }
    public boolean isAnimationDone(float a0) { return false; }
    public boolean animateRect(float a0) { return false; }
    public void drawLayer(RenderTarget a0, GL11 a1, float a2, int a3, int a4, float a5, float a6, boolean a7) { }
    public void onDeselected() { }
}
