/*
 * Draws a translucent red vertical capsule: a 60-px-wide, 330-px-tall rectangle with half-circle
 * caps at the top and bottom. It is centred vertically and placed either at the horizontal centre
 * or at one fifth of the free width, then shifted by the stored offset. point() replaces the
 * offset and sends a message whose handler invalidates the view, so the redraw runs on the looper
 * of the thread that created the view. move() changes only the flag; the new placement shows on
 * the next redraw.
 */
package ralbevel.android.humansensor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.View;

public class OverlayView_A extends View{
	Point point = new Point( 0, 0 );
	private boolean move=false;
	
	public OverlayView_A(Context c) {
		super(c);
	}
	
	protected void onDraw(Canvas canvas){
		
		int left_x,top_y;
		int L,W,H;
		int i;
		
		if(move==true){
			// Free width is the canvas width minus the 60-px body: a 1060-px canvas gives 1000/5 =
			// 200 with move and 500 without.
			left_x=(canvas.getWidth()-60)/5*1;
		}else{
			left_x=(canvas.getWidth()-60)/2;
		}
		top_y=(canvas.getHeight()-330)/2;
		L=60;
		W=330;
		H=60;
		
		int p_x=point.x;
		int p_y=point.y;
		
		Paint paint = new Paint();
		paint.setColor(Color.argb(64,255, 0, 0));
		paint.setStrokeWidth(4);
		paint.setAntiAlias(true);
			    	
	    // The loop runs only for i=0, so every L*i and 0*i term is zero.
	    for(i=0;i<1;i++){
	    	RectF rect01=new RectF(left_x+(L*i)+p_x,top_y+(0*i)+p_y,left_x+(L*i)+L+p_x,top_y+(0*i)+H+p_y);
	    	RectF rect02=new RectF(left_x+(L*i)+p_x,top_y+(0*i)+W-H+p_y,left_x+(L*i)+L+p_x,top_y+(0*i)+(W)+p_y);
	    	// Upper half of a 60x60 circle; the rectangle spans H/2 to W-H/2, so each cap overlaps
	    	// one end of it.
	    	canvas.drawArc(rect01, 180, 180, true, paint);
	    	canvas.drawRect(left_x+(L*i)+p_x, top_y+(0*i)+H/2+p_y, left_x+(L*i)+L+p_x, top_y+(0*i)+W-H/2+p_y, paint);//質問A
	    	canvas.drawArc(rect02, 0, 180, true, paint);
	    }
	}
	
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage( Message m ) {
            switch( m.what ) {
                case 0:
                OverlayView_A.this.invalidate();
                    break;
                default:
                    break;
            }
        }
    };
	
	public void point( int x, int y ) {
        this.point = new Point( x, y );
        mHandler.sendEmptyMessage( 0 );
    }
	
	public void move(boolean flag){
		this.move=flag;
	}
	
}
