/*
 * Draws one line of text. setText builds a TextTexture using a style shared by every label with
 * text size 18, and onDraw loads and draws it 3 pixels right and down from the widget's position.
 * The label registers only for drawing and consumes no key events; textTexture stays null until
 * setText is called.
 */
package jp.co.welrirel.lib.display.view;

import android.content.Context;
import android.view.KeyEvent;

import javax.microedition.khronos.opengles.GL11;

import jp.co.welrirel.lib.display.DisplayFrame;
import jp.co.welrirel.lib.display.RenderTarget;
import jp.co.welrirel.lib.display.texture.TextTexture;

public final class TextLabelView extends DisplayWidget {
	
	/**
	 * Static and shared, so changing this style affects every label's next setText.
	 */
	private static final TextTexture.TextStyle LABEL_STYLE = new TextTexture.TextStyle();
	
	private String text;
	private TextTexture textTexture;	
	
    static {
    	LABEL_STYLE.textSize = 18f;
    }	
	
	public TextLabelView(Context context, RenderTarget renderTarget, DisplayFrame parentFrame) {
		super(context, renderTarget, parentFrame);
	}

	@Override
    public void onDraw(RenderTarget renderTarget, GL11 gl) {
       // Text is drawn 3 pixels down and 3 pixels right of the widget's position.
       final float x = this.x + 3.0f;
       final float y = this.y + 3.0f;
	   
	   // The texture is loaded on every draw, just before drawing it.
	   renderTarget.loadTextTexture(textTexture);
       renderTarget.drawText(textTexture, x, y);
    }	

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }
	
    @Override    
    public void registerEvents(RenderTarget renderTarget, RenderTarget.DisplayEvent evt) {
        evt.drawList.add(this);
    }
    
	public String getText() {
		return text;
	}
	
	public void setText(String value) {
		text = value;
		// Each call builds a new texture; the label keeps no reference to the previous one.
		textTexture = new TextTexture(value, LABEL_STYLE);
	}
}
