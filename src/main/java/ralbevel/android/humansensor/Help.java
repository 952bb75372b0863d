/*
 * Shows a full-screen WebView that loads a bundled HTML guide: the Japanese page only when the
 * default locale equals Locale.JAPAN, and the English page for every other locale.
 */
package ralbevel.android.humansensor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.util.Locale;

/* ---------------------------------------------
	概説の表示
---------------------------------------------*/

public class Help extends Activity {
    WebView webView;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		webView=new WebView(this);
		webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		setContentView(webView);
		
		Locale locale = Locale.getDefault();
    	// Locale.equals compares language, country and variant, so a plain "ja" locale without the
    	// JP country gets the English page.
    	if (Locale.JAPAN.equals(locale)) {
    		webView.loadUrl("file:///android_asset/guide.html");
    	} else {
    		webView.loadUrl("file:///android_asset/guide_en.html");
    	}
	}

}
