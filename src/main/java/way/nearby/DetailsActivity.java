/*
 * Shows the details of one place, identified by the "place_id" extra, in a layout built at run
 * time. onCreate first tries the per-place caches in SharedPreferences. When the details cache is
 * empty, PlaceDetailsTask fetches the details in the background and stores photos and reviews
 * under their own keys. Its onPostExecute then calls drawLayout and saves the details. drawLayout
 * reads the three cached lists and fills a photo flipper (swiped through SwipeGestureDetector),
 * text fields, a drive button and a review list. place_id, settings and the current coordinates
 * must be set in onCreate before either path runs, because both read them.
 */
package way.nearby;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import way.common.CommonSettings;
import way.common.ConnectionDetector;
import way.common.GPSTracker;
import way.common.GPlaceApi;
import way.common.JSONParser;
import way.common.ObjectSerializer;

@SuppressWarnings("deprecation")
public class DetailsActivity extends Activity {

    /**
     * Details rows for this place, filled from the cache or by doInBackground; drawLayout shows
     * only the entry at index 0.
     */
    public ArrayList<HashMap<String, String>> placeArrayList;
    public SharedPreferences settings;
    /**
     * Preferences file that holds every per-place cache, each under a CommonSettings prefix
     * followed by place_id.
     */
    public final String PREFS_NAME = "PARSEDATA";
    String place_id;
    RelativeLayout contentPlaceView;
    public int CurrentIndex;
    ConnectionDetector cd;
    View progressbar;

    /**
     * Fixed starting coordinates, kept for distance and navigation when the GPS tracker gives no
     * non-zero reading.
     */
    Double cur_latitude = 22.810904;
    Double cur_longitude = 70.873462;
    
    LayoutInflater mInflater;
    View infView;
    ViewFlipper mFlipper;
    Animation in, out;

    /**
     * One listener shared by every image load, so each URL fades in only on its first display
     * while this activity lives.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    DisplayImageOptions options;
    ImageLoaderConfiguration imgconfig;
    
    private Context mContext;
    private ViewFlipper mViewFlipper;
    private Animation.AnimationListener mAnimationListener;
    /**
     * Built when the field is initialised and fed touches by the flipper's touch listener; its
     * flings act on mViewFlipper, which drawLayout assigns.
     */
    private final GestureDetector detector = new GestureDetector(new SwipeGestureDetector());
    /**
     * Fling thresholds in pixels and pixels per second: a 150 px horizontal fling at 300 px/s
     * flips the photo, while a 100 px one does not.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        mContext = this;
        
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        StorageUtils.getCacheDirectory(this);
        // Loading, empty and failed images all show ic_launcher, and bitmaps are cached in memory
        // and on disk; a rounded displayer with radius 0 draws square corners.
        options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.ic_launcher)
        .showImageForEmptyUri(R.drawable.ic_launcher)
        .showImageOnFail(R.drawable.ic_launcher)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .displayer(new RoundedBitmapDisplayer(0))
        .build();
        imgconfig = new ImageLoaderConfiguration.Builder(this).build();
        // The singleton loader must be initialised before drawLayout calls displayImage.
        ImageLoader.getInstance().init(imgconfig);
        /*
         * Progress Bar
         */
        progressbar = findViewById(R.id.progressBarView);
        // Stays hidden unless PlaceDetailsTask runs, which shows it in onPreExecute and hides it
        // again in onPostExecute.
        progressbar.setVisibility(View.GONE);
        
        contentPlaceView = (RelativeLayout)findViewById(R.id.contentPlaceView);
        cd = new ConnectionDetector(this);
        // Requires the intent to carry extras, since getExtras() is dereferenced directly;
        // place_id keys every cache read and write below.
        place_id = getIntent().getExtras().getString("place_id");
        CurrentIndex = getIntent().getExtras().getInt("position");
        
        GPSTracker gpsTracker = new GPSTracker(this);
        // Zero counts as no reading, and each coordinate is checked on its own: latitude 0 with
        // longitude 70.9 keeps the fallback latitude but takes the GPS longitude.
        if (gpsTracker.canGetLocation()) {
        if(gpsTracker.getLatitude()!=0)
        	cur_latitude = gpsTracker.getLatitude();
        if(gpsTracker.getLongitude()!=0)
        	cur_longitude = gpsTracker.getLongitude();
        } else {
        	// Without location access an alert is shown and both fallback coordinates stay in use.
        	gpsTracker.showSettingsAlert();
        }
        
        /*
         * inflate in view
         */
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// Inflated once with no parent; drawLayout fills it and attaches it to contentPlaceView as
    	// its last step.
    	infView = mInflater.inflate(R.layout.inflector_details,null);
        
        placeArrayList = new ArrayList<HashMap<String,String>>();
        try {
        	// The default is a serialized empty list, so a missing key reads back empty. If
        	// deserializing throws, the assignment is skipped and the empty list from above
        	// remains. Either way an empty result triggers the network fetch.
        	placeArrayList =  (ArrayList<HashMap<String,String>>) ObjectSerializer
                    .deserialize(settings.getString(CommonSettings.PLACE_DETAILS_PREF+place_id,
                            ObjectSerializer
                                    .serialize(new ArrayList<HashMap<String,String>>())));

        } catch (IOException e) {
            e.printStackTrace();
        }
        if (placeArrayList.isEmpty()) {
            new PlaceDetailsTask().execute(false);
        } else {
            // Cache hit: the view is drawn from stored data with no network call.
            drawLayout();
        }

    }
    
        /**
         * Builds the whole details view from the three cached lists, and does nothing when
         * placeArrayList is empty. It is reached once per activity, from onCreate on a cache hit
         * or from onPostExecute after a fetch. Each call appends views to the flipper, to
         * reviewLayout and to contentPlaceView.
         */
        public void drawLayout() {
        	if(!placeArrayList.isEmpty()){
				mViewFlipper = (ViewFlipper)infView.findViewById(R.id.viewFlipper1);
				RelativeLayout.LayoutParams imageParams;
				ImageView imgPhoto;
				String imageUrl;
				GPlaceApi gapi = new GPlaceApi();
				ArrayList<HashMap<String,String>> photoList = new ArrayList<HashMap<String,String>>();
				try {
		        	// Written by PlaceDetailsTask only when the response had photos, so a place
		        	// without photos reads back empty here and the flipper is hidden.
		        	photoList =  (ArrayList<HashMap<String,String>>) ObjectSerializer
		                    .deserialize(settings.getString(CommonSettings.PLACE_PHOTO_PREF+place_id,
		                            ObjectSerializer
		                                    .serialize(new ArrayList<HashMap<String,String>>())));
	
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
				
				if(!photoList.isEmpty()){
					// Each photo gets its own RelativeLayout wrapper holding one ImageView that is
					// 150 dp tall, converted to pixels with the screen density: at density 2.0
					// that is 300 px.
					for(int i=0;i<photoList.size();i++){
						HashMap<String,String> map = photoList.get(i);
						RelativeLayout.LayoutParams imageLayParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
						RelativeLayout imgLayout = new RelativeLayout(this);
						imgLayout.setLayoutParams(imageLayParams);
						
						float d = getResources().getDisplayMetrics().density;
						imgPhoto = new ImageView(this);
						imgPhoto.setScaleType(ScaleType.FIT_CENTER);
						imageParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, ((int)(150 * d)));
						imgPhoto.setLayoutParams(imageParams);
						
						// photo_reference is the value doInBackground stored for each photo entry.
						imageUrl = gapi.getPhotoUrl(320, 0, map.get("photo_reference"));
						ImageLoader.getInstance().displayImage(imageUrl, imgPhoto, options, animateFirstListener);
	
						imgLayout.addView(imgPhoto);
						mViewFlipper.addView(imgLayout);
					}
					// Returning true makes the flipper consume every touch; the detector turns
					// horizontal flings into a next or previous flip.
					mViewFlipper.setOnTouchListener(new OnTouchListener(){
    					public boolean onTouch(View v, MotionEvent event) {
	    					detector.onTouchEvent(event);
	    					return true;
	    				}
    				});
    				// Flips on its own every 3000 ms; a swipe changes the in and out animations
    				// used for later flips too.
    				mViewFlipper.setAutoStart(true);
    				mViewFlipper.setFlipInterval(3000);
    				mViewFlipper.startFlipping();
	
    				// onFling attaches this listener to each new in-animation; its callbacks do
    				// nothing.
    				mAnimationListener = new Animation.AnimationListener() {
    					public void onAnimationEnd(Animation animation) {}
    					public void onAnimationRepeat(Animation animation) {}
    					public void onAnimationStart(Animation animation) {}
    				};
				}else{
					// No cached photos: the flipper takes no space.
					mViewFlipper.setVisibility(View.GONE);
				}
		  	HashMap<String,String> map = placeArrayList.get(0);
		  	
		  	ImageView imgIcon = (ImageView) infView.findViewById(R.id.postThumb);
		  	ImageLoader.getInstance().displayImage(map.get("icon"), imgIcon, options, animateFirstListener);
		  	
			TextView txtDistance = (TextView) infView.findViewById(R.id.txtDistance);
			// lat and lng were stored as strings, so they are parsed back here; the result is
			// rounded to two decimals, so 1.23456 shows as "1.23".
			txtDistance.setText("Distance : "+String.format("%.2f", gapi.getDistance(cur_latitude, cur_longitude, Double.parseDouble(map.get("lat")), Double.parseDouble(map.get("lng")))));
			
			TextView txtRating = (TextView)infView.findViewById(R.id.txtRating);
			// doInBackground adds "rating" only when the response has one, so the field is hidden
			// otherwise; the other text fields always get a value, "" when absent.
			if(map.containsKey("rating"))
				txtRating.setText("Rating : "+map.get("rating"));
			else
				txtRating.setVisibility(View.GONE);
			
			TextView txtTitle = (TextView) infView.findViewById(R.id.title);
			txtTitle.setText(map.get("name"));
			// The place name also becomes the action bar title.
			getActionBar().setTitle(map.get("name"));
			
			TextView txtVicinity = (TextView) infView.findViewById(R.id.vicinity);
			txtVicinity.setText(map.get("vicinity"));
			
			TextView txtTypes = (TextView) infView.findViewById(R.id.types);
			txtTypes.setText(map.get("types"));
			
			TextView txtAddress = (TextView) infView.findViewById(R.id.txtAddress);
			txtAddress.setText(map.get("formatted_address"));
			
			TextView txtPhone = (TextView) infView.findViewById(R.id.txtPhone);
			txtPhone.setText(map.get("international_phone_number"));
			
			LinearLayout btnDrive = (LinearLayout) infView.findViewById(R.id.btnDriveto);

			// Final copies so the click listener below can capture them.
			final String dLat = map.get("lat");
			final String dLng = map.get("lng");
			btnDrive.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The start point uses the current coordinate fields as they are at click
					// time, and the destination uses the place's stored lat and lng.
					String navigationUrl = "http://maps.google.com/maps?saddr=@"+cur_latitude + "," + cur_longitude+"&daddr=@"+ dLat + "," + dLng; 
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(navigationUrl));
					startActivity(intent);
				}
			});
			// Written by doInBackground only when the response had reviews; otherwise this reads
			// back empty and no review rows are added.
			ArrayList<HashMap<String,String>> commentList = new ArrayList<HashMap<String,String>>();
			try {
	        	commentList =  (ArrayList<HashMap<String,String>>) ObjectSerializer
	                    .deserialize(settings.getString(CommonSettings.PLACE_REVIEWS_PREF+place_id,
	                            ObjectSerializer
	                                    .serialize(new ArrayList<HashMap<String,String>>())));
	
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
			LinearLayout reviewLayout = (LinearLayout)infView.findViewById(R.id.reviewLayout);
				if(!commentList.isEmpty()){
					for(int i=0;i<commentList.size();i++){
				    	// One row is inflated per review with no parent, then appended to
				    	// reviewLayout in list order.
				    	View convertView = mInflater.inflate(R.layout.review_list_item,null);
						HashMap<String,String> cmap = commentList.get(i);
						TextView ctxtTime = (TextView) convertView.findViewById(R.id.txtTime);
						
						// time is in seconds since 1970.
						ctxtTime.setText(DateFormat.getDateInstance().format(new Date(Integer.parseInt(cmap.get("time")) * 1000L)));
						TextView ctxtRating = (TextView)convertView.findViewById(R.id.txtRating);
						// Reviews fetched here always carry "rating", so this check only matters
						// for entries stored without one.
						if(cmap.containsKey("rating"))
							ctxtRating.setText("Rating : "+cmap.get("rating"));
						else
							ctxtRating.setVisibility(View.GONE);
						
						TextView ctxtTitle = (TextView) convertView.findViewById(R.id.title);
						ctxtTitle.setText(cmap.get("author_name"));
						
						TextView ctxtComment = (TextView) convertView.findViewById(R.id.comment);
						ctxtComment.setText(cmap.get("text"));
					
						reviewLayout.addView(convertView);
						// author_url is "" when the review had none; the row still opens
						// WebviewActivity with that value.
						final String author_url = cmap.get("author_url"); 
						convertView.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(DetailsActivity.this,WebviewActivity.class);
								intent.putExtra("url", author_url);
								startActivity(intent); 
							}
						});
					}
				}
			
			// Attached only after every field and row is filled, so the view appears complete.
			contentPlaceView.addView(infView);
        	}
        }
        
       
    
    /**
     * Fetches and parses one place in the background. The result travels through placeArrayList
     * and the photo and review caches, not through the return value, which is always null.
     */
    public class PlaceDetailsTask extends
            AsyncTask<Boolean, Void, ArrayList<HashMap<String,String>>> {
        JSONParser jParser;
        JSONObject json;
        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the background work starts.
            progressbar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> result) {

        	// Runs on the UI thread after doInBackground filled placeArrayList and saved photos
        	// and reviews, so drawLayout can read all three. If the fetch failed, the list is
        	// still empty: nothing is drawn (doInBackground has shown why) and an empty list is
        	// saved, so the next open fetches again.
        	drawLayout();
        	try {
                // The details cache is written only after drawing, while the photo and review
                // caches were already written during doInBackground.
                settings.edit()
                        .putString(CommonSettings.PLACE_DETAILS_PREF+place_id,
                                ObjectSerializer.serialize(placeArrayList)).commit();
            } catch (IOException e) {
                e.printStackTrace();
            }
            progressbar.setVisibility(View.GONE);
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled(ArrayList<HashMap<String, String>> result) {
            super.onCancelled(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Builds one map from the "result" object. Optional text fields default to "", so
         * drawLayout never sets null text. Photos and reviews are parsed into lists and saved to
         * their own keys. Any missing required field throws, ends the parse and leads to the error
         * toast.
         */
        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(
                Boolean... params) {
            try {
                jParser = new JSONParser();
                // Offline: only a toast is shown, placeArrayList stays empty and nothing is drawn.
                if (cd.isConnectingToInternet()) {
                	GPlaceApi gapi = new GPlaceApi();
                    String jurl = gapi.getDetailsApi(place_id, "");
                    
                    json = jParser.getJSONFromUrl(jurl);
                    // A reply without "result", "geometry" or "location" throws here and jumps to
                    // the catch below.
                    JSONObject c = json.getJSONObject("result");
                    JSONObject geometry = c.getJSONObject("geometry");
                    JSONObject geometry_location = geometry.getJSONObject("location");
                    // Storing each json item in variable
                    HashMap<String,String> map = new HashMap<String, String>();
                    if(!c.isNull("formatted_address"))
                    	map.put("formatted_address", c.getString("formatted_address"));
                    else
                    	map.put("formatted_address", "");
                    
                    // name, place_id, lat, lng, reference and icon are required; getString throws
                    // when any is missing.
                    map.put("name", c.getString("name"));
                    map.put("place_id", c.getString("place_id"));
                    map.put("lat", geometry_location.getString("lat"));
                    map.put("lng", geometry_location.getString("lng"));
                    map.put("reference", c.getString("reference"));
                    
                    if(!c.isNull("rating"))
                    	map.put("rating", c.getString("rating"));
                    
                    map.put("icon", c.getString("icon"));
                    
                    if(!c.isNull("international_phone_number"))
                    	map.put("international_phone_number", c.getString("international_phone_number"));
                    else
                    	map.put("international_phone_number", "");
                    
                    if(!c.isNull("vicinity"))
                    	map.put("vicinity", c.getString("vicinity"));
                    else
                    	map.put("vicinity","");
                    
                    JSONArray typesArray = c.getJSONArray("types");
                    String types = "";
                    // Joins the types with " / " between them: ["cafe","food"] becomes "cafe /
                    // food", and an empty array gives "".
                    for(int j=0;j<typesArray.length();j++){
                    	types = types + typesArray.get(j);
                    	if(j < typesArray.length() -1)
                    		types = types + " / "; 
                    }
                    map.put("types", types);
                    
                    // Saved only when the reply has photos; each entry keeps its height, width,
                    // attribution text and photo_reference.
                    if(!c.isNull("photos")){
                    	JSONArray photos = c.getJSONArray("photos");
                    	ArrayList<HashMap<String,String>> photoList = new ArrayList<HashMap<String,String>>();
                    	for(int j=0;j<photos.length();j++){
                    		JSONObject cphoto = photos.getJSONObject(j);
                    		HashMap<String, String> pmap = new HashMap<String, String>();
                    		pmap.put("photo_height", cphoto.getString("height"));
                    		pmap.put("photo_width", cphoto.getString("width"));
                    		pmap.put("photo_attr", cphoto.getString("html_attributions"));
                    		pmap.put("photo_reference", cphoto.getString("photo_reference"));
                    		photoList.add(pmap);
                    	}
                    	settings.edit()
                        .putString(CommonSettings.PLACE_PHOTO_PREF+place_id,
                                ObjectSerializer.serialize(photoList)).commit();
                    }
                    if(!c.isNull("reviews")){
                    	JSONArray reviews = c.getJSONArray("reviews");
                    	ArrayList<HashMap<String,String>> reviewsArrayList = new ArrayList<HashMap<String,String>>();
                    	for(int j=0;j<reviews.length();j++){
                    		JSONObject creview = reviews.getJSONObject(j);
                    		HashMap<String, String> rmap = new HashMap<String, String>();
                    		rmap.put("author_name", creview.getString("author_name"));
                    		// A missing author_url is stored as "" so the row's click handler
                    		// always gets a string.
                    		if(creview.isNull("author_url"))
                    			rmap.put("author_url", "");
                    		else
                    			rmap.put("author_url", creview.getString("author_url"));
                    		// rating, text and time are required for each review; one malformed
                    		// review throws and abandons the whole fetch.
                    		rmap.put("rating", creview.getString("rating"));
                    		rmap.put("text", creview.getString("text"));
                    		rmap.put("time",creview.getString("time"));
                    		reviewsArrayList.add(rmap);
                    	}
                    	settings.edit()
                        .putString(CommonSettings.PLACE_REVIEWS_PREF+place_id,
                                ObjectSerializer.serialize(reviewsArrayList)).commit();
                    }
                    
                    if(!c.isNull("user_ratings_total"))
                    	map.put("user_ratings_total", c.getString("user_ratings_total"));
                    else
                    	map.put("user_ratings_total", "");
                    
                    if(!c.isNull("url"))
                    	map.put("url", c.getString("url"));
                    else
                    	map.put("url","");
                    // replace an equal entry, otherwise append
                    int count = Collections.frequency(placeArrayList, map);
                    // HashMap equality compares every key and value, so only an identical map
                    // counts as a match. A match is removed and the new map appended at the end,
                    // which keeps this step from ever adding a second equal entry.
                    if(count == 0){
                    	placeArrayList.add(map);
                    }else{
                    	int index = placeArrayList.indexOf(map);
     					placeArrayList.remove(index); // remove
     					placeArrayList.add(map);
                    }
                } else {

                    // a Toast must be shown from the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "Please connect mobile with working Internet",
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }

                // Drops the parser and the reply so they are not kept by the task after the work
                // is done.
                jParser = null;
                json = null;
            } catch (Exception e) {
                // a failed or unreadable reply draws nothing, so the user is told
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Could not load this place",
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
            // Callers read the fields and caches instead; the result argument of onPostExecute is
            // always null.
            return null;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the home menu, which holds the settings entry handled below.
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes this screen, the settings item opens SettingsActivity, and any other item
        // goes to the default handling.
        switch (item.getItemId()) {
            // app icon in action bar clicked; go back
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_lg_menu:
                Intent intent = new Intent(DetailsActivity.this,
                        SettingsActivity.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
	/**
	 * Hosts a banner ad. The view is inflated in onCreateView and the AdView is looked up in
	 * onActivityCreated, after the view exists. Pause, resume and destroy are forwarded to the
	 * AdView, each guarded by a null check, since mAdView is set only in onActivityCreated.
	 */
	public static class AdFragment extends Fragment {
		
		private AdView mAdView;
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
			mAdView = (AdView) getView().findViewById(R.id.adView);
			
			// The request marks the emulator as a test device.
			AdRequest adRequest = new AdRequest.Builder().addTestDevice(com.google.ads.AdRequest.TEST_EMULATOR).build();
			
			// Start loading the ad.
		    mAdView.loadAd(adRequest);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_ad, container, false);
		}
		
		@Override
		public void onPause() {
			if (mAdView != null) {
				mAdView.pause();
			}
			super.onPause();
		}
		
		@Override
		public void onResume() {
			super.onResume(); 
			if (mAdView != null) {
				mAdView.resume();
			}
		}
	
		@Override
		public void onDestroy() {
			if (mAdView != null) {
				mAdView.destroy();
			}
			super.onDestroy();
		}
	}
	/**
	 * Fades an image in over 500 ms only the first time its URI finishes loading; later loads of
	 * the same URI appear without animation. Null bitmaps are ignored.
	 */
	class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Synchronized list of URIs already faded in; contains scans it linearly.
		 */
		final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
	
	/**
	 * Turns horizontal flings on the photo flipper into flips. Right to left shows the next photo
	 * with the left animations, and left to right the previous one with the right animations. For
	 * example, a fling from x=400 to x=250 at -500 px/s moves 150 px (more than 120) at 500 px/s
	 * (more than 200), so showNext runs.
	 */
	class SwipeGestureDetector extends SimpleOnGestureListener {
		@Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        try {
	            // right to left swipe
	            if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	                mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.left_in));
	                mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.left_out));
	                mViewFlipper.getInAnimation().setAnimationListener(mAnimationListener);
	                mViewFlipper.showNext();
	                return true;
	            }
	            else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {   
	                // left to right swipe
	                mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.right_in));
	                mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.right_out));
	                mViewFlipper.getInAnimation().setAnimationListener(mAnimationListener);
	                mViewFlipper.showPrevious();
	                return true;
	            }
	        }
	        catch(Exception e) {
	            e.printStackTrace();
	        }
	        // Flings that miss either threshold, and any exception caught above, are reported as
	        // not handled.
	        return false;
	    }
	}
}
