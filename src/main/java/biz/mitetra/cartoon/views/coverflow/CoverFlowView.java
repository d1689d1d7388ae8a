/*
 * Makes a gallery draw as a cover flow: each child gets a static transformation worked out from
 * its horizontal distance to the gallery's center. That distance sets the child's alpha, pushes it
 * back in depth, and shifts it sideways along a curve set by circleRadius and circleCurve.
 * onSizeChanged caches the center and sets negative spacing so covers overlap. A tap acts only on
 * the selected item, scrolling and flinging can be blocked, and two helpers animate the outermost
 * children.
 */
package biz.mitetra.cartoon.views.coverflow;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import biz.mitetra.cartoon.utils.AnimationFinishedListener;
import biz.mitetra.cartoon.views.gallery.RecyclingGallery;

public class CoverFlowView extends RecyclingGallery {

    private Camera mCamera = new Camera();

    /**
     * coceficient for translating X position of cover item (the more item is
     * far from center the more it would be translated, the higher the
     * coeficient - the lower the translation)
     */
    protected float offsetMultiplier = 11f;
    
    /**
     * Both must be positive, or children get no transform. The sideways shift is (|d| - radius) *
     * |d| / curve: with the defaults, d = 100 gives -33, pulling the child inward; d = 200 gives
     * 0; larger distances push it outward.
     */
    protected float circleRadius = 200;
    protected float circleCurve = 300;
    protected int selectedLiftDistanse = 50;

    /**
     * Set only in onSizeChanged; it is 0 until the first layout.
     */
    private int mCoveflowCenter;

    /**
     * Width 1200 with coefficient 12 gives spacing -100, an overlap of 100 px; zero or below
     * leaves spacing untouched.
     */
    private float mSpacingCoefficient = 12f;
    // if you don't like the spacing, change mSpacingCoefficient
    private final float startZoom = 0.f;
    private final float minAlpha = 0.2f;

    private boolean blockScrolling = false;

    public CoverFlowView(Context context) {
        this(context, null);
    }

    public CoverFlowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public void setSpacingCoefficient(float coef){
    	mSpacingCoefficient = coef;
    }

    /**
     * Without static transformations enabled, the framework never calls
     * getChildStaticTransformation, and the cover effect would not appear.
     */
    public CoverFlowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadDimensions();
        setChildrenDrawingOrderEnabled(true);
        setStaticTransformationsEnabled(true);
    }

    /**
     * Empty hook for subclasses; it runs from the constructor, before subclass field initializers.
     */
    protected void loadDimensions() {
    }

    private int getCenterOfCoverflow() {
        // Center inside the padding: width 1000 with paddings 20 and 40 gives 940 / 2 + 20 = 490.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2
                + getPaddingLeft();
    }

    private static int getCenterOfView(View view) {
        return view.getLeft() + view.getWidth() / 2;
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        final int childCenter = getCenterOfView(child);
        t.clear();
        t.setTransformationType(Transformation.TYPE_BOTH);

        if (circleRadius > 0f && circleCurve > 0f) {
            // The distance is positive for children left of center.
            zoomOutBitmap(child, t, mCoveflowCenter - childCenter);
        }
        return true;
    }


    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // A tap on any item other than the selected one is consumed without action, so only the
        // front cover responds.
        int tappedPosition = pointToPosition((int) e.getX(), (int) e.getY() );
        if (getSelectedItemPosition() != tappedPosition){
            return true; // do nothing
        } else {
            return super.onSingleTapUp(e);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mCoveflowCenter = getCenterOfCoverflow();
        if (mSpacingCoefficient > 0f) {
            setSpacing((int) (((float) -w / mSpacingCoefficient)));
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int real_height = 0;  
        int real_width = 0;  
    
        if (real_height == 0 && real_width == 0) {  
            real_height = heightMeasureSpec;   
            real_width = widthMeasureSpec;   
        }   
            
        super.onMeasure(real_width, real_height);
    }

    private void liftUpBitmap(View child, Transformation transf, int offset) {
        mCamera.save();
        final Matrix imageMatrix = transf.getMatrix();
        int imageHeight = child.getLayoutParams().height;
        int imageWidth = child.getLayoutParams().width;
        mCamera.translate(0, offset * 1.5f, 0);
        mCamera.getMatrix(imageMatrix);
        imageMatrix.preTranslate(-(imageWidth / 2), -(imageHeight / 2));
        imageMatrix.postTranslate((imageWidth / 2), (imageHeight / 2));
        mCamera.restore();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            child.invalidate();
        }
    }

    /**
     * Alpha is 1.2 - d²/c² inside the center distance c, and 0.2 beyond it: with c = 500 and d =
     * 250, it is 0.95. For d = 330: depth 110, offset 30, curve shift (330 - 200) * 330 / 300 =
     * 143, so the x move is 173.
     */
    private void zoomOutBitmap(View child, Transformation transf, int distanceFromCenter) {
        mCamera.save();
        transf.setAlpha(1.2f - ((Math.abs(distanceFromCenter) < mCoveflowCenter) ? ((float) (distanceFromCenter * distanceFromCenter) / (mCoveflowCenter * mCoveflowCenter)) : 1));
        final Matrix imageMatrix = transf.getMatrix();
        int imageHeight = child.getLayoutParams().height;
        int imageWidth = child.getLayoutParams().width;
        float zZoom = startZoom + Math.abs(distanceFromCenter / 3.0f);
        float offset = 0 + Math.abs(distanceFromCenter / offsetMultiplier);
        
        double x = Math.abs(distanceFromCenter);
        
        double returningOffset = (x - circleRadius) * x / circleCurve;
        // The x shift takes the sign of d, so the two sides mirror each other; the int cast
        // truncates only the curve part.
        mCamera.translate((int) (Math.signum(distanceFromCenter) * returningOffset) + offset, -offset, zZoom);
        mCamera.getMatrix(imageMatrix);
        // Moves the pivot to the child's center, using its layout-params size, so the camera
        // transform acts around the middle and not the top-left corner.
        imageMatrix.preTranslate(-(imageWidth / 2), -(imageHeight / 2));
        imageMatrix.postTranslate((imageWidth / 2), (imageHeight / 2));
        mCamera.restore();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            child.invalidate();
        }
    }

    public void setBlockScrolling(boolean val) {
        this.blockScrolling = val;
    }
    
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // While blocked, returning false leaves the gallery in place.
        return blockScrolling ? false : super.onScroll(e1, e2, distanceX, distanceY);
    }
    
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return blockScrolling ? false : super.onFling(e1, e2, velocityX, velocityY);
    }

	public void fadeOutSideChildren(Animation anim, final Runnable runnable) {
		// With two children or fewer, nothing animates and the runnable never runs. Otherwise the
		// runnable runs when the animation ends on the first and last child.
		int count = getChildCount();
        if (count > 2) {
			View child1 = getChildAt(0);
			child1.setAnimation(anim);
			View child2 = getChildAt(count - 1);
	        anim.setAnimationListener(new AnimationFinishedListener() {
				
				@Override
				public void onAnimationEnd(Animation animation) {
					if(runnable != null){
			        	runnable.run();
			        }					
				}
			});
			child2.startAnimation(anim);
        }
	}
	
	/** Shows the side children, then runs the animation on them as fadeOutSideChildren does. */
	public void fadeInSideChildren(Animation anim, Runnable runnable) {
		int count = getChildCount();
        if (count > 2) {
			View child1 = getChildAt(0);
			View child2 = getChildAt(count - 1);
			child1.setVisibility(View.VISIBLE);
			child2.setVisibility(View.VISIBLE);
        }
		// The runnable goes on even when there are too few children, and fadeOutSideChildren then
		// ignores it.
		fadeOutSideChildren(anim, runnable);
	}
	
	@Override
	public void finalize(){
		destroyDrawingCache();
		getResources().flushLayoutCache();
		// Any Throwable from the superclass finalizer is printed and swallowed.
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

}
