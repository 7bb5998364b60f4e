/*
 * Declares the hooks a table renderer must supply: drawing one item into a render target with
 * colour, focus, scale and alpha settings, reacting to a table move over a sprite list, and a
 * per-frame update returning a flag.
 */
package jp.co.welrirel.exapps.deskapp.engine.sprite.table;

import javax.microedition.khronos.opengles.GL11;

import jp.co.welrirel.exapps.deskapp.app.sprite.table.BookTableSprite;
import jp.co.welrirel.exapps.deskapp.engine.basic.BasicItem;
import jp.co.welrirel.lib.animation.ArgbColor;
import jp.co.welrirel.lib.display.RenderTarget;

public abstract class TableRenderer {
	
	public abstract void draw( RenderTarget dest, GL11 gl, float aspect, float factor, int focus, BasicItem item, ArgbColor col, float minScale, float selectedAlpha, BookTableSprite p ); 
	
	public abstract void onMove( TableSprite t, SpriteList list , int trans , int target , boolean isShown , int focus ) ;
	
	public abstract boolean update( float factor ) ;
}
