/*
 * Draws the same capsule as OverlayView_A, but in translucent yellow and always at four fifths of
 * the free width, with no placement switch. point() stores the offset and sends a message to the
 * handler, which calls invalidate so the view redraws.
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

public class OverlayView_B extends View{
	Point point = new Point( 0, 0 );
	
	public OverlayView_B(Context c) {
		super(c);
	}
	
	protected void onDraw(Canvas canvas){
		
		int left_x,top_y;
		int L,W,H;
		int i;
		
		// Divides before multiplying: a 1060-px canvas gives 1000/5*4 = 800, and a 1063-px canvas
		// gives 200*4 = 800 as well.
		left_x=((canvas.getWidth()-60)/5*4);
		// Centres the 330-px height: a 930-px canvas gives top_y = 300.
		top_y=(canvas.getHeight()-330)/2;
		L=60;
		W=330;
		H=60;
		
		int p_x=point.x;
		int p_y=point.y;
				
		Paint paint = new Paint();
		paint.setColor(Color.argb(64,255, 255, 0));
		paint.setStrokeWidth(4);
		paint.setAntiAlias(true);
			    	
	    for(i=0;i<1;i++){
	    	RectF rect01=new RectF(left_x+(L*i)+p_x,top_y+(0*i)+p_y,left_x+(L*i)+L+p_x,top_y+(0*i)+H+p_y);
	    	RectF rect02=new RectF(left_x+(L*i)+p_x,top_y+(0*i)+W-H+p_y,left_x+(L*i)+L+p_x,top_y+(0*i)+(W)+p_y);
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
                OverlayView_B.this.invalidate();
                    break;
                default:
                    break;
            }
        }
    };
	
	/**
	 * A new Point each time means onDraw always reads x and y from the same call.
	 */
	public void point( int x, int y ) {
        this.point = new Point( x, y );
        mHandler.sendEmptyMessage( 0 );
    }
	
}
