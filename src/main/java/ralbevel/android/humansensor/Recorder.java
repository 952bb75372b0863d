package ralbevel.android.humansensor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

/**
 * Camera preview with integrated motion human reading function
 *
 */
public class Recorder extends Activity {

	private int sensitivity1 = 0; //Sensor sensitivity 1
	private int sensitivity2 = 0; //Sensor sensitivity 2
	private boolean startflag = false; //Recording started or not flag
	private boolean darkflag = false; //Dark mode flag
	private CameraView cv; //Camera preview
	private FrameLayout mFrameLayout; //Preview frame
	private LinearLayout mLinearLayout; //Dark mode black background
	private LinearLayout mLinearLayoutController; //Ui button div
	private LayoutInflater mInflater; //Inflater for the Ui button div
	private OverlayView_A mOverlayView_a; //Hand drawing canvas
	private OverlayView_B mOverlayView_b; //Hand drawing canvas
	private static Bitmap bitmap_a; //Bitmap for the left (or center) virtual human
	private static Bitmap bitmap_b; //Bitmap for the right virtual human
	private int width; //Screen Width
	private double scale; //Ratio of preview image size to drawing canvas size
	private int left = 0; //Left margin
	private int top = 0; //Top margin
	private int right = 0; //Right margin
	private int bottom = 0; //Bottom margin
	private Point a_point; //Position of hand drawing
	private Point b_point; //Position of hand drawing
	private boolean toggle = false;
	private boolean lineflag = false;
	private int p = 0;
	private int move_x;
	private int move_y;
	private int move_xb;
	private int move_yb;
	private int catch_x;
	private int catch_y;
	private int catch_xb;
	private int catch_yb;
	private boolean catch_a = false;
	private boolean catch_b = false;
	private int mode;
	private Button button01;

	/** Initialization
	 *
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature has to be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//Prevent the system from going to sleep
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		mInflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLinearLayoutController = (LinearLayout)mInflater.inflate(R.layout.controller_recoder,null,false);
		mFrameLayout = new FrameLayout(this);
		mOverlayView_a = new OverlayView_A(this);
		mOverlayView_b = new OverlayView_B(this);
		mLinearLayout = new LinearLayout(this);
		mLinearLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		mLinearLayout.setBackgroundColor(Color.BLACK);
		mFrameLayout.setBackgroundColor(Color.BLACK);

		cv = new CameraView(this);
		mFrameLayout.addView(cv);
		mFrameLayout.addView(mOverlayView_a);
		mFrameLayout.addView(mLinearLayoutController);

		setContentView(mFrameLayout);

		//Get Intent
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			darkflag = extras.getBoolean("DARK");
			sensitivity1 = extras.getInt("SENSITIVITY1");
			sensitivity2 = extras.getInt("SENSITIVITY2");
			mode = extras.getInt("MODE");
		}

		// mode stays 0 when there are no extras, which means one centred figure.
		if(mode == 1){
			// The second overlay is added after the controller, so it is drawn above the buttons.
			mFrameLayout.addView(mOverlayView_b);
			mOverlayView_a.move(true);
		}

		SharedPreferences pref = getSharedPreferences("PreferencesFile", MODE_PRIVATE);
		boolean in_voice = pref.getBoolean("IN_VOICE", false);
		boolean out_voice = pref.getBoolean("OUT_VOICE", false);
		if(in_voice)cv.set_in();
		if(out_voice)cv.set_out();

		//Start button
		button01 = (Button)mLinearLayoutController.findViewById(R.id.Button01);
		button01.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!startflag){
					if(mode == 0){
						// The bitmap is cleared before redrawing because createVirtual_a only
						// draws on top of what is there, and an old outline would stay in the
						// pixel data.
						clsBitmap_a();
						// Drag offsets are in screen pixels, so dividing by scale turns them into
						// bitmap pixels.
						createVirtual_a((int)(move_x/scale),(int)(move_y/scale));
						cv.setdata_center(getPixelData_a());
					}else{
						clsBitmap_a();
						createVirtual_a((int)(move_x/scale),(int)(move_y/scale));
						cv.setdata_left(getPixelData_a());
						clsBitmap_b();
						createVirtual_b((int)(move_xb/scale),(int)(move_yb/scale));
						cv.setdata_right(getPixelData_b());

					}
					button01.setText(R.string.during_sensing);
					startflag = true;
					//Cover the preview with a black layout in dark mode
					if(darkflag){
						// The black layout is added last, so it covers the preview and the
						// overlays.
						mFrameLayout.addView(mLinearLayout);
					}
					cv.start();				
				}
			}
		});
		//Pass settings to the camera view
		new Thread(new Runnable() {
			public void run() {
				//Sleep just a little in anticipation that
				//the screen will be initialized
				try {
					// The settings are passed on a background thread after a short delay, leaving
					// the views time to be laid out.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				cv.setClass(Recorder.this);
				cv.sensitivity1(sensitivity1);
				cv.sensitivity2(sensitivity2);
				cv.set_mode(mode);
			}
		}).start();

	}

	/** Drag operation
	 *
	 */
	public boolean onTouchEvent(MotionEvent event) {

		// Touches in the left margin or in the right margin (plus 2 pixels) are swallowed.
		if(left > (int)event.getX()){
			return true;
		}
		if(width - (right + 2) <(int)event.getX()){
			return true;
		}
		// Once sensing has started, the figures can no longer be moved.
		if(startflag){
			return true;
		}

		if(event.getAction() == MotionEvent.ACTION_DOWN )
		{

			//Droppable?
			if (mode == 0){
				// A figure is grabbed when the touch lies within 40 pixels horizontally and 200
				// pixels vertically of its current position, which is the start point plus the
				// committed offset.
				if(a_point.x - 40 < event.getX() - move_x && a_point.x + 40 > event.getX() - move_x
						&& a_point.y - 200 < event.getY() - move_y && a_point.y + 200 > event.getY() - move_y)
				{
					catch_a = true;
					catch_x = (int)event.getX();
					catch_y = (int)event.getY();
				}

			}else{
				if(a_point.x - 40 < event.getX() - move_x && a_point.x + 40 > event.getX() - move_x
						&& a_point.y - 200 < event.getY() - move_y && a_point.y + 200 > event.getY() - move_y)
				{
					catch_a = true;
					catch_x = (int)event.getX();
					catch_y = (int)event.getY();
				}
				if(b_point.x - 40 < event.getX() - move_xb && b_point.x + 40 > event.getX() - move_xb
						&& b_point.y - 200 < event.getY() - move_yb && b_point.y + 200 > event.getY() - move_yb)
				{
					catch_b = true;
					catch_xb = (int)event.getX();
					catch_yb = (int)event.getY();
				}
			}
		}

		if(event.getAction() == MotionEvent.ACTION_UP)//When you lift your finger off the screen
		{
			if(catch_a){
				// The drag offset is only committed when the finger is lifted, and then the sensed
				// pixel data is rebuilt from it.
				move_x = (int)event.getX() - catch_x + move_x;
				move_y = (int)event.getY() - catch_y + move_y;
			}
			if(catch_b){
				move_xb = (int)event.getX() - catch_xb + move_xb;
				move_yb = (int)event.getY() - catch_yb + move_yb;	
			}
			if(mode == 0){
				if(catch_a){
					clsBitmap_a();
					createVirtual_a((int)(move_x/scale),(int)(move_y/scale));
					cv.setdata_center(getPixelData_a());
				}
			}else{
				if(catch_a){
					clsBitmap_a();
					createVirtual_a((int)(move_x/scale),(int)(move_y/scale));
					cv.setdata_left(getPixelData_a());
				}
				if(catch_b){
					clsBitmap_b();
					createVirtual_b((int)(move_xb/scale),(int)(move_yb/scale));
					cv.setdata_right(getPixelData_b());
				}
			}

			// The grab flags are reset so that the next drag needs a fresh ACTION_DOWN on a
			// figure.
			catch_a = false;
			catch_b = false;

		}
		else if (event.getAction() == MotionEvent.ACTION_MOVE ) //When the finger is swiped
		{
			if(mode == 0){
				if(catch_a){
					// During the move only the overlay is redrawn; the camera view keeps the old
					// pixel data until ACTION_UP.
					mOverlayView_a.point((int)event.getX() - catch_x + move_x,(int)event.getY() - catch_y + move_y);
				}
			}else{
				if(catch_a){
					mOverlayView_a.point((int)event.getX() - catch_x + move_x,(int)event.getY() - catch_y + move_y);
				}
				if(catch_b){
					mOverlayView_b.point((int)event.getX() - catch_xb + move_xb,(int)event.getY() - catch_yb +move_yb);
				}
			}

			new Thread(new Runnable() {
				public void run() {
				}
			}).start();
		}

		return true;
	}
	/** Initialize Bitmap
	 * 
	 */
	public void clsBitmap_a() {
		Canvas canvas = new Canvas(bitmap_a);
		canvas.drawColor(Color.BLACK);
	}

	/** Initialize Bitmap
	 * 
	 */
	public void clsBitmap_b() {
		Canvas canvas = new Canvas(bitmap_b);
		canvas.drawColor(Color.BLACK);
	}

	/** Get Screen Width
	 * 
	 * @param str screen size
	 * @return Screen Width
	 */
	public int getwidthSize(String str) {
		// This expects one space before "×", so "640 × 480" gives 640. Without "×", substring
		// throws an exception.
		String num = str.substring(0, str.indexOf("×") - 1);
		return Integer.valueOf(num);
	}

	/** Get Screen Height
	 * 
	 * @param str screen size
	 * @return Screen Height
	 */
	public int getheightSize(String str) {
		// The height starts two characters after "×", skipping the space.
		String num = str.substring(str.indexOf("×") + 2,
				str.length());
		return Integer.valueOf(num);
	}

	/** Create a black base bitmap
	 * 
	 * @return Base bitmap
	 */
	public Bitmap createBase(int w, int h) {
		Bitmap mBitmap = Bitmap.createBitmap(w, h, Config.RGB_565);
		Canvas canvas = new Canvas(mBitmap);
		canvas.drawColor(Color.BLACK);
		// RGB_565 keeps pure black and pure white exact, so the outline pixels read back as
		// Color.WHITE in getPixelData_a and getPixelData_b.
		return mBitmap;
	}
	/** Creating Virtual Human Data
	 *
	 */
	public void createVirtual_a(int v_x,int v_y) {
		Canvas canvas = new Canvas(bitmap_a);
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setStrokeWidth(2);
		p.setStyle(Paint.Style.STROKE);
		RectF oval;
		RectF oval2;
		int ofs;
		if(mode == 0){
			// The figure is 60/scale wide, so taking away 30/scale centres it on bitmap column
			// 160, or on column 64 in two-figure mode.
			ofs = 160 - (int)(30/scale);
		}else{
			ofs = 64 - (int)(30/scale);
		}
		// The figure is 330/scale tall, so taking away 165/scale centres it vertically on bitmap
		// row 120.
		int ofs2 = 120 - (int)(165/scale);
		//Creating a Virtual Person
		//Creating the Head
		oval = new RectF(v_x +  ofs, v_y + ofs2, 
				(int)(60/scale) + v_x + ofs, 
				(int)(60/scale) + v_y + ofs2);
		//Bottom end
		oval2 = new RectF(v_x + ofs,
				(int)(270/scale) + v_y + ofs2,
				(int)(60/scale) + v_x + ofs,
				(int)(330/scale) + v_y + ofs2);

		// The outline is an upper half circle for the head, a rectangle from 30/scale to
		// 300/scale, and a lower half circle from 270/scale to 330/scale.
		canvas.drawArc(oval, 180, 180, true, p);
		canvas.drawRect(v_x + ofs,
				(int)(30/scale) + v_y + ofs2,
				(int)(60/scale) + v_x + ofs,
				(int)(300/scale) + v_y + ofs2, p);
		canvas.drawArc(oval2, 0, 180, true, p);
	}

	/** Creating Virtual Human Data
	 *
	 */
	public void createVirtual_b(int v_x,int v_y) {
		Canvas canvas = new Canvas(bitmap_b);
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setStrokeWidth(2);
		p.setStyle(Paint.Style.STROKE);
		RectF oval;
		RectF oval2;
		// Column 256 is where the right figure is centred, with the same half-width offset as the
		// left one.
		int ofs = 256 - (int)(30/scale);
		int ofs2 = 120 - (int)(165/scale);
		//Creating a Virtual Person
		//Creating the Head
		oval = new RectF(v_x +  ofs, v_y + ofs2, 
				(int)(60/scale) + v_x + ofs, 
				(int)(60/scale) + v_y + ofs2);
		//Bottom end
		oval2 = new RectF(v_x + ofs,
				(int)(270/scale) + v_y + ofs2,
				(int)(60/scale) + v_x + ofs,
				(int)(330/scale) + v_y + ofs2);

		canvas.drawArc(oval, 180, 180, true, p);
		canvas.drawRect(v_x + ofs,
				(int)(30/scale) + v_y + ofs2,
				(int)(60/scale) + v_x + ofs,
				(int)(300/scale) + v_y + ofs2, p);
		canvas.drawArc(oval2, 0, 180, true, p);
	}

	/** Get the preview indexes of the pixels drawn
	 * 
	 * @return Pixel data
	 */
	public static int[] getPixelData_a() {
		int w = bitmap_a.getWidth();
		int h = bitmap_a.getHeight();
		int c = 0;
		//Get the total number of pixels drawn
		for(int l = 0;l < h ;l++){
			for(int k = 0 ;k < w;k++){
				int pixel = bitmap_a.getPixel(k, l);
				// Only pixels that are exactly white are taken, so any other colour left in the
				// bitmap is ignored.
				if(pixel == Color.WHITE){
					c = c + 1;
				}
			}
		}
		// The first pass counts the white pixels so that the array is exactly four entries per
		// pixel. If nothing is drawn, an empty array is returned.
		int[] p = new int[c * 4];
		int pi = 0;
		//Map each drawn pixel to its 2x2 block in the preview
		for(int l = 0;l < h ;l++){
			for(int k = 0 ;k < w;k++){
				int pixel = bitmap_a.getPixel(k, l);
				if(pixel == Color.WHITE){
					// The bitmap is half the preview size in each direction, so each drawn pixel
					// covers a 2x2 block of preview pixels, indexed row by row with a row length
					// of w * 2. For example, with w = 320, k = 10 and l = 5 the indexes are 6420,
					// 6421, 7060 and 7061.
					p[pi++] = k * 2 + l * 2 * w * 2;
					p[pi++] = k * 2 + l * 2 * w * 2 + 1;
					p[pi++] = k * 2 + l * 2 * w * 2 + (w * 2);
					p[pi++] = k * 2 + l * 2 * w * 2 + (w * 2) + 1;
				}
			}
		}
		return p;
	}

	/** Get the preview indexes of the pixels drawn
	 * 
	 * @return Pixel data
	 */
	public static int[] getPixelData_b() {
		int w = bitmap_b.getWidth();
		int h = bitmap_b.getHeight();
		int c = 0;
		//Get the total number of pixels drawn
		for(int l = 0;l < h ;l++){
			for(int k = 0 ;k < w;k++){
				int pixel = bitmap_b.getPixel(k, l);
				if(pixel == Color.WHITE){
					c = c + 1;
				}
			}
		}
		int[] p = new int[c * 4];
		int pi = 0;
		//Map each drawn pixel to its 2x2 block in the preview
		for(int l = 0;l < h ;l++){
			for(int k = 0 ;k < w;k++){
				int pixel = bitmap_b.getPixel(k, l);
				if(pixel == Color.WHITE){
					p[pi++] = k * 2 + l * 2 * w * 2;
					p[pi++] = k * 2 + l * 2 * w * 2 + 1;
					p[pi++] = k * 2 + l * 2 * w * 2 + (w * 2);
					p[pi++] = k * 2 + l * 2 * w * 2 + (w * 2) + 1;
				}
			}
		}
		return p;
	}

	/** The width that fills the preview to the maximum of the device
	 * 
	 * @param size Camera preview size
	 */
	protected void previewsize(Point size) {
		//Get display size
		WindowManager ws = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = ws.getDefaultDisplay();
		int displayWidth = d.getWidth();
		int displayHeight = d.getHeight();
		width = displayWidth;
		int w = size.x / 2;
		int h = size.y / 2;
		// The smaller of the two ratios is used so that the whole preview fits, and the leftover
		// space on the other axis becomes equal margins. For example, a 1280x720 display with a
		// 640x480 preview gives w = 320, h = 240, s1 = 4 and s2 = 3, so left = right = 160 and
		// scale = 3.
		double s1 = (double)displayWidth / (double)w;
		double s2 = (double)displayHeight / (double)h;
		if(s1 > s2){
			left = right= (int)((displayWidth - w * s2) / 2);
			scale = s2;
		}else{
			top = bottom = (int)((displayHeight - h * s1) / 2);
			scale = s1;
		}
		//Create a Bitmap to draw on
		bitmap_a = createBase(w, h);
		bitmap_b = createBase(w, h);
		//Fit the frame to the preview aspect
		mFrameLayout.setPadding(left, top, right, bottom);
		//Set the initial display position
		if(mode == 0){
			int px = ((displayWidth - (right + left)) / 2) + left;
			int py = displayHeight / 2;
			a_point = new Point(px,py);
		}else{
			// In two-figure mode the figures start at one fifth and four fifths of the width
			// between the margins.
			int px = ((displayWidth - (right + left)) / 5) + left;
			int py = displayHeight / 2;
			a_point = new Point(px,py);
			int px2 = (((displayWidth - (right + left)) / 5) * 4) + left;
			b_point = new Point(px2,py);
		}

		if(mode == 0){
			createVirtual_a((int)(move_x/scale),(int)(move_y/scale));
			cv.setdata_center(getPixelData_a());
		}else{
			createVirtual_a((int)(move_x/scale),(int)(move_y/scale));
			cv.setdata_left(getPixelData_a());
			createVirtual_b((int)(move_xb/scale),(int)(move_yb/scale));
			cv.setdata_right(getPixelData_b());
		}
	}

	/** On Activity Destroy 
	 * 
	 */
	protected void onDestroy(){
		super.onDestroy();
		// Stopping the camera view lets it release what it holds when the activity goes away.
		cv.stop();
	}

	/** Cause Toast notification to generate(Handler)
	 *
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			//Redraw the virtual humans
			if(msg.what == 0){
				createVirtual_a((int)(move_x/scale),(int)(move_y/scale));
				// Only the right figure's offset has the margins taken off before scaling.
				createVirtual_b((int)((move_xb-left)/scale),(int)((move_yb-top)/scale));
				lineflag = true;
			}
			if(msg.what == 1){
				Toast.makeText(Recorder.this,R.string.line, Toast.LENGTH_LONG).show();
			}
		}
	};

}
