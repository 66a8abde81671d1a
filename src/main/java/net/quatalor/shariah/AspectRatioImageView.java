/*
 * Sizes an image view so its drawable keeps its intrinsic aspect ratio, after first shrinking the
 * room it may fill to a fraction of a chosen ancestor's size. The constructor reads the mode bits,
 * ancestor id and ratios from layout attributes once. onMeasure then works out the room left after
 * padding and applies the ancestor limit. Finally it passes ImageView's own measuring specs
 * derived from the drawable's intrinsic size.
 */
package net.quatalor.shariah;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	/**
	 * Set from bit 1 of aspectMode (value 1). With only this bit set, the available width is used
	 * and the height follows the drawable's ratio.
	 */
	private final boolean widthBased;
	private final boolean heightBased;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView( Context context, AttributeSet attrs ) {
		this( context, attrs, 0 );
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		final TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.AspectRatioImageView, defStyle, 0 );
		
		// bit 1: size from width, bit 2: size from height
		widthBased = ( a.getInt( R.styleable.AspectRatioImageView_aspectMode, 0 ) & 1 ) == 1;
		// Mode 3 sets both flags, which fits the drawable inside both limits. Mode 0 sets neither,
		// leaving measuring to ImageView.
		heightBased = ( a.getInt( R.styleable.AspectRatioImageView_aspectMode, 0 ) & 2 ) == 2;
		parentId = a.getResourceId( R.styleable.AspectRatioImageView_parentId, View.NO_ID );
		// Both ratios default to 1.0. If both stay at 1.0 the ancestor is never searched, even
		// when parentId is set.
		widthRatio = a.getFloat( R.styleable.AspectRatioImageView_widthRatio, 1.0f );
		heightRatio = a.getFloat( R.styleable.AspectRatioImageView_heightRatio, 1.0f );

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthMode = MeasureSpec.getMode( widthMeasureSpec );
		int heightMode = MeasureSpec.getMode( heightMeasureSpec );
		int widthSize = MeasureSpec.getSize( widthMeasureSpec );
		int heightSize = MeasureSpec.getSize( heightMeasureSpec );
		
		int pX = getPaddingLeft() + getPaddingRight();
		int pY = getPaddingTop() + getPaddingBottom();
		// Room left for the drawable itself; padding is added back when the final specs are built.
		double maxW = MeasureSpec.getSize( widthMeasureSpec ) - pX;
		double maxH = MeasureSpec.getSize( heightMeasureSpec ) - pY;
		
		// limit the size to a fraction of the given ancestor's size
		if ( parentId != View.NO_ID && ( widthRatio != 1.0 || heightRatio != 1.0 ) ) {
			
			// The search starts at the direct parent and climbs until it finds a view whose id
			// equals parentId. Only that first match is used.
			View parent = getParent() instanceof View ? (View)getParent() : null;
			while ( parent != null ) {
				if ( parent.getId() == parentId ) {
					ViewGroup.LayoutParams parentParams = parent.getLayoutParams();
					if ( parentParams != null ) {
						// A positive layout width wins; otherwise the ancestor's measured width is
						// used. For example, a 600 px ancestor with widthRatio 0.5 and 20 px of
						// horizontal padding gives 280.
						double parentWidth = parentParams.width > 0 ? parentParams.width : parent.getMeasuredWidth();
						double maxWMod = parentWidth * widthRatio - pX;
						double maxHMod;
						if ( parentParams.height > 0 )
							maxHMod = parentParams.height * heightRatio - pY;
						else
							maxHMod = parent.getMeasuredHeight() * heightRatio - pY;
						// The ancestor limit can only lower a bound, and it is ignored when it
						// works out to zero or less.
						if ( maxWMod > 0 && maxW > maxWMod )
							maxW = maxWMod;
						if ( maxHMod > 0 && maxH > maxHMod )
							maxH = maxHMod;
					}
					break;
				}
				// The window's root has a parent that is not a view, which ends the search.
				parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
			}

		}
		
		final Drawable d = getDrawable();

		if( d == null )
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		else {
			if ( widthBased && heightBased ) {
				double dw = d.getIntrinsicWidth();
				double dh = d.getIntrinsicHeight();

				// Drawables without a positive intrinsic size fall back to default measuring.
				if ( dw > 0 && dh > 0 ) {

					// m is the largest scale that fits both bounds. A 200x100 drawable in 300x120
					// gives m1 1.5 and m2 1.2, so 240x120 plus padding, both exact.
					double m1 = Math.abs( maxW / dw );
					double m2 = Math.abs( maxH / dh );
					double m = Math.min( m1, m2 );

					dw = dw * m;
					dh = dh * m;

					super.onMeasure(
						MeasureSpec.makeMeasureSpec( (int)( dw + 0.5 ) + pX, MeasureSpec.EXACTLY ),
						MeasureSpec.makeMeasureSpec( (int)( dh + 0.5 ) + pY, MeasureSpec.EXACTLY )
					);
				} else
					super.onMeasure( widthMeasureSpec, heightMeasureSpec );
			} else if( widthBased ) {
				
				final double intrinsicWidth = d.getIntrinsicWidth();
				
				if ( intrinsicWidth > 0 ) {
					final double intrinsicHeight = d.getIntrinsicHeight();
					final double w = maxW;
					// Width fills the available room and height follows the drawable: 300 wide for
					// a 200x100 drawable gives 150. Width keeps the incoming mode while height is
					// forced exact.
					final double h = w * intrinsicHeight / intrinsicWidth;

					super.onMeasure(
						MeasureSpec.makeMeasureSpec( (int)( w + 0.5 ) + pX, widthMode ),
						MeasureSpec.makeMeasureSpec( (int)( h + 0.5 ) + pY, MeasureSpec.EXACTLY )
					);
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				
			} else if( heightBased ) {
				
				final double intrinsicHeight = d.getIntrinsicHeight();
				
				if ( intrinsicHeight > 0 ) {
					final double intrinsicWidth = d.getIntrinsicWidth();
					final double h = maxH;
					// Mirrors the width case: 120 high for a 200x100 drawable gives 240 wide, with
					// width forced exact and height keeping its incoming mode.
					final double w = h * intrinsicWidth / intrinsicHeight;

					super.onMeasure(
							MeasureSpec.makeMeasureSpec( (int)( w + 0.5 ) + pX, MeasureSpec.EXACTLY ),
							MeasureSpec.makeMeasureSpec( (int)( h + 0.5 ) + pY, heightMode )
					);
				} else
					super.onMeasure( widthMeasureSpec, heightMeasureSpec );

			} else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
