/*
 * Records and replays two microphone clips, one for "in" and one for "out", and stores for each
 * whether it should be used. The radio group sets in_flag, and every other control reads it to
 * pick the clip's file name, labels and preference key. The record button toggles between
 * recordingStart and recordingStop and disables the listen button in between. The listen button
 * loads the chosen file into the SoundPool and plays it through mHandler. The use checkbox writes
 * IN_VOICE or OUT_VOICE to PreferencesFile, and onCreate reads those keys back.
 */
package ralbevel.android.humansensor;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.File;
import java.io.IOException;

public class AudioSet extends Activity
{
	/**
	 * True only between a successful start of mRecorder and the next stop, so repeated start or
	 * stop calls are ignored.
	 */
	private boolean isRecording = false;
	private Button button01, button03;
	private RadioButton radio1, radio2;
	private CheckBox checkBox1, checkBox2;
	/**
	 * True while the record button shows its stop label; the next tap then stops the recording
	 * instead of starting one.
	 */
	private boolean in_toggle = false;
	/**
	 * Selects the clip that every control acts on: true for the in clip, false for the out clip.
	 */
	private boolean in_flag = true;
	private boolean in_voice = false;
	private boolean out_voice = false;
	private SoundPool soundpool;
	/**
	 * Sample ids from soundpool.load; each listen tap loads the file again and overwrites the id
	 * for the current clip.
	 */
	private int SOUND_IN, SOUND_OUT;
	
	private MediaRecorder mRecorder;
    public static final String SOFT_NAME = "HumanSensor";
    public static final String SOFT_NAME_DIRECTORY = "/HumanSensor/";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_set);
	    // Sends the hardware volume keys to the music stream, which is the stream the SoundPool
	    // plays on.
	    setVolumeControlStream
	    (AudioManager.STREAM_MUSIC);
	    
        // At most one stream plays at once in this pool.
        soundpool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

	    SharedPreferences data = getSharedPreferences("PreferencesFile",MODE_PRIVATE);
	    // Missing keys read as false, so on first launch neither recorded clip is marked for use.
	    in_voice=data.getBoolean("IN_VOICE",false);
	    out_voice=data.getBoolean("OUT_VOICE",false);

		button01 = (Button)findViewById(R.id.in_button);
		button01.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
			    // Without microphone permission the tap only requests it with request code 1;
			    // recording starts on a later tap once permission is granted.
			    if (ActivityCompat.checkSelfPermission(AudioSet.this,
			            Manifest.permission.RECORD_AUDIO) !=
			                    PackageManager.PERMISSION_GRANTED) {
			        ActivityCompat.requestPermissions(AudioSet.this,
			                new String[]{Manifest.permission.RECORD_AUDIO}, 1);
			    } else {
					if(!in_toggle){
	                    in_toggle = true;
	                    if (in_flag){
	    					button01.setText(getText(R.string.in_stop));
	                    }else{
	    					button01.setText(getText(R.string.out_stop));                    	
	                    }
						// Listening is blocked while the clip is being written.
						button03.setEnabled(false);
	                          
						File file = new File(getApplicationContext().
							    getExternalFilesDir(Environment.DIRECTORY_DCIM).getPath() +
							    SOFT_NAME_DIRECTORY);
			            try {
							// mkdir makes one level only, so the app folder is made before its
							// Voice subfolder; a SecurityException is ignored here.
							if(file.exists()==false){
								file.mkdir();
			            	}
			            } catch(SecurityException e){
			            	
			            }
	
						file = new File(getApplicationContext().
							    getExternalFilesDir(Environment.DIRECTORY_DCIM).getPath() +
							    SOFT_NAME_DIRECTORY+"Voice/");
			            try {
							if(file.exists()==false){
								file.mkdir();}
			            } catch(SecurityException e){
			            }
						String path;
		                if (in_flag){
		                	path = file.getAbsolutePath()+"/in_voice.3gp";
		                }else{
		                	path = file.getAbsolutePath()+"/out_voice.3gp";
		                }
						recordingStart(path);
						if(!isRecording){
							// Nothing records when prepare or start failed, so the controls go back.
							in_toggle = false;
							button01.setText(getText(in_flag ? R.string.in_record : R.string.out_record));
							button03.setEnabled(true);
						}
	                } else {
	                    in_toggle = false;
						recordingStop();
	                    if (in_flag){
	    					button01.setText(getText(R.string.in_record));
	                    }else{
	    					button01.setText(getText(R.string.out_record));
	                    }
						button03.setEnabled(true);
					}
			    }
			}
	    });

		button03 = (Button)findViewById(R.id.in_listen);
		button03.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				File file = new File(getApplicationContext().
					    getExternalFilesDir(Environment.DIRECTORY_DCIM).getPath() +
					    SOFT_NAME_DIRECTORY+"Voice/");
                // Loading again on every tap picks up a newly recorded clip, and the new sample id
                // replaces the old one.
                if (in_flag){
                	SOUND_IN = soundpool.load(file + "/in_voice.3gp", 1);
                }else{
                	SOUND_OUT = soundpool.load(file + "/out_voice.3gp", 1);
                }
                
                if (in_flag){
                	// The worker thread only posts message 0 or 1; the playing itself happens in
                	// mHandler on the main thread.
                	new Thread(new Runnable(){
	                	public void run(){
	                    	mHandler.sendEmptyMessage(0);
	                	}
	                }).start();
                } else {
                	new Thread(new Runnable(){
	                	public void run(){
	                    	mHandler.sendEmptyMessage(1);
	                	}
	                }).start();
                }
			}
	    });
		
		radio1 = (RadioButton)findViewById(R.id.radio1);
		radio2 = (RadioButton)findViewById(R.id.radio2);
		RadioGroup radioGroup1 =
			(RadioGroup) findViewById(R.id.radioGroup1);
		radioGroup1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Switching the selection only relabels the controls and shows the stored choice
                // for that clip; nothing is recorded or saved here. While recording, the record button
                // keeps its stop label, since its next tap stops that recording.
                if (radio1.getId() == checkedId){
                	in_flag = true;
					if(!in_toggle)button01.setText(getText(R.string.in_record));
					button03.setText(getText(R.string.in_play));
					checkBox1.setText(getText(R.string.in_record_use));
					checkBox1.setChecked(in_voice);                	
                } else if (radio2.getId() == checkedId){
                	in_flag = false;
					if(!in_toggle)button01.setText(getText(R.string.out_record));
					button03.setText(getText(R.string.out_play));
					checkBox1.setText(getText(R.string.out_record_use));
					checkBox1.setChecked(out_voice);                	
                }
		    }
		});
		
		checkBox1 = (CheckBox)findViewById(R.id.CheckBox01);
		checkBox1.setChecked(in_voice);
		checkBox1.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
        	    SharedPreferences data = getSharedPreferences("PreferencesFile",MODE_PRIVATE);
        	    Editor editor = data.edit();
        	    // The box's state is saved under the key of the selected clip and kept in the
        	    // field, so switching the radio group can show it again.
        	    if (in_flag){
        	    	in_voice = checkBox1.isChecked();
        	    	editor.putBoolean("IN_VOICE",in_voice);
        	    }else{
        	    	out_voice = checkBox1.isChecked();
        	    	editor.putBoolean("OUT_VOICE",out_voice);
        	    	
        	    }
        	    // commit writes synchronously, so the value is stored before the click handler
        	    // returns.
        	    editor.commit();
            }
        });
		
	}
	/**
	 * Built with the activity on the main thread, so handleMessage runs there; what 0 plays the in
	 * clip and 1 plays the out clip.
	 */
	private Handler mHandler = new Handler() {
        @Override
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				try {
					// This one-second pause blocks the main thread and gives the asynchronous load
					// started by the listen tap time to finish before play.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		        soundpool.play(SOUND_IN, 1, 1, 0, 0, 1);
			}else if(msg.what == 1){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		        soundpool.play(SOUND_OUT, 1, 1, 0, 0, 1);
			}
		}
	};

	
	/**
	 * The setters run in the order MediaRecorder needs: source, format, encoder and output file,
	 * then prepare and start. The result is a 3GP file with AMR narrowband audio from the
	 * microphone.
	 */
	public void recordingStart(String path){
		if(isRecording){return;}
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRecorder.setOutputFile(path);
		
		try {
			mRecorder.prepare();
			mRecorder.start();
			// Set only after a successful start; if prepare or start throws, the flag stays false,
			// the recorder is released here and recordingStop does nothing.
			isRecording = true;
		} catch (RuntimeException e) {
			e.printStackTrace();
			mRecorder.release();
		} catch (IOException e) {
			e.printStackTrace();
			mRecorder.release();
		}
	}

	/**
	 * Releases the recorder whether or not stop succeeded, then clears the flag so a new recording
	 * can start.
	 */
	public void recordingStop(){
		if(!isRecording){return;}
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// stop throws when nothing was captured yet, as on a tap right after start.
			e.printStackTrace();
		}
		mRecorder.release();
		isRecording = false;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends any unfinished recording so the recorder is released along with the activity.
		recordingStop();
		soundpool.release();
	}
}
