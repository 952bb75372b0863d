/*
 * Main settings screen: it reads the saved mode, two sensitivity levels and two voice flags from a
 * private SharedPreferences file, shows them in two five-level spinners and a two-button radio
 * group, and writes each change back right away. The start button sends the spinner positions, the
 * dark checkbox and the mode to Recorder with request code 0. The help button opens Help, also
 * with code 0, and the audio button opens AudioSet with code 1. onActivityResult reloads the voice
 * flags after code 1. The ad banner follows the activity lifecycle, and the camera, audio and
 * storage permissions are requested together if any one is missing.
 */
package ralbevel.android.humansensor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Spinner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class HumanSensor extends Activity {

	private AdView mAdView;
	
	private Button button01, button02, button03;
	private Spinner mSpinner1, mSpinner2;
	private CheckBox checkBox1;
	/**
	 * Spinner positions 0..4 (low to high), the same values stored under SENSITIVITY1 and
	 * SENSITIVITY2.
	 */
	private int sensitivity1, sensitivity2;
	private ImageView mImageView;
	/**
	 * Copies of IN_VOICE and OUT_VOICE, loaded in onCreate and reloaded when the audio settings
	 * screen returns.
	 */
	private boolean in_voice=false, out_voice=false;
	private RadioButton radio1,radio2;
	private Resources resources;
	
	/**
	 * Every preference read and write in this activity uses this name with MODE_PRIVATE.
	 */
	static final public String PREFERENCES_FILE_NAME = "PreferencesFile";
	
	/**
	 * 0 checks radio1 and 1 checks radio2; stored under MODE and sent to Recorder.
	 */
	private int mode;
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView adds content; the icon itself is
		// set a few lines below.
		requestWindowFeature(Window.FEATURE_LEFT_ICON); 
		setContentView(R.layout.main);

		// Keeps the display on while this screen is visible, and makes the volume keys control the
		// music stream.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,R.drawable.ic_launcher);
		resources = this.getResources();
		
		mAdView = (AdView) this.findViewById(R.id.ad_view);
		// Registers the emulator as a test device so it gets test ads.
		AdRequest adRequest = new AdRequest.Builder()
	    	.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	    	.build();
		mAdView.loadAd(adRequest);
		
		// 設定の読み出し
		SharedPreferences pref;
		pref = this.getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
		// Defaults when nothing is saved: mode 0, both sensitivities 2 (the middle label), and
		// voices off.
		mode=pref.getInt("MODE",0);
		sensitivity1=pref.getInt("SENSITIVITY1", 2);
		sensitivity2=pref.getInt("SENSITIVITY2", 2);
		in_voice=pref.getBoolean("IN_VOICE",false);
		out_voice=pref.getBoolean("OUT_VOICE",false);
		
		//人の顔
		mImageView = (ImageView) findViewById( R.id.ImageView01 );
		mImageView.setImageResource( R.drawable.humansensor );

		// ボタン
		button01=(Button) findViewById(R.id.Button01);
		button01.setOnClickListener(new OnClickListener(){
			public void onClick(View view){
				// Starts Recorder and saves both spinner positions, so the values sent match the
				// stored ones: positions 3 and 1 go out and are saved as SENSITIVITY1=3 and
				// SENSITIVITY2=1.
				Thread thread=new Thread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(HumanSensor.this, Recorder.class);
						intent.putExtra("SENSITIVITY1", mSpinner1.getSelectedItemPosition());
						intent.putExtra("SENSITIVITY2", mSpinner2.getSelectedItemPosition());
						intent.putExtra("DARK", checkBox1.isChecked());
						intent.putExtra("MODE", mode);
						// Request code 0 makes onActivityResult call System.gc() when Recorder
						// finishes.
						startActivityForResult(intent,0);

						SharedPreferences pref = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
						SharedPreferences.Editor editor = pref.edit();
						editor.putInt("SENSITIVITY1", mSpinner1.getSelectedItemPosition());
						editor.putInt("SENSITIVITY2", mSpinner2.getSelectedItemPosition());
						editor.commit();
					}
				});
				thread.start();				
			}
		});

		button02=(Button) findViewById(R.id.Button02);
		button02.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				//概説の表示
				Intent intent = new Intent(HumanSensor.this, Help.class);
				// Also uses code 0, so returning from the guide triggers the same gc call.
				startActivityForResult(intent,0);				
			}
		});
		button03=(Button) findViewById(R.id.Button03);
		button03.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				//音声の設定
				Intent intent = new Intent(HumanSensor.this, AudioSet.class);
				// Code 1 makes onActivityResult reload the voice flags.
				startActivityForResult(intent,1);				
			}
		});//ここまで

		//チェックボタン
		checkBox1=(CheckBox) findViewById(R.id.CheckBox01);
		// The dark option always starts unchecked; it is never saved, only sent to Recorder.
		checkBox1.setChecked(false);
		//セレクトボックス（１）
		mSpinner1 = (Spinner) findViewById(R.id.Spinner01);
	    ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
	    adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    // Five labels, so positions run 0..4 and the stored default 2 selects "middle".
	    String[] spin1=new String[]{(String)resources.getText(R.string.low),(String)resources.getText(R.string.slightly_low),(String)resources.getText(R.string.middle),(String)resources.getText(R.string.slightly_high),(String)resources.getText(R.string.high)};
	    for(int i=0;i<spin1.length;i++){
	    	adapter1.add(spin1[i]);
	    }
	    mSpinner1.setAdapter(adapter1);
	    mSpinner1.setSelection(sensitivity1);
	    
	    mSpinner1.setOnItemSelectedListener( new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int pos,long id) {
				// Saves each new selection at once, so the level survives a restart even if
				// Recorder is never started.
				sensitivity1=pos;

				SharedPreferences pref = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putInt("SENSITIVITY1", sensitivity1);
				editor.commit();		
			}
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
	    //セレクトボックス（２）
		mSpinner2 = (Spinner) findViewById(R.id.Spinner02);
	    ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
	    adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    // The same five labels as the first spinner, so both levels use the same 0..4 scale.
	    String[] spin2=new String[]{(String)resources.getText(R.string.low),(String)resources.getText(R.string.slightly_low),(String)resources.getText(R.string.middle),(String)resources.getText(R.string.slightly_high),(String)resources.getText(R.string.high)};
	    for(int i=0;i<spin2.length;i++){
	    	adapter2.add(spin2[i]);
	    }
	    mSpinner2.setAdapter(adapter2);
	    mSpinner2.setSelection(sensitivity2);
	    
	    mSpinner2.setOnItemSelectedListener( new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int pos,long id) {
				sensitivity2=pos;

				SharedPreferences pref = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putInt("SENSITIVITY2", sensitivity2);
				editor.commit();		
			}
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
	    //ラジオボタン
		radio1=(RadioButton)findViewById(R.id.radio1);
		radio2=(RadioButton)findViewById(R.id.radio2);
		// Only stored values 0 and 1 check a button; any other value leaves both unchecked while
		// mode keeps that value.
		switch(mode){
		case(0):
			radio1.setChecked(true);
			break;
		case(1):
			radio2.setChecked(true);
			break;
		}
		
		RadioGroup radioGroup=(RadioGroup)findViewById(R.id.radioGroup1);
        // The listener is added after the saved button is checked, so restoring the state does not
        // trigger a write.
        radioGroup.setOnCheckedChangeListener( new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
            	// A checkedId that matches neither button leaves mode unchanged, but mode is still
            	// written.
            	if (radio1.getId() == checkedId) {
            		mode=0;
				} else if (radio2.getId() == checkedId){
					mode=1;
				}
				
				SharedPreferences pref = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putInt("MODE", mode);
				editor.commit();
            }
        });//ここまで

		//パーミッション
		int permissionCheck1 = ActivityCompat.checkSelfPermission(this, 
                android.Manifest.permission.CAMERA);
		int permissionCheck2 = ActivityCompat.checkSelfPermission(this, 
                android.Manifest.permission.RECORD_AUDIO);
        int permissionCheck3 = ActivityCompat.checkSelfPermission(this, 
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
 
        // 権限の確認
        if (permissionCheck1 != PackageManager.PERMISSION_GRANTED || permissionCheck2 != PackageManager.PERMISSION_GRANTED || permissionCheck3 != PackageManager.PERMISSION_GRANTED) {
            // 許可されていない時
        	ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.CAMERA,android.Manifest.permission.RECORD_AUDIO,android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, // 要求する権限（複数指定可）
                    REQUEST_PERMISSION);
        }
	}

	@Override
	protected void onPause() {
		// The ad is paused before super.onPause and destroyed before super.onDestroy, and resumed
		// only after super.onResume.
		mAdView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mAdView.resume();
	}

	@Override
	protected void onDestroy() {
		mAdView.destroy();
		super.onDestroy();
	}

	// 結果の受け取り
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Code 0 comes from both Recorder and Help; resultCode and data are not read in either
		// branch.
		if(requestCode==0){
			System.gc();
		} else if(requestCode==1){
			SharedPreferences pref;
			pref = this.getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
			// Rereads the flags so the fields match what is stored once the audio settings screen
			// closes.
			in_voice=pref.getBoolean("IN_VOICE",false);
			out_voice=pref.getBoolean("OUT_VOICE",false);
		}
	}
	
	/**
	 * Request code passed to requestPermissions.
	 */
	private static final int REQUEST_PERMISSION = 200;
}
