/*
 * Builds the main list screen from a public video playlist: one request fetches the playlist's
 * cover image, then a second fetches up to 20 entries and inflates one row for each entry that has
 * thumbnails. Network work runs in chained AsyncTasks, LOAD_INFO then LOAD_ITEMS, with image tasks
 * started from each and tracked so onDestroy can cancel them and recycle their bitmaps. A tapped
 * row stores its JSON and thumbnail in static fields that f reads, and interstitial-style ads are
 * shown on row taps, on return from f and on exit.
 */
package android.support.v4.a;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appodeal.ads.Appodeal;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class m extends Activity {

	SharedPreferences sp;
	ProgressDialog pd;

	/**
	 * Static so f can read the tapped entry without extras; all four are nulled in onDestroy.
	 */
	static JSONArray items;
	static JSONObject item;
	static Bitmap itemBitmap, bgBitmap;

	/**
	 * Holds whichever of LOAD_INFO or LOAD_ITEMS is current, so onDestroy cancels the running one.
	 */
	AsyncTask request;
	List<AsyncTask> imageRequests = new ArrayList<AsyncTask>();
	List<Bitmap> destroyBitmaps = new ArrayList<Bitmap>();

	/**
	 * backTime starts at 100, far below any current epoch time, so the first back press always
	 * shows the exit toast.
	 */
	Toast toast; long backTime = 100;

	// BASE
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Hidden until LOAD_ITEMS has built the list.
		findViewById(R.id.lineBottom).setVisibility(View.INVISIBLE);

		sp = PreferenceManager.getDefaultSharedPreferences(this);

		// Not cancellable, so it stays up from LOAD_INFO.onPreExecute until
		// LOAD_ITEMS.onPostExecute dismisses it.
		pd = new ProgressDialog(this);
		pd.setCanceledOnTouchOutside(false);
		pd.setCancelable(false);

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

		// Picks a background index once per install: round(random*6) gives 0 to 6, with 0 and 6
		// each half as likely as the others, e.g. 0.45*6=2.7 rounds to 3 and loads "bg3.jpg".
		if (!sp.contains("bg")) sp.edit().putInt("bg", (int) Math.round(Math.random() * 6)).commit();
		// Posted so it runs after layout, when root has a real size; a width and height of 0 would
		// make the asset task decode at full size.
		findViewById(R.id.bg).post(new Runnable() {
			public void run () {
				imageRequests.add(new LOAD_IMAGE_FROM_ASSETS().execute(findViewById(R.id.bg), "bg" + sp.getInt("bg", 0) + ".jpg", null, findViewById(R.id.root).getWidth(), findViewById(R.id.root).getHeight()));
			}
		});

		// Starts the request chain only when a connected network exists.
		if (isOnline()) request = new LOAD_INFO().execute();
		else TOAST(R.string.error_inet);

		// ADS
		Appodeal.disableNetwork(this, "cheetah");
		Appodeal.disableLocationPermissionCheck();
		Appodeal.initialize(this, getString(R.string.appodeal_key), 193);
		Appodeal.setBannerViewId(R.id.banner);
		Appodeal.show(this, 64);

		// Shows a loaded ad, if any, at launch.
		ADS();

	}

	@Override
	public void onResume() {
		super.onResume();
		Appodeal.onResume(this, 64);
	}

	// ACTIVITY RESULT
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 comes only from the row tap in onClick, so returning from f shows an ad.
		if (requestCode == 0) ADS();
	}
	
	// BACK
	public void onBackPressed () {
		// Two presses within 1000 ms exit: a press at 5000 sets backTime and toasts, and a press
		// at 5600 (600 ms later) shows an ad and finishes.
		long t = System.currentTimeMillis();
		if (t - backTime > 1000) {
			backTime = t;
			TOAST(R.string.exit);
		} else {
			ADS();
			super.onBackPressed();
		}
	}

	// FINISH
	@Override
	protected void onDestroy() {
		// Image tasks are cancelled before their bitmaps are recycled, and the statics are cleared
		// so f's shared state does not outlive this screen.
		for (AsyncTask t : imageRequests) t.cancel(true);
		clearBitmaps();
		items = null;
		item = null;
		itemBitmap = null;
		bgBitmap = null;
		if (toast != null) toast.cancel();
		if (request != null) request.cancel(true);
		super.onDestroy();
	}

	// INTERFACE
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.item:
				// The row tag is the entry's index in items, set in LOAD_ITEMS, so it stays
				// correct even when rows without thumbnails were skipped.
				item = items.optJSONObject(Integer.parseInt(v.getTag().toString()));
				// f reuses the row's decoded thumbnail instead of fetching it again; the
				// background bitmap is captured only once.
				itemBitmap = ((BitmapDrawable) ((ImageView) v.findViewById(R.id.thumbnail)).getDrawable()).getBitmap();
				if (bgBitmap == null) bgBitmap = ((BitmapDrawable) ((ImageView) findViewById(R.id.bg)).getDrawable()).getBitmap();
				startActivityForResult(new Intent(this, f.class), 0);
				ADS();
			break;
		}
	}

	// UTILS
	boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = cm.getActiveNetworkInfo();
		return (nInfo != null && nInfo.isConnected());
	}

	void clearBitmaps () {
		// Recycles every bitmap the image tasks decoded, then empties and drops the list.
		for (int i=0; i<destroyBitmaps.size(); i++) {
			destroyBitmaps.get(i).recycle();
			destroyBitmaps.set(i, null);
		}
		destroyBitmaps.clear();
		destroyBitmaps = null;
	}
	
	void TOAST (int mess) {
		if (toast != null) toast.cancel();
		toast = Toast.makeText(this, getString(mess), Toast.LENGTH_SHORT);
		// Centers the text only when the toast provides a view.
		if (toast.getView() != null) ((TextView) ((LinearLayout) toast.getView()).getChildAt(0)).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		toast.show();
	}
	
	void ADS() {
		// Tries ad type 128 first, then type 1; if neither is loaded nothing is shown.
		if (Appodeal.isLoaded(128)) {
			Appodeal.show(this, 128);
		} else if (Appodeal.isLoaded(1)) {
			Appodeal.show(this, 1);
		}
	}
	
	// ASYNC
	class LOAD_INFO extends AsyncTask <Void, Void, String> {
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			// Replaces the dialog's content with a bare spinner, so no message is shown.
			pd.setContentView(new ProgressBar(m.this));
		}
		/**
		 * The fields filter trims the reply to the playlist's title, description and
		 * high-resolution thumbnail URL.
		 */
		protected String doInBackground(Void... args) {
			HttpClient httpclient = new DefaultHttpClient();
			Uri.Builder builder = Uri.parse("https://www.googleapis.com/youtube/v3/playlists").buildUpon();
			builder.appendQueryParameter("key", getString(R.string.youtube_key));
			builder.appendQueryParameter("id", getString(R.string.youtube_playlist));
			builder.appendQueryParameter("part", "snippet");
			builder.appendQueryParameter("fields", "items(snippet/title,snippet/description,snippet/thumbnails/high/url)");
			HttpGet get = new HttpGet(builder.build().toString());
			try {
				HttpResponse response = httpclient.execute(get);
				return EntityUtils.toString(response.getEntity(), "UTF-8");
			} catch (ClientProtocolException e) { } 
			  catch (IOException e) { }
			  catch (Exception e) { }
			// Any failure becomes the sentinel "error", which onPostExecute checks
			// case-insensitively.
			return "error";
		}
		protected void onPostExecute(String data) {
			super.onPostExecute(data);
			if (data.equalsIgnoreCase("error")) {
				TOAST(R.string.error_server);
			} else { 
				try {
					// Takes the snippet of the first entry in the reply's items array.
					JSONObject playlist = new JSONObject(data).getJSONArray("items").optJSONObject(0).optJSONObject("snippet");
					// A size of 0,0 tells the URL task not to scale.
					imageRequests.add(new LOAD_IMAGE_FROM_URL().execute(findViewById(R.id.imgMain), playlist.optJSONObject("thumbnails").optJSONObject("high").optString("url"), null, 0, 0));
				} catch (JSONException e) {
					TOAST(R.string.error_server);
				}
			}
			// LOAD_ITEMS starts whatever the outcome here, so the progress dialog is always
			// dismissed there.
			request = new LOAD_ITEMS().execute();
		}
	}
	
	class LOAD_ITEMS extends AsyncTask <Void, Void, String> {
		protected String doInBackground(Void... args) {
			HttpClient httpclient = new DefaultHttpClient();
			Uri.Builder builder = Uri.parse("https://www.googleapis.com/youtube/v3/playlistItems").buildUpon();
			builder.appendQueryParameter("key", getString(R.string.youtube_key));
			builder.appendQueryParameter("playlistId", getString(R.string.youtube_playlist));
			// Limits the list to at most 20 entries.
			builder.appendQueryParameter("maxResults", "20");
			builder.appendQueryParameter("part", "snippet");
			builder.appendQueryParameter("fields", "items(id,snippet/title,snippet/description,snippet/thumbnails/high/url,snippet/resourceId/videoId)");
			HttpGet get = new HttpGet(builder.build().toString());
			try {
				HttpResponse response = httpclient.execute(get);
				return EntityUtils.toString(response.getEntity(), "UTF-8");
			} catch (ClientProtocolException e) { } 
			  catch (IOException e) { }
			  catch (Exception e) { }
			return "error";
		}
		protected void onPostExecute(String data) {
			super.onPostExecute(data);
			// Dismissed before the error check so the dialog closes on success and failure alike.
			pd.dismiss();
			if (data.equalsIgnoreCase("error")) {
				TOAST(R.string.error_server);
			} else {
				try {
					items = new JSONObject(data).getJSONArray("items");
					View v;
					for (int i=0; i<items.length(); i++) {
						// Reuses the static item as the loop variable; it ends on the last entry,
						// and onClick sets it again before f reads it.
						item = items.optJSONObject(i);
						// Entries with no thumbnails get no row.
						if (item.optJSONObject("snippet").optJSONObject("thumbnails") != null) {
							v = getLayoutInflater().inflate(R.layout.item, null);
							((TextView) v.findViewById(R.id.txt)).setText(item.optJSONObject("snippet").optString("title"));
							imageRequests.add(new LOAD_IMAGE_FROM_URL().execute(v.findViewById(R.id.thumbnail), item.optJSONObject("snippet").optJSONObject("thumbnails").optJSONObject("high").optString("url"), null, 0, 0));
							v.findViewById(R.id.item).setTag(i);
							((ViewGroup) findViewById(R.id.list)).addView(v);
						}
					}
				} catch (JSONException e) {
					TOAST(R.string.error_server);
				}
				// Revealed whenever a reply arrived, even if parsing stopped partway through.
				findViewById(R.id.lineBottom).setVisibility(View.VISIBLE);
				findViewById(R.id.lineBottom).startAnimation(AnimationUtils.loadAnimation(m.this, R.anim.in_alpha));
			}
		}
	}
	
	class LOAD_IMAGE_FROM_URL extends AsyncTask<Object, Void, Bitmap> {
        ImageView img;
        ProgressBar loader;
        protected Bitmap doInBackground(Object... params) {
			// Parameters: [0] target ImageView, [1] URL or asset name, [2] optional ProgressBar,
			// [3] width and [4] height, any objects whose text parses as an int.
			img = (ImageView) params[0];
			if (params[2] != null) loader = (ProgressBar) params[2];
			int width = Integer.parseInt(params[3].toString());
			int height = Integer.parseInt(params[4].toString());
            Bitmap bitmap = null;
			try {
				InputStream in = (InputStream) new URL(String.valueOf(params[1])).getContent();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
				// Scaling is applied only when both target dimensions are non-zero.
				if (width != 0 && height != 0) {
					float ratio = Math.min((float) (width / bitmap.getWidth()), (float) (height / bitmap.getHeight()));
					int newWidth = Math.round(bitmap.getWidth() * ratio);
					int newHeight = Math.round(bitmap.getHeight() * ratio);
					bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
				}
			} catch (IOException e) { }
			// Each decoded bitmap is recorded so clearBitmaps can recycle it in onDestroy.
			if (bitmap != null) destroyBitmaps.add(bitmap);
            return bitmap;
        }
        /**
         * Runs on the UI thread, so the view can be updated directly; a null result leaves the
         * view unchanged.
         */
        protected void onPostExecute(Bitmap result) {
            if (loader != null) loader.setVisibility(View.GONE);
			if (result != null) {
				img.setImageBitmap(result);
				img.startAnimation(AnimationUtils.loadAnimation(m.this, R.anim.in_alpha));
			}
        }
    }
	
	class LOAD_IMAGE_FROM_ASSETS extends AsyncTask<Object, Void, Bitmap> {
        ImageView img;
        ProgressBar loader;
        protected Bitmap doInBackground(Object... params) {
			img = (ImageView) params[0];
			if (params[2] != null) loader = (ProgressBar) params[2];
			int width = Integer.parseInt(params[3].toString());
			int height = Integer.parseInt(params[4].toString());
            Bitmap bitmap = null;
			try {
				// When both sizes are 0 the asset is decoded at full size.
				if (width == 0 && height == 0) {
					InputStream in = getAssets().open(String.valueOf(params[1]));
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				} else {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// The first pass reads only the image's dimensions, without allocating pixels.
					options.inJustDecodeBounds = true;
					InputStream in = getAssets().open(String.valueOf(params[1]));
					BitmapFactory.decodeStream(in, null, options);
					in.close();
					int inSampleSize = 1;
					// Doubles the sample size while both halved sides still exceed the target: a
					// 2000x3000 image for 480x800 gives halves 1000 and 1500, 1500>800 and
					// 1000>480 so size 2, then 750 is not above 800, so it decodes at 1000x1500.
					if (options.outHeight > height || options.outWidth > width) {
						final int halfHeight = options.outHeight / 2;
						final int halfWidth = options.outWidth / 2;
						while ((halfHeight / inSampleSize) > height && (halfWidth / inSampleSize) > width) {
							inSampleSize *= 2;
						}
					}
					options.inSampleSize = inSampleSize;
					options.inJustDecodeBounds = false;
					in = getAssets().open(String.valueOf(params[1]));
					bitmap = BitmapFactory.decodeStream(in, null, options);
					in.close();
				}
			} catch (IOException e) { }
			if (bitmap != null) destroyBitmaps.add(bitmap);
            return bitmap;
        }
        /**
         * Hides the optional loader and fades in the decoded background on the UI thread.
         */
        protected void onPostExecute(Bitmap result) {
            if (loader != null) loader.setVisibility(View.GONE);
			if (result != null) {
				img.setImageBitmap(result);
				img.startAnimation(AnimationUtils.loadAnimation(m.this, R.anim.in_alpha));
			}
        }
    }

}
