/*
 * Loads the YouTube embed page for the video id in the intent extra "id" into a WebView with
 * JavaScript on, and shows that WebView as the whole screen.
 */
package android.support.v4.a;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class y extends Activity {

	// BASE
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView web = new WebView(this);
		web.getSettings().setJavaScriptEnabled(true);
		web.loadUrl("https://www.youtube.com/embed/" + getIntent().getStringExtra("id"));
		setContentView(web);
	}

}
