/*
 * Watches the camera preview for motion and plays sounds when enough pixels in a watched region
 * change between checks. The surface callbacks open the camera, pick a preview size, report it
 * through Recorder.previewsize and keep each frame in base_data. setdata_center and setdata_left
 * start a search loop, and start begins a monitoring loop. Both loops call the search methods
 * every 100 ms, and mHandler turns hits into toasts, sounds and timed resets of the shared flags.
 * Mode 0 checks only the center; any other mode checks left, and also right once setdata_right has
 * run.
 */
package ralbevel.android.humansensor;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

public class CameraView extends SurfaceView implements Camera.PreviewCallback,SurfaceHolder.Callback {
	private SurfaceHolder holder;
	private Camera camera;
	private boolean recordeflag = false;
	private SoundPool soundpool;
	boolean endless=false;
	private int w,h;
	/**
	 * Indexes into sensitivity1 and sensitivity2, set by the owner; each must be 0 to 4.
	 */
	private int Sensitivity1 = 0;
	private int Sensitivity2 = 0;
	int size=0;
	/**
	 * Share of a region's pixels that must change, from half at index 0 down to a tenth at index
	 * 4.
	 */
	private float[] sensitivity1={0.5f,0.4f,0.3f,0.2f,0.1f};
	/**
	 * Brightness change a pixel needs in order to count, from 50 at index 0 down to 10 at index 4,
	 * so higher indexes detect smaller changes.
	 */
	private int[] sensitivity2={50,40,30,20,10};
	
	/**
	 * The int arrays hold indices into base_data chosen by the owner; the matching old_data arrays
	 * keep the last brightness seen, position by position.
	 */
	private int[] data_center,data_left,data_right;
	private byte old_data_center[],old_data_left[],old_data_right[];
	private int SOUND[] = new int[6];
	/**
	 * While true a hit only beeps; start clears it so that hits are reported as detections
	 * instead.
	 */
	private boolean searchflag = false;
	/**
	 * Set on a hit while monitoring; no further hit is reported until a handler thread clears it
	 * again.
	 */
	private boolean perceptionflag = false;
	private boolean searchstopflag = false;
	private boolean threadflag = false;
	private boolean searchthreadflag = false;
	private boolean rightflag = false;
	private boolean lefthit = false;//左で何か物体が出現しているか
	private boolean righthit = false;	
	
	/**
	 * Set for two seconds after a pass is detected so the side that just fired is not read again
	 * at once.
	 */
	private boolean leftsearchstopflag = false;
	private boolean rightsearchstopflag = false;
	private int mode;
	
	public static final String SOFT_NAME = "HumanSensor";
    public static final String SOFT_NAME_DIRECTORY = "/HumanSensor/";

	Recorder mClass = null; 
	
	/**
	 * Must be called before the surface changes size, because surfaceChanged reports the preview
	 * size through mClass.
	 */
	public void setClass(Recorder recorder){
			 mClass = recorder; 
	 } 

	
	
	byte[] base_data;
	
	public void search_center(){ 

		if(searchstopflag){return;}
		int flag = 0;
		// Counts pixels whose brightness moved by sensitivity2 or more. At index 0, an old 100 and
		// a new 150 counts because 100 > 100 fails, while 100 to 140 does not count.
		u1: for (int i = 0; i <data_center.length; i++) {
		      	try{
		        	int data = base_data[data_center[i]]&0xff;
		        	// Compared as unsigned brightness 0 to 255, so 127 and 128 are neighbours.
		        	if(!((old_data_center[i]&0xff) > data-sensitivity2[Sensitivity2]
		        			&& (old_data_center[i]&0xff) < data+sensitivity2[Sensitivity2])){
		      		flag++;
		        	}
		        	old_data_center[i] = (byte)data;
		    	}catch(Exception e){
		    		break u1;
		    	}
		}
		// With 1000 indices and Sensitivity1 at 2, more than 300 pixels must change. While
		// monitoring, perceptionflag passes only one hit until message 3 clears it three seconds
		// later.
		if(flag > data_center.length * sensitivity1[Sensitivity1]){
	    	if(searchflag){
	    		soundpool.play(SOUND[0], 1, 1, 0, 0, 1);
	    	}else if(!perceptionflag && recordeflag){
	    		perceptionflag=true;
	    		mHandler.sendEmptyMessage(3);//発見したとき
	    		soundpool.play(SOUND[3], 1, 1, 0, 0, 1);
	    	}
		}
	}
	public void search_left(){ 
		if(searchstopflag){return;}
		if(leftsearchstopflag){return;}
		int flag = 0;
		u1: for (int i = 0; i <data_left.length; i++) {
		      	try{
		        	int data = base_data[data_left[i]]&0xff;
		        	if(!((old_data_left[i]&0xff) > data-sensitivity2[Sensitivity2]
		        			&& (old_data_left[i]&0xff) < data+sensitivity2[Sensitivity2])){
		      		flag++;
		        	}
		        	old_data_left[i] = (byte)data;
		    	}catch(Exception e){
		    		break u1;
		    	}
		}
		// A left hit while monitoring sets lefthit and posts message 5, which looks for a right
		// hit seen shortly before.
		if(flag > data_left.length * sensitivity1[Sensitivity1]){
	    	if(searchflag){
	    		soundpool.play(SOUND[0], 1, 1, 0, 0, 1);
	    		lefthit =true;
	    	}else if(!perceptionflag && recordeflag){
	    		perceptionflag=true;
	    		lefthit =true;
	    		mHandler.sendEmptyMessage(5);//発見したとき
	    	}
		}
	}
	public void search_right(){ 
		if(searchstopflag){return;}
		if(rightsearchstopflag){return;}
		int flag = 0;
		u1: for (int i = 0; i <data_right.length; i++) {
		      	try{
		        	int data = base_data[data_right[i]]&0xff;
		        	if(!((old_data_right[i]&0xff) > data-sensitivity2[Sensitivity2]
		        			&& (old_data_right[i]&0xff) < data+sensitivity2[Sensitivity2])){
		      		flag++;
		        	}
		        	old_data_right[i] = (byte)data;
		    	}catch(Exception e){
		    		break u1;
		    	}
		}
		
		// Mirrors the left side: search mode plays SOUND[2], and monitoring sets righthit and
		// posts message 6.
		if(flag > data_right.length * sensitivity1[Sensitivity1]){
	    	if(searchflag){
	    		soundpool.play(SOUND[2], 1, 1, 0, 0, 1);
	    		righthit =true;
	    	}else if(!perceptionflag && recordeflag){
	    		perceptionflag=true;
	    		righthit =true;
	    		mHandler.sendEmptyMessage(6);//発見したとき
	    	}
		}
	}

	int count=0;
	@Override
	public void onPreviewFrame( byte[] data,Camera camera) {
		Log.i("data",String.valueOf(data.length));
		try{
			// Keeps a reference to the latest frame; the search threads read it directly without a
			// copy.
			base_data = data;
		}catch(OutOfMemoryError error){
			if(recordeflag){
				mHandler.sendEmptyMessage(4);
			}
			recordeflag = false;
		}
	}
	Context context;
	public CameraView(Context context_) {
		super(context_);
		context = context_;
		initialize();
	}
	public CameraView(Context context_, AttributeSet attrs) {
		super(context_,attrs);
		context = context_;
		initialize();
	}
	private void initialize() {
		holder=getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		soundpool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		
        // Slots 4 and 5 start with bundled sounds; set_in and set_out can replace them with the
        // recorded clips.
        SOUND[0] = soundpool.load(context, R.raw.perception, 1);
        SOUND[1] = soundpool.load(context, R.raw.warning, 1);
        SOUND[2] = soundpool.load(context, R.raw.information1, 1);
        SOUND[3] = soundpool.load(context, R.raw.melody01, 1);
        SOUND[4] = soundpool.load(context, R.raw.infor01, 1);
        SOUND[5] = soundpool.load(context, R.raw.infor02, 1);
	}

	@Override
	public void surfaceCreated(SurfaceHolder cmHolder) {
		try{
			// Camera.open() returns null when there is no back-facing camera, and then camera 0 is
			// tried.
			camera = Camera.open();
			if(camera==null){
			    camera = Camera.open(0);
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			camera.setPreviewDisplay(cmHolder);
			camera.setPreviewCallback(this);
			}catch(Exception e){
				// The camera is busy or cannot show the preview: it is let go and the user is told.
				if(camera!=null){camera.release();camera = null;}
				Toast.makeText(context,R.string.SupportInfo,Toast.LENGTH_SHORT).show();
		}
	}


	@Override
	public void surfaceChanged(SurfaceHolder Holder, int format, int width,
			int height) {
		if(camera==null){return;}

		List<Camera.Size> supportedPreviewSizes = camera.getParameters()
				.getSupportedPreviewSizes();
		
		Camera.Parameters parameters = camera.getParameters();		

		// stays at size() when 640x480 is not supported; the last size is used then
		int defaultsize=supportedPreviewSizes.size();
		// For the list [1280x720, 640x480, 320x240], defaultsize becomes 1; without 640x480, the
		// last entry is used.
		for (int i=0; i<supportedPreviewSizes.size(); i++) {
		    if (supportedPreviewSizes.get(i).width == 640 && supportedPreviewSizes.get(i).height == 480) {
		      defaultsize=i;
		      break;
		    }
		}

		if(defaultsize==supportedPreviewSizes.size()){
	        try{
                parameters.setPreviewSize(supportedPreviewSizes.get(supportedPreviewSizes.size()-1).width,supportedPreviewSizes.get(supportedPreviewSizes.size()-1).height);
		        camera.setParameters(parameters);

		        w = supportedPreviewSizes.get(supportedPreviewSizes.size()-1).width;
		        h = supportedPreviewSizes.get(supportedPreviewSizes.size()-1).height;



			// Each buffer holds one brightness byte per pixel, for example 307200 bytes at
			// 640x480.
			old_data_right = new byte[w*h];
			old_data_left = new byte[w*h];
			old_data_center = new byte[w*h];        
                        base_data = new byte[w*h];
		}catch(Exception ex){
			Toast.makeText(context,R.string.SupportInfo,Toast.LENGTH_SHORT).show();
			return;
		}	
		}else{
		try{
			  parameters.setPreviewSize(supportedPreviewSizes.get(defaultsize).width,supportedPreviewSizes.get(defaultsize).height);
			  camera.setParameters(parameters);

			  w =  supportedPreviewSizes.get(defaultsize).width;
			  h =  supportedPreviewSizes.get(defaultsize).height;

			  base_data = new byte[w*h];
			old_data_center = new byte[w*h];
			old_data_left = new byte[w*h];
			old_data_right = new byte[w*h];
		}catch(Exception ex){
			Toast.makeText(context,R.string.SupportInfo,Toast.LENGTH_SHORT).show();
			return;
		}	
		}
		
		// The size is reported to the owner before preview starts, so the owner can build index
		// arrays that fit w by h.
		Point mPreviewSize = new Point();
		mPreviewSize.x = w;
		mPreviewSize.y = h;
		mClass.previewsize(mPreviewSize); 		
		camera.startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder cmHolder) {
		if(camera!=null){
		camera.stopPreview();
		camera.setPreviewCallback(null);
		camera.release();
		camera = null;
		}
		
		// Clearing both flags ends the loops at their next check.
		recordeflag = false;
		searchflag = false;
		soundpool.release();
		base_data = null;
		
	}
	
	private Handler mHandler = new Handler() {
        @Override
		public void handleMessage(Message msg) {
			// Codes: 0 means monitoring ended, 1 starts monitoring, 2 starts searching, 3 is a
			// center detection, 4 is out of memory, 5 and 6 are side hits, and 7 and 8 re-enable a
			// side.
			if(msg.what == 0){
				Toast.makeText(context,R.string.ended,Toast.LENGTH_LONG).show();
			}else if(msg.what == 1){
				// threadflag is never cleared in this class, so a repeated message 1 starts no
				// second loop.
				if(threadflag){return;}
				threadflag = true;
				// The outer thread waits 500 ms and then starts the polling loop, so the handler's
				// own thread never sleeps.
				new Thread(new Runnable(){
                	public void run(){
        				try {
        					Thread.sleep(500);
        				} catch (InterruptedException e) {
        					e.printStackTrace();
        				}
                        new Thread(new Runnable(){
                    		public void run(){
                    			while(recordeflag){
                    				try {
                    					Thread.sleep(100);
                    				} catch (InterruptedException e) {
                    					e.printStackTrace();
                    				}
                                	if(mode == 0){
                                		search_center();
                                	}else{
                                		search_left();
                                			if(rightflag){
                                    			search_right();
                                			}
                                	}
                                    
                    			}
                    	    	// After recordeflag goes false and the loop ends, message 0 shows
                    	    	// the ended toast.
                    	    	mHandler.sendEmptyMessage(0);
                    		}
                    	}).start();
                	}
                }).start();
				
			}else if(msg.what == 2){
				if(searchthreadflag){return;}
				searchthreadflag = true;
				new Thread(new Runnable(){
                	public void run(){
        				try {
        					Thread.sleep(500);
        				} catch (InterruptedException e) {
        					e.printStackTrace();
        				}
                        new Thread(new Runnable(){
                    		public void run(){
                    			while(searchflag){
                    				try {
                    					Thread.sleep(100);
                    				} catch (InterruptedException e) {
                    					e.printStackTrace();
                    				}
                                	if(mode == 0){
                                		search_center();
                                	}else{
                                		search_left();
                                			if(rightflag){
                                    			search_right();
                                			}
                                	}
                                    }
                    		}
                    	}).start();
                	}
                }).start();
			}else if(msg.what == 3){
				Toast.makeText(context,R.string.perception,Toast.LENGTH_LONG).show();
	
				// Three seconds after a center detection, perceptionflag is cleared so the next
				// hit can be reported.
				new Thread(new Runnable(){
                	public void run(){
        				try {
        					Thread.sleep(3000);
        				} catch (InterruptedException e) {
        					e.printStackTrace();
        				}
        				perceptionflag = false;
                	}
                }).start();
			}else if(msg.what == 4){
				Toast.makeText(context,R.string.OutOfMemory,Toast.LENGTH_LONG).show();
			}else if(msg.what == 5){
				// A left hit while monitoring. If the right side fired in the last three seconds,
				// the pair counts as a pass from right to left: left checks pause for two seconds
				// through message 7 and SOUND[4] plays, which is the in clip once set_in has run.
				// lefthit stays set for three seconds either way.
				new Thread(new Runnable(){
                	public void run(){
        				perceptionflag = false;
        				if(righthit){
        					leftsearchstopflag=true;
        					mHandler.sendEmptyMessage(7);
            				righthit = false;				
            				soundpool.play(SOUND[4], 1, 1, 0, 0, 1);
            				lefthit = false;
        				}
        				try {
        					Thread.sleep(3000);
        				} catch (InterruptedException e) {
        					e.printStackTrace();
        				}
        				lefthit = false;
                	}
                }).start();
			}else if(msg.what == 6){
				// Mirror of message 5: a left hit followed by a right hit is a pass from left to
				// right, which pauses the right side and plays SOUND[5], the out clip once set_out
				// has run.
				new Thread(new Runnable(){
                	public void run(){
        				perceptionflag = false;
        				if(lefthit){
        					rightsearchstopflag=true;
        					mHandler.sendEmptyMessage(8);
            				lefthit = false;
            				soundpool.play(SOUND[5], 1, 1, 0, 0, 1);
            				righthit = false;
        				}
        				try {
        					Thread.sleep(3000);
        				} catch (InterruptedException e) {
        					e.printStackTrace();
        				}
        				righthit = false;
                	}
                }).start();
			}else if(msg.what == 7){
				new Thread(new Runnable(){
                	public void run(){
        				try {
        					Thread.sleep(2000);
        				} catch (InterruptedException e) {
        					e.printStackTrace();
        				}
        				leftsearchstopflag=false;
                	}
                }).start();
				}else if(msg.what == 8){
					new Thread(new Runnable(){
	                	public void run(){
	        				try {
	        					Thread.sleep(2000);
	        				} catch (InterruptedException e) {
	        					e.printStackTrace();
	        				}
	        				rightsearchstopflag=false;
	                	}
	                }).start();
					}
			}
	};

	/**
	 * Starts monitoring once; a second call while it is running does nothing.
	 */
	public void start(){
		if(recordeflag){return;}
		recordeflag=true;
		searchflag=false;
		// Side hits seen in search mode are dropped, so they cannot make half of a pass.
		lefthit = false;
		righthit = false;
		mHandler.sendEmptyMessage(1);
	}
	public void stop(){
		if(!recordeflag){return;}
		recordeflag=false;
		searchflag=false;
		soundpool.release();
	}
    public void sensitivity1(int position){  	
		Sensitivity1 = position;  	
    }  
    public void sensitivity2(int position){  	
		Sensitivity2 = position;  	
    }  	
	/**
	 * Enters search mode and posts message 2; the array is stored after posting, but the loop
	 * waits 500 ms before its first check.
	 */
	public void setdata_center(int[] data_center_) {
		searchflag=true;
		searchstopflag = false;
		mHandler.sendEmptyMessage(2);
		data_center = data_center_;
	}
	public void setdata_left(int[] data_left_) {
		searchflag=true;
		searchstopflag = false;
		mHandler.sendEmptyMessage(2);
		data_left = data_left_;
	}	
	/**
	 * Only arms the right side for checks in non-zero mode; it starts no loop itself.
	 */
	public void setdata_right(int[] data_right_) {
		rightflag = true;
		data_right = data_right_;
	}	
	public void set_mode(int mode_){
		mode = mode_;
	}
	/**
	 * The search methods return at once while this is set; setdata_center or setdata_left clears
	 * it.
	 */
	public void searchstop(){
		searchstopflag = true;
	}
	/**
	 * Puts the recorded in clip into slot 4, replacing the bundled sound played for a
	 * right-to-left pass.
	 */
	public void set_in(){
		File outputDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DCIM).getPath() +SOFT_NAME_DIRECTORY+"Voice/");
		SOUND[4] = soundpool.load(outputDir + "/in_voice.3gp", 1);
	}
	public void set_out(){
		File outputDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DCIM).getPath() +SOFT_NAME_DIRECTORY+"Voice/");
		SOUND[5] = soundpool.load(outputDir + "/out_voice.3gp", 1);
	}
}
