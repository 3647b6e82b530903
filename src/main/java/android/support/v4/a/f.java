/*
 * Shows the details of the playlist entry picked in m, reading the static m.item, m.itemBitmap and
 * m.bgBitmap that m.onClick fills just before it launches this activity. Because those fields are
 * set before launch and cleared in m.onDestroy, this screen only works while m is alive below it.
 * The background pulses like the list screen's, a banner ad is set up and shown, and the video
 * button passes the entry's video id on to y.
 */
package android.support.v4.a;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.appodeal.ads.Appodeal;

import java.util.ArrayList;
import java.util.List;

public class f extends Activity {

	// BASE
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.full);

		// Scales the background to 1.1 on both axes and back, endlessly, with each pass taking
		// 3000 ms; both animators share one set so the aspect ratio stays fixed.
		List<Animator> anim_list = new ArrayList<Animator>();
		ObjectAnimator anim = ObjectAnimator.ofFloat(findViewById(R.id.bg), "scaleX", 1.1f);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setRepeatMode(Animation.REVERSE);
		anim_list.add(anim);
		anim = ObjectAnimator.ofFloat(findViewById(R.id.bg), "scaleY", 1.1f);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setRepeatMode(Animation.REVERSE);
		anim_list.add(anim);
		AnimatorSet animStart = new AnimatorSet();
		animStart.playTogether(anim_list);
		animStart.setDuration(3000);
		animStart.start();

		((ImageView) findViewById(R.id.bg)).setImageBitmap(m.bgBitmap);
		((ImageView) findViewById(R.id.imgFull)).setImageBitmap(m.itemBitmap);
		((TextView) findViewById(R.id.txtTitle)).setText(m.item.optJSONObject("snippet").optString("title"));
		((TextView) findViewById(R.id.txtText)).setText(m.item.optJSONObject("snippet").optString("description"));

		// ADS
		Appodeal.disableNetwork(this, "cheetah");
		Appodeal.disableLocationPermissionCheck();
		// The SDK is initialized before the banner view is assigned and the ad shown.
		Appodeal.initialize(this, getString(R.string.appodeal_key), 64);
		Appodeal.setBannerViewId(R.id.banner);
		Appodeal.show(this, 64);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Forwards resume to the ad SDK so the banner of type 64 can be restored when the user
		// returns.
		Appodeal.onResume(this, 64);
	}

	// CLICK
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnVideo:
				// The video id sits under snippet.resourceId, one of the fields that m's item
				// request asks for, and y receives it under the "id" extra.
				startActivity(new Intent(this, y.class).putExtra("id", m.item.optJSONObject("snippet").optJSONObject("resourceId").optString("videoId")));
			break;
		}
	}

}
