/*
 * Factory that builds an effectable surface view for an effect and a context, and links an effect,
 * a plain view and such a surface view.
 */
package app.viewer.callback;

import android.content.Context;
import android.view.View;

import jp.co.welrirel.xmdf.xmdfng.ui.view.PagingEffect;

public interface EffectableViewFactory {

    public PagingEffect.EffectableSurfaceView createEffectableSurfaceView(EffectView effect, Context context);
    public void setINonExtendSurfaceView(EffectView effect, View view, PagingEffect.EffectableSurfaceView effectView);
}
