/*
 * Lets the user pick a lottery, either by tapping one of thirteen image buttons or by choosing a
 * spinner entry, then fetches that lottery's latest results from a web service and opens
 * ResultsActivity with them. Both input paths meet in HandleLotClick, which starts a new RestGet
 * task for each request. The task's onPreExecute runs on the UI thread: it shows a progress
 * dialog, builds the request URL and prepares the Intent. doInBackground performs the HTTP GET off
 * the UI thread, and onPostExecute either shows a toast or hands the response body to the results
 * screen. The progress field is shared between the activity and the task, so either side can
 * dismiss the current dialog.
 */
package com.torbemex.srilottery;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class MainActivity extends Activity implements AdapterView.OnItemSelectedListener, View.OnClickListener {

	/**
	 * Base address shared by every request; the task appends the service path and query string to
	 * it.
	 */
	static String domain = "http://www.srilottery.com";
	/**
	 * Holds the dialog of the most recent request, and each new task replaces it, so later dismiss
	 * calls reach only the latest dialog.
	 */
	ProgressDialog progress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// All buttons share this activity as their listener, so onClick tells them apart only by
		// view id; RestGet's switch has a case for each of these ids.
		ImageButton imgMahasam = (ImageButton) findViewById(R.id.ImageButtonMahaSam);
		imgMahasam.setOnClickListener(this);
		ImageButton imgSuprVasana = (ImageButton) findViewById(R.id.ImageButtonSupWasana);
		imgSuprVasana.setOnClickListener(this);
		ImageButton imgVasSam = (ImageButton) findViewById(R.id.ImageButtonVasSam);
		imgVasSam.setOnClickListener(this);
		ImageButton imgJathsam = (ImageButton) findViewById(R.id.ImageButtonJathSam);
		imgJathsam.setOnClickListener(this);
		ImageButton imgGovSeth = (ImageButton) findViewById(R.id.ImageButtonGovSeth);
		imgGovSeth.setOnClickListener(this);
		ImageButton imgAirport = (ImageButton) findViewById(R.id.ImageButtonAirport);
		imgAirport.setOnClickListener(this);
		ImageButton imgSampathre = (ImageButton) findViewById(R.id.ImageButtonSampathre);
		imgSampathre.setOnClickListener(this);
		ImageButton imgsatfortune = (ImageButton) findViewById(R.id.ImageButtonSatfortune);
		imgsatfortune.setOnClickListener(this);
		ImageButton imgsangvasa = (ImageButton) findViewById(R.id.ImageButtonSangvasa);
		imgsangvasa.setOnClickListener(this);
		ImageButton imgjayoda = (ImageButton) findViewById(R.id.ImageButtonJayoda);
		imgjayoda.setOnClickListener(this);
		ImageButton imgJanajay = (ImageButton) findViewById(R.id.ImageButtonJanajay);
		imgJanajay.setOnClickListener(this);
		ImageButton imgNiyathjay = (ImageButton) findViewById(R.id.ImageButtonNiyathjay);
		imgNiyathjay.setOnClickListener(this);
		ImageButton imgSuperball = (ImageButton) findViewById(R.id.ImageButtonSuperball);
		imgSuperball.setOnClickListener(this);
		
		addListenerOnSpinnerItemSelection();
	}
	
	public void addListenerOnSpinnerItemSelection() {
		Spinner spinLots = (Spinner) findViewById(R.id.spinLots);
		spinLots.setOnItemSelectedListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public void onClick(View v) {
		// The clicked view's own id serves as the lottery key handed to the task.
		HandleLotClick(v, v.getId());		
	}

	void HandleLotClick(View v, Integer id) {
		// A new task is created per request because an AsyncTask instance can be executed only
		// once. No parameters are passed, since the task reads its URL from its own field.
		new RestGet(this, v, id).execute();		
	}
	
	void ShowNoInternet() {
		  // Dismisses the spinner first so it does not stay on screen after the request has
		  // failed.
		  if(progress!=null && progress.isShowing())
		 	 progress.dismiss();
		  
          Context context = getApplicationContext();
          CharSequence text = "Internet is required for this feature. Please check the internet connection";
          int duration = Toast.LENGTH_LONG;

          Toast toast = Toast.makeText(context, text, duration);
          toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
          toast.show();
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
		// Map the spinner position to the matching lottery button; position 0 selects nothing
		int viewId = 0;
		// Maps spinner positions 1 to 13 onto the same button ids used by onClick; for example,
		// position 7 gives ImageButtonMahaSam.
		switch(pos) {
		case 1:
			viewId = R.id.ImageButtonAirport;
			break;
		case 2:
			viewId = R.id.ImageButtonSangvasa;
			break;
		case 3:
			viewId = R.id.ImageButtonGovSeth;
			break;
		case 4:
			viewId = R.id.ImageButtonJanajay;
			break;
		case 5:
			viewId = R.id.ImageButtonJathSam;
			break;
		case 6:
			viewId = R.id.ImageButtonJayoda;
			break;
		case 7:
			viewId = R.id.ImageButtonMahaSam;
			break;
		case 8:
			viewId = R.id.ImageButtonNiyathjay;
			break;
		case 9:
			viewId = R.id.ImageButtonSampathre;
			break;
		case 10:
			viewId = R.id.ImageButtonSatfortune;
			break;
		case 11:
			viewId = R.id.ImageButtonSuperball;
			break;
		case 12:
			viewId = R.id.ImageButtonSupWasana;
			break;
		case 13:
			viewId = R.id.ImageButtonVasSam;
			break;				
		}
		
		// Position 0, or any position not listed above, leaves viewId at 0, so no request starts.
		if (viewId > 0)
			HandleLotClick(v, viewId);
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}

	/**
	 * Inner Class, which is getting results asynchronously
	 * 
	 */
	private class RestGet extends AsyncTask<String, Void, String> {

		private Context context;
		private Activity activity;
		View v;
		/**
		 * Set in onPreExecute and read in doInBackground; AsyncTask always runs the two in that
		 * order.
		 */
		String execUrl;
		Integer id;
		/**
		 * Built with its type and name extras in onPreExecute, then completed with the response
		 * body in onPostExecute.
		 */
		private Intent intent;

		public RestGet(Activity activity, View v, Integer id) {
			this.activity = activity;
			this.context = activity;
			this.v = v;
			this.id = id;
		}

		@Override
		protected String doInBackground(String... params) {
			String response = null;
			HttpURLConnection urlConnection = null;
			
			try {
				 
				// When there is no usable network, no connection is opened and null goes to
				// onPostExecute.
				if(isOnline()) {
						
						URL url = new URL(execUrl);
						urlConnection = (HttpURLConnection) url.openConnection();
						// Connect and read each time out after 15000 ms, and a timeout lands in
						// the SocketTimeoutException branch.
						urlConnection.setConnectTimeout(15000);
						urlConnection.setReadTimeout(15000);
						
						// getResponseCode sends the request. Any status other than 200 yields
						// null, the same result as having no network.
						if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
							InputStream in = new BufferedInputStream(urlConnection.getInputStream());
							response = inputStreamToString(in);
						} else {
							response = null;
						}
				} else {
					response = null;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs whether the read succeeded or threw, so the connection is released on every
				// path that opened one.
				if (urlConnection != null)
					urlConnection.disconnect();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			// Null covers three cases: offline, a non-200 status and an I/O failure. All of them
			// are reported with the same internet message.
			if (result == null) {
				ShowNoInternet();
			} else {				
				 if(progress!=null && progress.isShowing())
					 progress.dismiss();
				 
				 // Passes the raw response text under "lotresult", alongside the extras set in
				 // onPreExecute.
				 this.intent.putExtra("lotresult", result);				 								 
				 activity.startActivity(intent);
			} 
		}
		
		@Override
		protected void onPreExecute() {
			
			// The dialog is shown before any network work begins, because onPreExecute runs on the
			// UI thread ahead of doInBackground.
			progress = new ProgressDialog(v.getContext());
			progress.setTitle("Processing...");
			progress.show();
			
			// The three placeholders are filled with the lottery type code, the encoded device
			// model and the encoded app version.
			String execUrlFormat = domain + "/svc/gettop?lt=%s&mod=%s&v=%s"; 
			String LotType = null;
			// Only the MahaSam and JathSam cases set this to true; every other lottery keeps
			// false.
			Boolean IsSmallBall = false;
			String LotteryName = null;
			
			// An id with no matching case leaves LotType and LotteryName null, and String.format
			// then writes "null" into the query.
			switch(id) {
				case R.id.ImageButtonMahaSam:
					LotType = "maha";
					LotteryName = "MAHAJANA SAMPATHA";
					IsSmallBall = true;
					break;
				case R.id.ImageButtonSupWasana:
					LotType = "supwas";
					LotteryName = "SUPIRI VASANA SAMPATHA";
					break;
				case R.id.ImageButtonVasSam:
					LotType = "vassam";
					LotteryName = "VASANA SAMPATHA";
					break;
				case R.id.ImageButtonJathSam:
					LotType = "jathsam";
					LotteryName = "JATHIKA SAMPATHA";
					IsSmallBall = true;
					break;
				case R.id.ImageButtonGovSeth:
					LotType = "govseth";
					LotteryName = "GOVI SETHA";
					break;
				case R.id.ImageButtonAirport:
					LotType = "airp";
					LotteryName = "AIRPORT SUPER DRAW";
					break;
				case R.id.ImageButtonSampathre:
					LotType = "samrekha";
					LotteryName = "SAMPATH REKHA";
					break;
				case R.id.ImageButtonSatfortune:
					LotType = "satfor";
					LotteryName = "SATURDAY FORTUNE";
					break;
				case R.id.ImageButtonSangvasa:
					LotType = "devfor";
					LotteryName = "DEVELOPMENT FORTUNE";
					break;
				case R.id.ImageButtonJayoda:
					LotType = "jayod";
					LotteryName = "JAYODA";
					break;
				case R.id.ImageButtonJanajay:
					LotType = "janjay";
					LotteryName = "JANA JAYA";
					break;
				case R.id.ImageButtonNiyathjay:
					LotType = "niyjay";
					LotteryName = "NIYATHA JAYA";
					break;
				case R.id.ImageButtonSuperball:
					LotType = "supbal";
					LotteryName = "SUPER BALL";
					break;
			}
			
			// Brand and model are joined by "@". Uri.encode keeps "@" as is and percent-encodes
			// everything else, so brand "Foo" and model "Bar 1" become "Foo@Bar%201".
			String model = Build.BRAND + "@" + Build.MODEL;
			String version = "";
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				version = pInfo.versionName;
			}
			catch( PackageManager.NameNotFoundException e ) {}
			this.execUrl = String.format(execUrlFormat, LotType, Uri.encode(model, "@"), Uri.encode(version));
			this.intent = new Intent(v.getContext(), ResultsActivity.class);
			this.intent.putExtra("lottype", LotType);
			this.intent.putExtra("IsSmallBall", IsSmallBall);
			this.intent.putExtra("LotteryName", LotteryName);
		}
		
		public boolean isOnline() {
		    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		    // Returns true only when an active network exists and reports that it is connected or
		    // connecting.
		    return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
		}
		
		private String inputStreamToString(InputStream is) throws IOException {
		 
		    String line = "";
		    StringBuilder total = new StringBuilder();
		    
		    // Wrap a BufferedReader around the InputStream
		    BufferedReader rd = new BufferedReader(new InputStreamReader(is));

		    // Read response until the end
		    try {
		        // readLine strips line endings, and each line then gets "\n" appended, so the
		        // result ends with a newline unless the body is empty.
		        while ((line = rd.readLine()) != null) { 
		            total.append(line + "\n"); 
		        }
		    } finally {
		        // Closing the reader in finally also closes the wrapped connection stream, even
		        // when a read throws.
		        rd.close();
		    }
		    
		    // Return full string
		    return total.toString();
		}
		
	}
}
