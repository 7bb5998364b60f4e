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

    /** Hook; subclasses override it. */
    public void onSelected() { }
    /** Hook; subclasses override it. */
    public void onDeselected() { }
    /** Hook; subclasses override it. */
    public void clearSelection() { }
    /** Hook; subclasses override it. */
    public void selectPage(int index) { }
    /** Hook; subclasses override it. */
    public void setHighlighted(boolean highlighted) { }
    /** Hook; subclasses override it. */
    public void setHighlightIndex(int index) { }
    /** Hook; subclasses override it. */
    public void setPressState(int state) { }
    /** Visibility; the base draws nothing, so false. Subclasses override it. */
    public boolean isVisible() { return false; }
    /** The base runs no animation, so none is done. Subclasses override it. */
    public boolean isAnimationDone(float time) { return false; }
    /** The base runs no animation, so nothing moves. Subclasses override it. */
    public boolean animateRect(float time) { return false; }
    /** Draw hook; subclasses override it. */
    public void drawLayer(RenderTarget target, GL11 gl, float alpha, int pass, int slot, float x, float y, boolean flag) { }
}
