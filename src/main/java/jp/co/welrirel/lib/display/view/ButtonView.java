/*
 * Draws a textured OpenGL button and tracks two separate flags: `pressed`, the result of the
 * latest in-bounds test during a touch, and `selected`, the button's toggle state, which only
 * setPressed/updateState change. Touch handling swaps the shown texture at once among four texture
 * IDs chosen by those two flags. requestRedraw instead starts a CosineTween cross-fade and raises
 * `dirty`, so onUpdate reports work each frame. onDraw samples the tween to blend the previous and
 * current textures, and once the tween nearly reaches 1 it clears `dirty` and snaps back to the
 * resting texture for the current selection.
 */
package jp.co.welrirel.lib.display.view;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import jp.co.welrirel.exapps.deskapp.engine.common.LayoutScale;
import jp.co.welrirel.lib.animation.CosineTween;
import jp.co.welrirel.lib.display.DisplayFrame;
import jp.co.welrirel.lib.display.FloatRect;
import jp.co.welrirel.lib.display.RenderTarget;
import jp.co.welrirel.lib.display.texture.Texture;

// 表示オブジェクト
public final class ButtonView extends DisplayWidget {

	// 大きめの領域のサイズ(押下判定でのみ使用)
	private static final float HIT_MARGIN = 3.0f;
	
	// Normal状態のテクスチャID
	private int idleTexture = 0;

	// Press状態のテクスチャID
	private int pressedTexture = 0;

	// Selected状態時Normal状態のテクスチャID
	private int selectedIdleTexture = 0;

	// Selected状態時Press状態のテクスチャID
	private int selectedPressedTexture = 0;

	// リスナ
	private Runnable pressListener = null;
	/**
	 * Either listener may be null; updateState runs them only when triggerEvent is set and
	 * isActive() is true.
	 */
	private Runnable releaseListener = null;
	
	// テクスチャを切り替えるアニメーター
	private final CosineTween animator = new CosineTween(1.0f);

	// 表示中のテクスチャID
	private int currentTexture = 0;

	// 非表示中のテクスチャID
	private int previousTexture = 0;

	// 押下状態のフラグ
	private boolean pressed = false;

	// 選択状態のフラグ
	private boolean selected = false;

	// 再描画要求
	private boolean dirty = false;
	
    public ButtonView(Context context, RenderTarget renderTarget, DisplayFrame frame) {
        super(context, renderTarget, frame);        
    }
    
    // リージョン範囲内かどうか
    private boolean hitTest(float x, float y, boolean buffered) {
    	
    	// Lower edges are inclusive and upper edges exclusive.
    	boolean isHit = false;
        
    	// A zero idleTexture means no textures were assigned, so every point misses and the button
    	// cannot be touched.
    	if(idleTexture != 0) { 
	        float minX = this.x;
	        float minY = this.y;
	        float maxX = width + minX;
	        float maxY = height + minY;
	        
	        // Every touch handler in this class passes true, so touches up to HIT_MARGIN outside
	        // count; with this.x=10 and width=50 the accepted x range grows from [10,60) to
	        // [7,63).
	        if(buffered) {
	            minX -= HIT_MARGIN;
	            minY -= HIT_MARGIN;
	            maxX += HIT_MARGIN;
	            maxY += HIT_MARGIN;        	
	        }
	        
	        isHit = ((x >= minX) && 
	                (y >= minY) && 
	                (x < maxX) && 
	                (y < maxY));
    	}
        
    	return isHit;
    }
    
    // テクスチャの切り替え指示
    private void switchTexture(int destTexture, boolean fade) {
    	// Asking for the texture already shown does nothing, so a running fade is not restarted
    	// and previousTexture keeps its value.
    	if(currentTexture != destTexture) {
        
    		if(fade) {
        		// 新規にフェーダを開始
        		animator.jumpTo(0.0f);
        		// The tween is reset to 0 and started toward 1 at the engine clock; onDraw
        		// cross-fades while its value is below 0.99.
        		animator.start(1.0f, 0.5f, this.engine.getCurrentTime());
        		
        		// Only the fading branch records the outgoing texture as the fade source; in the
        		// other branch the tween is jumped to 1, so onDraw draws currentTexture alone.
        		previousTexture = currentTexture;
        	} else {
        		// 表示を即更新
        		animator.jumpTo(1.0f);
        	}
        
        	currentTexture = destTexture;
    	}
    }

    // 各テクスチャの設定(レイアウト時等に使用)
    public void setTextures(int normal, int pressed, int hover, int disabled) {
    	
    	// The third argument becomes the texture for an in-bounds touch while unselected, and the
    	// fourth the one for an in-bounds touch while selected and the target of requestRedraw's
    	// fade; the first two are the resting textures.
    	idleTexture = normal;
    	pressedTexture = pressed;
    	selectedIdleTexture = hover;
    	selectedPressedTexture = disabled;
    	
    	// 選択済みなら即座にpressedテクスチャで表示
    	if(selected) {
    		switchTexture(pressed, false);
    	} else {
    		switchTexture(normal, false);
    	}
    }

    // 有効・無効の設定
    public void setEnabledState(boolean enabled) {
    	if(this.active != enabled) {
    		this.active = enabled;
    	}
    }
    
    // 押下状態の設定 
    public void setPressed(boolean pressed, boolean triggerEvent) {
    	
    	// Always switches the texture (without fade); listeners run only if triggerEvent is true.
    	updateState(pressed, triggerEvent, true);
    }
    
    /**
     * The argument is stored in `selected`, not in the touch flag `pressed`; with animate the
     * resting texture changes at once, and triggerEvent runs pressListener for true or
     * releaseListener for false, after the state change, so a listener calling isSelected sees the
     * new value.
     */
    protected void updateState(boolean pressed, boolean triggerEvent, boolean animate) {
    	// 状態を保存
    	selected = pressed;

    	// 状態変更と同時に設定を行う
    	if(animate) {
    		if(pressed) {
    			switchTexture(pressedTexture, false);
    		} else {
    			switchTexture(idleTexture, false);
    		}
    	}

    	// 選択イベント発生
    	if(triggerEvent) {
    		if(pressed) {
    			if(pressListener != null && isActive()) {
    				pressListener.run();
    			}
    		} else {
    			if(releaseListener != null && isActive()) {
    				releaseListener.run();
    			}
    		}
    	}
    }
    
    /**
     * Colour is set before drawing and reset to colorWhite afterwards, so later draws into the
     * same target are not tinted by this button.
     */
    @Override
    public void onDraw(RenderTarget renderTarget, GL11 gl) {
    	// 矩形領域を取得し、サイズ0でないことを確認する
    	float w = getWidth();
    	float h = getHeight();
    	
    	// A zero width or height skips all GL state changes and draws nothing.
    	if(w != 0 && h != 0) {
    		// ブレンドを有効化
	    	gl.glEnable(GL10.GL_BLEND);

	    	// フェード率を取得
	    	float rate = animator.valueAt(renderTarget.getCurrentTime());

	    	// テクスチャ参照を取得
    	    Texture currentTex = renderTarget.getTexture(currentTexture);
    	    Texture previousTex = renderTarget.getTexture(previousTexture);
    	    
            // 2Dテクスチャ有効化
    	    renderTarget.prepareTextureDraw();
            gl.glEnable(GL10.GL_TEXTURE_2D);
            
            // 透明度を設定
            FloatRect color;
            
            // With no redraw pending, RGB comes from renderMode and alpha from colorWhite; during
            // a requested redraw all four components come from colorWhite.
            if(dirty == false) {
            	color = this.renderMode;
            	renderTarget.setColor(color.left, color.top, color.right, LayoutScale.colorWhite.bottom);            	
            } else {
            	color = LayoutScale.colorWhite;
            	renderTarget.setColor(color.left, color.top, color.right, color.bottom);            	
            }
            
	    	// Treating 0.99 as finished lets the last frames draw a single texture instead of a
	    	// near-complete blend.
	    	if(rate >= 0.99f) {
	            	renderTarget.drawTexture(currentTex, this.x, 
	    					this.y, getWidth(), getHeight());
	    		
	        	// 更新完了時にテクスチャの更新でキャンセル
	            if(dirty == true) {
	            	// Clearing dirty stops onUpdate from asking for frames, and the unfaded switch
	            	// replaces the requestRedraw highlight with the resting texture.
	            	dirty = false;
		            
	            	if(selected) {
		            	switchTexture(pressedTexture, false);            		
	            	} else {
		            	switchTexture(idleTexture, false);   
	            	}
	            }
	    	} else {
	            // クロスフェード描画
	    		renderTarget.drawCrossFade(previousTex, currentTex, rate, this.x, 
	    				this.y, 0f, getWidth(), getHeight());
	    	}
	    	
	    	// ブレンドを無効化
	        gl.glDisable(GL10.GL_BLEND);
	        
	    	// 透明度をもとに戻す
	        color = LayoutScale.colorWhite;
    	    renderTarget.setColor(color.left, color.top, color.right, color.bottom);
    	}
    }
    
    public void setOnPressListener(Runnable p_listener) {
        pressListener = p_listener;
    }
    
    public void setOnReleaseListener(Runnable p_listener) {
        releaseListener = p_listener;
    }
    
    /**
     * Re-syncs the texture with `selected` without fading and leaves `dirty` untouched.
     */
    public void refreshTexture() {
    	if (selected) {
       		switchTexture(pressedTexture, false);
       	} else {
      	    switchTexture(idleTexture, false);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
          // Key events are never consumed.
          return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
          return false;
    }	
    
    @Override
    public boolean onMotionEvent(MotionEvent event) {

        // 非表示なら無視
        if(isActive() == false) {
            // An inactive button returns false so the touch can reach other widgets.
            return false;
        }
        
        // Actions not listed, such as ACTION_CANCEL, change nothing but still report the event as
        // handled.
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 押下(範囲内ならProcessに変更)
                pressed = hitTest(event.getX(), event.getY(), true);
            
                // A down outside the bounds leaves pressed false, so the matching ACTION_UP fires
                // no listener.
                if(pressed) {
                	// プレス状態に更新
                	if(selected) {
                		switchTexture(selectedPressedTexture, false);                		
                	} else {
                		switchTexture(selectedIdleTexture, false); 
                	}
                }
                
                break;
                
            case MotionEvent.ACTION_MOVE:
                // 移動(範囲内OK,範囲外NG)
                pressed = hitTest(event.getX(), event.getY(), true);
                
                // 非押下ならNormalに変更
                if(!pressed) {
                	// Dragging out restores the resting texture (pressedTexture while selected,
                	// idleTexture otherwise); dragging back in restores the touch texture.
                	if(selected) {
                		switchTexture(pressedTexture, false);                		
                	} else {
                		switchTexture(idleTexture, false); 
                	}
                } else {
                	if(selected) {
                		switchTexture(selectedPressedTexture, false);                		
                	} else {
                		switchTexture(selectedIdleTexture, false); 
                	}
                }
                
                break;
                
            // `pressed` is not cleared on release; the next ACTION_DOWN overwrites it.
            case MotionEvent.ACTION_UP:            	
                // 押下(範囲内ならRelease,範囲外ならNormal)
                boolean occurTrigger = hitTest(event.getX(), event.getY(), true);
                
                // 選択状態 かつ 処理範囲内にある時 動作させる
                if(pressed) {
                	// 押下イベント発生
                	updateState(selected, occurTrigger, true);
                }
                
                // updateState receives the current `selected`, so a tap never toggles selection;
                // it restores the resting texture and, when released inside the margin, runs
                // pressListener if selected or releaseListener if not.
                break;
        }
        
        // 処理した事を通知
        return true;
    }

    @Override
    public boolean onUpdate(RenderTarget renderTarget, float p_msec) {
    	    	
    	// Stays true from requestRedraw until onDraw finishes the fade.
    	return dirty;
    }

    @Override
    public void registerEvents(RenderTarget renderTarget, RenderTarget.DisplayEvent evt) {
        // eventリストに自身を追加する
        evt.updateList.add(this);
        evt.drawList.add(this);
        evt.touchList.add(this);
    }
    
    public boolean isSelected() {
    	return selected;
    }
    
    public void requestRedraw() {
    	dirty = true;
    	// Fades toward selectedPressedTexture; if that texture is already shown, no new fade
    	// starts.
    	switchTexture(selectedPressedTexture, true);
    }
    
}
