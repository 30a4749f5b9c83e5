/*
 * Shows lottery results: the latest draws passed in through the launching intent are drawn as rows
 * of coloured number balls. The user can also look up one more draw by draw number or by a date
 * picked in a dialog. A lookup runs RestGetResult, which builds the request URL from the views on
 * the UI thread, fetches the text over HTTP in the background, then hands it to SetNumbers.
 * SetNumbers parses one '@'-separated result record, fills the draw number and date views chosen
 * by the target layout's tag, and appends one ball per number.
 */
package com.torbemex.srilottery;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ResultsActivity extends Activity {
	
	static String domain = "http://www.results-service.example";
	
	/**
	 * Picked date; month is zero-based as in Calendar and DatePickerDialog, so every display adds
	 * 1.
	 */
	int day, month, yr;
	
	static final int dialog_id = 1;
	
	/**
	 * Shared between RestGetResult, which creates and shows it, and ShowNoInternet, which may
	 * dismiss it.
	 */
	ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_results);
		
		// Seeds the date button with today, so a date search works without opening the picker.
		Calendar today = Calendar.getInstance();        
        yr = today.get(Calendar.YEAR);
        day = today.get(Calendar.DATE);
        month = today.get(Calendar.MONTH);
        
        Button buttonDate = (Button) findViewById(R.id.buttonDate);
        // The button text doubles as the ltdt query value in onPreExecute, so its unpadded
        // day/month/year form is what the server receives, e.g. day 5, month index 2 gives "5/3/"
        // followed by the year.
        buttonDate.setText(new StringBuilder().append(day).append("/").append(month+1).append("/").append(yr));
        
        buttonDate.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// The managed-dialog mechanism calls onCreateDialog with this id to build the
				// picker.
				showDialog(dialog_id);				
			}
		});
        
        Button btnSearch = (Button) findViewById (R.id.btnNoSearch);
        
        btnSearch.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// True selects the draw-number search, false the date search.
				HandleClick(true);
			}
		});
        
        Button btnDateSearch = (Button) findViewById (R.id.btnDateSearch);
        
        btnDateSearch.setOnClickListener(new View.OnClickListener() {

			
			@Override
			public void onClick(View v) {
				HandleClick(false);
			}
		});
        
        // Both search-result sections stay hidden until SetDrawDateNum is called with tag 4.
        LinearLayout linearSearchRes = (LinearLayout) findViewById (R.id.layoutSearchRes);
        linearSearchRes.setVisibility(View.GONE);

        LinearLayout LinearSearchResTop = (LinearLayout) findViewById (R.id.LinearSearchResTop);
        LinearSearchResTop.setVisibility(View.GONE);
        
		Bundle extras = getIntent().getExtras(); 
		if (extras != null) {
			// MainActivity's reader ends every line with "\n"; it is removed so the marker strings
			// compare equal.
			String value = extras.getString("lotresult").replace("\n", "");
			if(value.compareTo("NORESULTS") == 0 || value.compareTo("ERROR") == 0){				
				Context context = getApplicationContext();
				CharSequence text = "No Lottery Results Found!";
				int duration = Toast.LENGTH_LONG;
	
				Toast toast = Toast.makeText(context, text, duration);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();				
			}		
			else{				
				TextView txtLotname = (TextView) findViewById (R.id.txtLotname);
				txtLotname.setText(extras.getString("LotteryName"));
				
				Boolean IsSmallBall = extras.getBoolean("IsSmallBall");									
				// The extra carries three result records joined by "~", one per layout below;
				// fewer than three pieces would throw ArrayIndexOutOfBoundsException.
				String[] top3 = value.split("~");										
				if(value != null){		
					LinearLayout linearFirst = (LinearLayout) findViewById (R.id.LinResults);					
					SetNumbers(linearFirst, top3[0], IsSmallBall);							
					LinearLayout linearSecond = (LinearLayout) findViewById (R.id.LinResultsSecond);					
					SetNumbers(linearSecond, top3[1], IsSmallBall);					
					LinearLayout linearThird = (LinearLayout) findViewById (R.id.LinResultsThird);					
					SetNumbers(linearThird, top3[2], IsSmallBall);																									
				}
			}					
		}
	}	
	
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id){
		switch (id) {
		case dialog_id:
			// Starts the picker at the current day, month and yr fields.
			return new DatePickerDialog(this, mDateSetListener, yr, month, day);
		}
		return null;
	}
	
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener(){

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Stores the choice so a later dialog build and the URL built from the button text
			// agree.
			yr = year;
			month = monthOfYear;
			day = dayOfMonth;			            				
			Button buttonDate = (Button) findViewById(R.id.buttonDate);
			buttonDate.setText(new StringBuilder().append(day).append("/").append(month + 1).append("/").append(yr));		
		}    	
    };
    
    /**
     * Each click starts a new task; tasks running at once share the progress field.
     */
    private void HandleClick(Boolean isNumber){
    	new RestGetResult(this, isNumber).execute(); 						
    }
    
    
    
    /**
     * Picks the date and draw-number views by the layout's tag (1 to 4); any other tag leaves the
     * views untouched.
     */
    private void SetDrawDateNum(Integer tagValue, String drawnum, String drawdate){
    	switch(tagValue){    			
			case 1: 
				TextView textViewDate = (TextView) findViewById (R.id.textViewDate);
				textViewDate.setText(" (" + drawdate + ") ");
				TextView textViewDrawNo = (TextView) findViewById (R.id.textViewDrawNo);
				textViewDrawNo.setText(drawnum);					
				break;
				
			case 2: 
				TextView textViewSecondDate = (TextView) findViewById (R.id.textViewSecondDate);
				textViewSecondDate.setText(" (" + drawdate + ") ");
				TextView textViewSecondDrawNo = (TextView) findViewById (R.id.textViewSecondDrawNo);
				textViewSecondDrawNo.setText(drawnum);					
				break;
				
			case 3: 
				TextView textViewThirdDate = (TextView) findViewById (R.id.textViewThirdDate);
				textViewThirdDate.setText(" (" + drawdate + ") ");
				TextView textViewThirdDrawNo = (TextView) findViewById (R.id.textViewThirdDrawNo);
				textViewThirdDrawNo.setText(drawnum);					
				break;			
			case 4:
				// Tag 4 also reveals the search sections that onCreate and a "no results" reply
				// hide.
				LinearLayout linearSearchRes = (LinearLayout) findViewById (R.id.layoutSearchRes);
	            linearSearchRes.setVisibility(View.VISIBLE);
	            
	            LinearLayout LinearSearchResTop = (LinearLayout) findViewById (R.id.LinearSearchResTop);
	            LinearSearchResTop.setVisibility(View.VISIBLE);  
	            
	            TextView textViewSearchDate = (TextView) findViewById (R.id.textViewSearchDate);
	            textViewSearchDate.setText(" (" + drawdate + ") ");
				TextView textViewSearchDrawNo = (TextView) findViewById (R.id.textViewSearchDrawNo);
				textViewSearchDrawNo.setText(drawnum);		
				
				break;
		}
    }
	
   /**
    * Parses a record of the form drawnum@drawdate@highlights-numbers, with an optional fourth '@'
    * part naming a drawable. For example "812@D@0,3-A|04|11|19|27" gives draw 812, date D,
    * highlight indexes 0 and 3, and five balls: "A" gets the first-highlight background, "19" the
    * second-highlight one, the rest red. Views are appended, so callers clear the layout first
    * when reusing it.
    */
   private void SetNumbers(LinearLayout linearLayout, String value, Boolean IsSmallBall){		
    	 	   		    	 	
		String[] fullSegs = value.replace("\n", "").split("@");
		
		// The layout's tag must parse as an integer; it decides which header views receive the
		// draw number and date.
		SetDrawDateNum(Integer.parseInt(linearLayout.getTag().toString()), fullSegs[0], fullSegs[1]);
		
		String[] numbersHighlights = fullSegs[2].split("-");		
		String[] numbers = numbersHighlights[1].split("\\|");
		// Highlights are zero-based positions in the numbers list, not ball values.
		String[] highlights = numbersHighlights[0].split(",");			
		
		List<Integer> highLightList =  new ArrayList<Integer>();
		for(String item : highlights)
		{
			// An empty highlight part splits to one empty string, which is skipped so parseInt is
			// not called on it.
			if(!item.isEmpty()){
			    highLightList.add(Integer.parseInt(item));
			}
		}			
		int index = 0;
		Boolean isSecondball = false;
		for(String item : numbers)
		{
		    TextView textView = new TextView(this);						    
		    textView.setText(item);
		    if (highLightList.contains(index))
		    {
		    	textView.setTextColor(Color.BLACK);
		    	textView.setTypeface(null, Typeface.BOLD);
		    	
		    	if (IsSmallBall){
		    		if (isSecondball)
		    			textView.setBackgroundResource(R.drawable.highlightsecondxs);
		    		else 
		    			textView.setBackgroundResource(R.drawable.highlightfirstxs);
		    	}
		    	else{
		    		if (isSecondball)
		    			textView.setBackgroundResource(R.drawable.highlightsecond);
		    		else 
		    			textView.setBackgroundResource(R.drawable.highlightfirst);
		    	}		    	
		    	// Only the first highlighted ball uses the first background; every later
		    	// highlighted ball uses the second.
		    	isSecondball = true;
		    }
		    else 
		    {
		    	textView.setTypeface(null, Typeface.BOLD);
		    	textView.setTextColor(Color.WHITE);
		    	if (IsSmallBall){
		    		textView.setBackgroundResource(R.drawable.redballxs);
		    	}
		    	else{
		    		textView.setBackgroundResource(R.drawable.redball);
		    	}		    	
		    } 
		    index++;
		    textView.setGravity(Gravity.CENTER);
		    textView.setTextSize(15);
		    linearLayout.addView(textView);					    
		}		
						    
		// The optional fourth part names a drawable resource shown after the balls.
		if (fullSegs.length == 4){
			ImageView img = new ImageView(this);						
			LayoutParams imageParams;
			
			// LayoutParams take raw pixels, so low-density screens get a smaller 30x30 image with
			// an 8-pixel margin, all others 50x50 with 15.
			int density= getResources().getDisplayMetrics().densityDpi;
			switch(density)
			{
			    case DisplayMetrics.DENSITY_LOW:
			        imageParams = new LayoutParams(30, 30);
			        imageParams.setMargins(8, 0, 0, 0);
			        break;
			    default:
			    	imageParams = new LayoutParams(50, 50);
			    	imageParams.setMargins(15, 0, 0, 0);
			        break;
			}						    
						    
		    img.setLayoutParams(imageParams);										    
		    
		    String drawableName = fullSegs[3];
		    // Looks the drawable up by name at run time; a name with no matching resource yields
		    // id 0.
		    int resID = getResources().getIdentifier(drawableName , "drawable", getPackageName());
		    img.setImageResource(resID);
		    linearLayout.addView(img);								    	
		}	
    }		

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.results, menu);
		return true;
	}
	
	private class RestGetResult extends AsyncTask<String, Void,String> {
		
	    /**
	     * activity and context both hold the owning activity; context is used for the progress
	     * dialog.
	     */
	    private Activity activity;
	    private Context context;
	    Boolean isNumber;
	    /**
	     * Filled by onPreExecute on the UI thread and read by doInBackground.
	     */
	    String execUrl;
				
		public RestGetResult(Activity owner, Boolean numberSearch) {
		    activity = owner;
		    context = owner;
		    isNumber = numberSearch;
		}	
		
		public boolean isOnline() {
		    ConnectivityManager cm =
		        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		    // No active network yields null, in which case the task returns null without
		    // connecting.
		    return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
		}
	
		@Override
		protected String doInBackground(String... params) {
			 String result = null;
			 HttpURLConnection urlConnection = null;
			 try {
				 // A null result, whether from no network, a non-200 status or a caught exception,
				 // leads onPostExecute to ShowNoInternet.
				 if (isOnline()){							 
					 URL url = new URL(execUrl);
					 urlConnection = (HttpURLConnection) url.openConnection();
					 // Both connect and read wait at most 15 seconds before a
					 // SocketTimeoutException.
					 urlConnection.setConnectTimeout(15000);
					 urlConnection.setReadTimeout(15000); 
					 int responseCode = urlConnection.getResponseCode();
					 
					 if (responseCode == HttpURLConnection.HTTP_OK){				 
						    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
						    result = inputStreamToString(in);
					 }
					 else
					 {
						 result = null;
					 }
				 }					 
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (SocketTimeoutException e) {				
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Runs on every path, including exceptions, so the connection is released.
					if (urlConnection != null)
						urlConnection.disconnect();
				}				
			 return result;		 
		 }		
		
		 @Override
		 protected void onPostExecute(String result) {
			 if (result == null)
				 ShowNoInternet();			 
			 else
			 {			 
				 // Dismissed here because the null branch dismisses it inside ShowNoInternet.
				 if (progress != null && progress.isShowing()) {
					 progress.dismiss();
				 }
				 
				 // inputStreamToString ends every line with "\n"; removing them lets the marker
				 // strings compare equal and lets a multi-line body join into one record.
				 String value = result.replace("\n", "");
				 
				 if(value.compareTo("NORESULTS") == 0 || value.compareTo("ERROR") == 0){				
					 LinearLayout linearSearchRes = (LinearLayout) findViewById (R.id.layoutSearchRes);
		             linearSearchRes.setVisibility(View.GONE);		  

		             LinearLayout LinearSearchResTop = (LinearLayout) findViewById (R.id.LinearSearchResTop);
		             LinearSearchResTop.setVisibility(View.GONE);	            

					Context context = getApplicationContext();
					CharSequence text = "No Lottery Results Found!";
					int duration = Toast.LENGTH_LONG;

					Toast toast = Toast.makeText(context, text, duration);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();				
				 }		
				 else{							
					// Ball size follows the same intent extra as onCreate, defaulting to large
					// balls.
					Boolean IsSmallBall = getIntent().getBooleanExtra("IsSmallBall", false);									
					
					LinearLayout linearUserSearch = (LinearLayout) findViewById (R.id.LinUserSearch);
                    SetNumbers(linearUserSearch, value, IsSmallBall);																									
				 }
			 }
		 }
		
		 @Override
		 protected void onPreExecute() {
			    // Runs on the UI thread before the background work, so reading views and building
			    // execUrl is done here.
			    progress = new ProgressDialog(context);
		        progress.setTitle("Processing...");
		        progress.show();	
		        LinearLayout linearUserSearch = (LinearLayout) findViewById (R.id.LinUserSearch);
         	    // Clears any balls from an earlier search, since SetNumbers only appends.
         	    linearUserSearch.removeAllViews();
         	    String lottype = getIntent().getStringExtra("lottype");
         		EditText editTextDrawNo = (EditText) findViewById (R.id.editTextDrawNo);
         		String drawnum = editTextDrawNo.getText().toString();
         		Button buttonDate = (Button) findViewById(R.id.buttonDate);
         		String drawDate = buttonDate.getText().toString();
         		if (isNumber){
         			// Values are inserted as typed, without URL encoding.
         			String urlFmt = domain + "/svc/getresult?lt=%s&ltno=%s";
         			execUrl = String.format(urlFmt, lottype, drawnum );
         		}
         		else{
         			String urlFmt = domain + "/svc/getresult?lt=%s&ltdt=%s";         		
         			execUrl = String.format(urlFmt, lottype, drawDate);
         		}         			   		
		 }
	
		 private String inputStreamToString(InputStream is) throws IOException {
		    String line = "";
		    StringBuilder total = new StringBuilder();
		    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		    try {
		        while ((line = rd.readLine()) != null) {
		            // readLine strips line endings, so each line gets "\n" back; callers remove
		            // them again.
		            total.append(line + "\n");
		        }
		    } finally {
		        // Closing the reader also closes the connection's input stream, even if reading
		        // fails.
		        rd.close();
		    }
		    return total.toString();
		 }
	
	}
	
	/**
	 * Called when no text came back; it dismisses any showing progress dialog first, so the user
	 * is not left waiting on it.
	 */
	void ShowNoInternet(){
		if (progress != null && progress.isShowing()) {
			 progress.dismiss();
		 }
		
		Context context = getApplicationContext();
		CharSequence text = "Internet is required for this feature. Please check the internet connection";
		int duration = Toast.LENGTH_LONG;

		Toast toast = Toast.makeText(context, text, duration);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.show();		
	}

}
