package jp.co.welrirel.exapps.deskapp.engine.sprite.table;

import jp.co.welrirel.exapps.deskapp.engine.common.ObjectStack;
import jp.co.welrirel.exapps.deskapp.engine.common.Pools;
import jp.co.welrirel.lib.animation.AnimationUtils2;
import jp.co.welrirel.lib.display.AnimatedCamera;
import jp.co.welrirel.lib.display.Vector3;
import jp.co.welrirel.lib.util.IndexRange;
import jp.co.welrirel.lib.util.MathUtil;

/**
 * Scrolls the table camera along the rows of a {@link GridLayout}.
 */
public class TableScroller {
	/** Log tag. */
	private static final String TAG = "TableEye" ;
	private static final int POOL_SIZE = 128 ;
	protected float position = 0 ;
	protected ObjectStack<Vector3> pool ;
	private float target = 0 ;
	protected boolean bouncing = false ;

	private final AnimatedCamera display ;
	private GridLayout layout ;
	protected SpriteList cursor ;
	/**
	 * Constructor.
	 * @param display The {@link AnimatedCamera} instance.
	 * @param layout The {@link GridLayout} instance.
	 * @param cursor The cursor list.
	 */
	public TableScroller( AnimatedCamera display , GridLayout layout , SpriteList cursor ) {
		this.display = display ;
		this.layout  = layout ;
		this.cursor  = cursor ;
		this.initPool();
	}
	/**
	 * @see {@link ObjectStack} 
	 */
	private void initPool( ) {
		pool = Pools.createPool( POOL_SIZE ) ;
	}
	
	public void onCursorChanged( SpriteList cursor ){
	}
	
	/**
	 * Snaps the target to a row and clamps it between the skew and spacing bounds. In portrait,
	 * going past spacing stops at the scale bound instead and marks the scroll as bouncing.
	 */
	public void scrollTo( float target , float zoom , float yaw , int duration ) {
		final AnimatedCamera camera = this.getDisplay( ) ;
		final ObjectStack<Vector3> c = this.pool ;
		// Locked on the camera so zoom and target Y change together for the render thread.
		synchronized ( camera ) {
			camera.zoom  = zoom ;
			final Vector3 p = c.pop( )  ;
			try {
				p.y = camera.pixelsToUnits( this.getModel( ).getSnappedY( display.unitsToPixels( target ) ) ) ;
				float skw = camera.pixelsToUnits( this.getModel( ).getSkew( ) ) ;
				float spc = camera.pixelsToUnits( this.getModel( ).getSpacing( ) ) ;
				float scl = camera.pixelsToUnits( this.getModel( ).getScale( ) ) ; 
				if ( p.y <= skw) {
					p.y = skw ;
					camera.setTargetYAnimated( p.y , duration, AnimationUtils2.EXPONENTIAL_INTERPOLATOR );
					bouncing = false ;
				} else if ( p.y >= spc ) {
					// Only a portrait camera (width < height) uses the scale bound and sets
					// bouncing.
					if ( camera.width < camera.height ) {
						p.y = scl ;
						bouncing = true ;
					} else {
						p.y = spc ;
						bouncing = false ;
					}
					camera.setTargetYAnimated( p.y , duration, AnimationUtils2.EXPONENTIAL_INTERPOLATOR );
				} else {
					camera.setTargetYAnimated( p.y , duration, AnimationUtils2.EXPONENTIAL_INTERPOLATOR );
					bouncing = false ;
				}
			} finally {
				// The pooled vector goes back in finally, so an exception cannot drain the pool.
				c.push( p ) ;
			}
		}
	}
	
	/**
	 * Scrolls just far enough that the page holding index is within the visible span of rows. A
	 * negative index is ignored.
	 */
	public void ensureVisible( int index , IndexRange focus ) {
		if ( index < 0 )
			return ;
		final AnimatedCamera camera = this.getDisplay( ) ;
		synchronized( camera ) {
			final GridLayout grid = this.getModel( ) ;
			final int min = grid.getMinScrollRow( ) ;
			final int max = grid.getMaxScrollRow( );
			//-------------------------------------------------------------------------------------
			final int lastRow = grid.getPageFor( index ) ;
			// First row of a span that ends at lastRow; for example lastRow = 7 with 3 rows in the
			// span gives firstRow = 5.
			final int firstRow = lastRow - grid.getSpanCount() + 1 ;
			//-------------------------------------------------------------------------------------
			final int currentRow = grid.getRowIndex( display.unitsToPixels( camera.targetY ) ) ;
			
			int fromRow = MathUtil.clampInt( firstRow , min , max ) ;
			int toRow = MathUtil.clampInt( lastRow , min , max ) ;
			// Nothing moves while the current row is already within the clamped span.
			if ( currentRow < fromRow || currentRow > toRow ) {
				// scroll to the nearer bound of the visible rows
				final float complete = grid.getRowY( currentRow < fromRow ? fromRow : toRow ) ;
				camera.setTargetYAnimated( camera.pixelsToUnits( complete ) , 500L, AnimationUtils2.EXPONENTIAL_INTERPOLATOR) ;
			}
		}
	}
	
	protected AnimatedCamera getDisplay( ) {
		return this.display ;
	}
	
	protected GridLayout getModel(){
		return this.layout ;
	}
	
	/**
	 * Sets the position to animate towards.
	 * @param target
	 */
	public void setTarget( float target ){
		this.target = target ;
	}
	
	/**
	 * Moves the position one frame towards the target.
	 * 
	 * @param diff @see {@link AnimationUtils2#interpolateFrame(float, float, float)}
	 * @return true if running
	 */
	public boolean animate( float diff ) {
		if (  this.position == this.target ){
			return false ;
		}
		this.position = AnimationUtils2.interpolateFrame( position , target , diff ) ;
		return true ;
	}
}
