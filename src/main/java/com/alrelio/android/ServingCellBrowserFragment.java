package com.alrelio.android;

import android.app.ActionBar.LayoutParams;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.gsm.GsmCellLocation;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

/**
 * Browses stored serving cell records in pages of a chosen size and shows them as a table on pager
 * page 1.
 */
public class ServingCellBrowserFragment extends Fragment{

	/**
	 * This is static so the inflated layout outlives a single fragment instance. Tasks and
	 * listeners always look up widgets through it.
	 */
	private static View view;
	private ProgressDialog downloadDialog;
	private ProgressDialog progressDialog;
	TableLayout tl;
	View topLevelLayout;
	
	/**
	 * pagesize is replaced by the spinner's choice. pagecount is the 0-based index of the page
	 * shown.
	 */
	private int pagesize=10;
	private int pagecount=0;
	/**
	 * The page load started last. Only its rows go into the table, and only it dismisses the
	 * loading dialog.
	 */
	private LoadPage loading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A view can have only one parent, so the kept view is detached from its old container
		// before it is returned again.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null)
				parent.removeView(view);
		}
		// If inflation fails, the previously inflated view is kept and returned.
		try {
			view = inflater.inflate(R.layout.servingcell_browser, container, false);
		} catch (InflateException e) {
			/* view is already there, just return view as it is */
		}
		//get the view of the top layout of this fragment
		topLevelLayout = view.findViewById(R.id.top_layout_btsdb_servingcell);
		
		//check if it ran before
		if(isFirstTime())
		{
			//if not the first time make its visibility INVISIBLE
			topLevelLayout.setVisibility(View.INVISIBLE);
		}
  
		// Pager page 1 is this fragment. Listeners are wired here only when it is the page in
		// view; otherwise setUserVisibleHint wires them later.
		if(MainActivity.viewPager.getCurrentItem()==1)
		{
			//current page is this fragment
			activateButtons();
			//get the table layout
			if(tl==null)
				tl = (TableLayout)view.findViewById(R.id.sqliteTableLayout_servingcell);


			if(tl.getChildCount()==0)
			{
				tl.removeAllViews();
			}

		}
		
		return view;
	}

	//returns whether the fragment ran before; on the first run the top layout is shown
	private boolean isFirstTime()
	{
		//get the shared preference for the locationfinder
		SharedPreferences preferences = getActivity().getSharedPreferences("LocationFinder", Context.MODE_PRIVATE);
		
		//get initial value of the ranBefore_servingcelldb . If its not there then it will be false
		boolean ranBefore = preferences.getBoolean("RanBefore_servingcelldb", false);
		
		//if running first time
		if (!ranBefore) 
		{
			//create a shared preference editor
			SharedPreferences.Editor editor = preferences.edit();
			
			//set the ranBefore_servingcelldb true
			editor.putBoolean("RanBefore_servingcelldb", true);
			
			//commit the change
			editor.commit();
			
			//make the  visibility of top layout to visible
			topLevelLayout.setVisibility(View.VISIBLE);
			
			//set touch listener on top layout, which will set it to invisible on touch
			topLevelLayout.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning false leaves the touch unconsumed while the hint hides.
					topLevelLayout.setVisibility(View.INVISIBLE);
					return false;
				}
			});
		}
		
		//return boolean
		return ranBefore;
	}




	private void activateButtons() {
		//get the spinner
		final Spinner spinner= (Spinner) view.findViewById(R.id.spinner_servingcell);
		//creating adapter from string array that will act as spinner dropdown items
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.bits,R.layout.spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		//setting adapter to spinner
		spinner.setAdapter(adapter);
		//handling the item selections of spinner
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			// This also fires for the spinner's initial selection once the adapter is set, so
			// wiring the buttons also starts a load of page 0.
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// selected the spinner bit 
				int index_ = arg0.getSelectedItemPosition();
				String[] strarray = getResources().getStringArray(R.array.bits);
				// The page size is the numeric text of the chosen entry in R.array.bits, so every
				// entry must parse as an integer. Paging restarts at page 0 because the old index
				// may lie past the last page at the new size.
				pagesize = Integer.parseInt(strarray[index_]);
				pagecount = 0;
				TableLayout tl = (TableLayout)view.findViewById(R.id.sqliteTableLayout_servingcell);
				//will remove all formerly generated table rows on new spinner selection
				tl.removeAllViews();
				// From API 11, execute() runs tasks one after another on a single thread. The
				// thread pool lets this load start even while another task is still running.
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
				{ 
					new LoadPage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else{
					new LoadPage().execute();
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}});

		//the forward button to increase page index
		final Button buttonforward = (Button)view.findViewById(R.id.buttonforward_servingcell);
		buttonforward.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {

				TextView totalpageView = (TextView)view.findViewById(R.id.total_page_servingcell);
				String text = totalpageView.getText().toString();

				// The label is always " of " followed by a number, so the number starts at index
				// 4; for " of 12" the limit is 12. Pages count from 0, so forward stops once
				// pagecount equals that number.
				if(pagecount<Integer.parseInt(text.substring(4, text.length())))
				{
					pagecount++;
					TableLayout tl = (TableLayout)view.findViewById(R.id.sqliteTableLayout_servingcell);
					//will remove all formerly generated table rows
					tl.removeAllViews();
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
					{ 
						new LoadPage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else{
						new LoadPage().execute();
					}
				}

			}});

		//the back button to decrease page index
		final Button buttonback = (Button)view.findViewById(R.id.buttonback_servingcell);
		buttonback.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {

				// Page 0 is the first page, so back does nothing there.
				if(pagecount>0)
				{
					pagecount--;
					TableLayout tl = (TableLayout)view.findViewById(R.id.sqliteTableLayout_servingcell);
					//will remove all formerly generated table rows
					tl.removeAllViews();
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
					{ 
						new LoadPage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else{
						new LoadPage().execute();
					}

				}
			}});

		//on editing page field
		final EditText pagecountView = (EditText)view.findViewById(R.id.pagecount_servingcell);
		pagecountView.setOnEditorActionListener(new EditText.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Only the Done action loads a page. Returning false leaves the action unconsumed,
				// so the editor's default Done handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// code to execute when the done action is pressed
					String input = v.getText().toString();

					// Empty or non-numeric text keeps the page shown, and the reload below writes
					// its index back into the field. A page below 0 is clamped to 0, one above
					// the last page index shown in the label to that index.
					try {
						pagecount = Math.max(0, Integer.parseInt(input));
					} catch (NumberFormatException e) {
					}
					TextView totalpageView = (TextView)view.findViewById(R.id.total_page_servingcell);
					String text = totalpageView.getText().toString();
					if(pagecount>Integer.parseInt(text.substring(4, text.length())))
					{
						pagecount = Integer.parseInt(text.substring(4, text.length()));
					}
					TableLayout tl = (TableLayout)view.findViewById(R.id.sqliteTableLayout_servingcell);
					//will remove all formerly generated table rows
					tl.removeAllViews();
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
					{ 
						new LoadPage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else{
						new LoadPage().execute();
					}

				}
				return false;
			}
		});




	}


	public static Fragment newInstance() {
		ServingCellBrowserFragment f = new ServingCellBrowserFragment();
		return f;
	}
	


	@Override
	public void onResume() {
		super.onResume();
	}


	//when the fragment visibility is set then
	@Override
	public void setUserVisibleHint(boolean isVisible) {

		// This runs whenever the pager shows or hides this page. The activity and view checks
		// cover calls made before onCreateView or after detach. Each visible call rewires all
		// listeners.
		if (isVisible && getActivity()!=null && view!=null) {
			//current page is this fragment
			activateButtons();

			//get the table layout
			if(tl==null)
				tl = (TableLayout)view.findViewById(R.id.sqliteTableLayout_servingcell);

			if(tl.getChildCount()==0)
			{
				//clear the table if any previous generated tablerow occures
				tl.removeAllViews();
			}
		}
	}



	/**
	 * Dismisses the given dialog on the UI thread, so it can be called from a background thread.
	 * The fragment must be attached to a MainActivity.
	 */
	public void dismissDialog(final ProgressDialog progressDialog){
		final Activity activity = getActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				progressDialog.dismiss();
			}
		});
	}


	
	//ASYNC TASK Class
	//class for loading the serving cell records of the current page into the table
	class LoadPage extends AsyncTask<Integer,Object,String> {

		TableLayout tl = (TableLayout)view.findViewById(R.id.sqliteTableLayout_servingcell);
		
		//layout params for the table rows
		LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		
		int count = 0;
		/**
		 * Taken on the UI thread at construction: doInBackground loads this page even if the user
		 * moves on, and builds its rows with this activity, as getActivity() is null once the
		 * fragment is detached.
		 */
		int size = pagesize, page = pagecount;
		Context activity = getActivity();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loading = this;

			// Everything below runs only when no dialog is open. While an earlier load still shows
			// its dialog, the page label, the page field and the progress max are left unchanged.
			if(progressDialog==null)
			{
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setIndeterminate(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(true);
				
				
				//find the count of records in the database from the current page index
				DatabaseHandler db = new DatabaseHandler();
				// This query runs on the UI thread only to size the progress dialog.
				// doInBackground runs the same query again for the page and size this task was
				// started for. With a null cursor, count stays 0.
				Cursor cur = db.getServingCellLocations(pagesize,pagecount);
				
				if(cur!=null)
				{
					count = cur.getCount();
					cur.close();
				}
				
				TextView totalpageView = (TextView)view.findViewById(R.id.total_page_servingcell);
				// The last page index is one less than the record count, divided by the page size
				// with integer division. 25 or 30 records at 10 per page give " of 2", meaning
				// pages 0, 1 and 2; no records give " of 0". The
				// page handlers parse this label from index 4, so the four-character " of " prefix
				// must stay as it is.
				totalpageView.setText(" of " + Integer.toString((db.getServingCellCount() - 1) / pagesize));
								
				EditText pagecount_servingcell = (EditText)view.findViewById(R.id.pagecount_servingcell);
				
				
				// The field shows the 0-based page index, matching the " of " label.
				pagecount_servingcell.setText(Integer.toString(pagecount));
				
				
				//set the max of progress equals to the record count
				progressDialog.setMax(count);
				
				progressDialog.setMessage("Loading " + Integer.toString(count) + " BTS Database. Please wait....");
				progressDialog.show();
			}
		}


		@Override
		protected String doInBackground(Integer ... params) { 
			
			DatabaseHandler db = new DatabaseHandler();
			boolean flag=true;
			boolean flagContinue=true;
			
			//get the serving cell records of the current page from the database
			Cursor cur = db.getServingCellLocations(size,page);
			
			int i=1;
			//add a new row for the headings
			
			if(cur!=null && cur.moveToFirst())
			{
				//create another var of tablerow to store headings
				TableRow tr = new TableRow(activity);
				//create another var to store layoutparams
				LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				//setting layout params
				tr.setLayoutParams(new LayoutParams(layoutParams));
				
				TextView textTime = new TextView(activity);
				TextView textServiceProvider = new TextView(activity);
				TextView textNetworkType = new TextView(activity);
				TextView textCid = new TextView(activity);
				TextView textLac = new TextView(activity);
				TextView textLatitude = new TextView(activity);
				TextView textLongitude = new TextView(activity);
				TextView textAddress = new TextView(activity);
				
				String TIME = "TIME";
				SpannableStringBuilder strTIME =new SpannableStringBuilder(TIME);
				//color
				strTIME.setSpan(new RelativeSizeSpan(1f), 0,TIME.length(), 0);
				strTIME.setSpan(new ForegroundColorSpan(Color.BLACK), 0,TIME.length(), 0);
				strTIME.setSpan(new StyleSpan(Typeface.BOLD), 0,TIME.length(), 0);
				textTime.setText(strTIME);
				textTime.setBackgroundResource(R.drawable.heading_rounded_corner);
				textTime.setGravity(Gravity.CENTER_HORIZONTAL);
				textTime.setPadding(20, 0, 20, 0);
				tr.addView(textTime);
				
				String SERVICEPROVIDER = "OPERATOR";
				SpannableStringBuilder strSERVICEPROVIDER =new SpannableStringBuilder(SERVICEPROVIDER);
				//color
				strSERVICEPROVIDER.setSpan(new RelativeSizeSpan(1f), 0,SERVICEPROVIDER.length(), 0);
				strSERVICEPROVIDER.setSpan(new ForegroundColorSpan(Color.BLACK), 0,SERVICEPROVIDER.length(), 0);
				strSERVICEPROVIDER.setSpan(new StyleSpan(Typeface.BOLD), 0,SERVICEPROVIDER.length(), 0);
				textServiceProvider.setText(strSERVICEPROVIDER);
				textServiceProvider.setBackgroundResource(R.drawable.heading_rounded_corner);
				textServiceProvider.setGravity(Gravity.CENTER_HORIZONTAL);
				textServiceProvider.setPadding(20, 0, 20, 0);
				tr.addView(textServiceProvider);
				
				String NETWORKTYPE = "NETWORK";
				SpannableStringBuilder strNETWORKTYPE =new SpannableStringBuilder(NETWORKTYPE);
				//color
				strNETWORKTYPE.setSpan(new RelativeSizeSpan(1f), 0,NETWORKTYPE.length(), 0);
				strNETWORKTYPE.setSpan(new ForegroundColorSpan(Color.BLACK), 0,NETWORKTYPE.length(), 0);
				strNETWORKTYPE.setSpan(new StyleSpan(Typeface.BOLD), 0,NETWORKTYPE.length(), 0);
				textNetworkType.setText(strNETWORKTYPE);
				textNetworkType.setBackgroundResource(R.drawable.heading_rounded_corner);
				textNetworkType.setGravity(Gravity.CENTER_HORIZONTAL);
				textNetworkType.setPadding(20, 0, 20, 0);
				tr.addView(textNetworkType);

				String CID = "CID";
				SpannableStringBuilder strCID =new SpannableStringBuilder(CID);
				//color
				strCID.setSpan(new RelativeSizeSpan(1f), 0,CID.length(), 0);
				strCID.setSpan(new ForegroundColorSpan(Color.BLACK), 0,CID.length(), 0);
				strCID.setSpan(new StyleSpan(Typeface.BOLD), 0,CID.length(), 0);
				// Column order matches the data rows: CID (cursor column 1) is fourth and LAC
				// (cursor column 2) is fifth.
				textCid.setText(strCID);
				textCid.setBackgroundResource(R.drawable.heading_rounded_corner);
				textCid.setGravity(Gravity.CENTER_HORIZONTAL);
				textCid.setPadding(20, 0, 20, 0);
				tr.addView(textCid);

				String LAC = "LAC";
				SpannableStringBuilder strLAC =new SpannableStringBuilder(LAC);
				//color
				strLAC.setSpan(new RelativeSizeSpan(1f), 0,LAC.length(), 0);
				strLAC.setSpan(new ForegroundColorSpan(Color.BLACK), 0,LAC.length(), 0);
				strLAC.setSpan(new StyleSpan(Typeface.BOLD), 0,LAC.length(), 0);
				textLac.setText(strLAC);
				textLac.setBackgroundResource(R.drawable.heading_rounded_corner);
				textLac.setGravity(Gravity.CENTER_HORIZONTAL);
				textLac.setPadding(20, 0, 20, 0);
				tr.addView(textLac);
				
				
				String LATITUDE = "LATITUDE";
				SpannableStringBuilder strLATITUDE =new SpannableStringBuilder(LATITUDE);
				//color
				strLATITUDE.setSpan(new RelativeSizeSpan(1f), 0,LATITUDE.length(), 0);
				strLATITUDE.setSpan(new ForegroundColorSpan(Color.BLACK), 0,LATITUDE.length(), 0);
				strLATITUDE.setSpan(new StyleSpan(Typeface.BOLD), 0,LATITUDE.length(), 0);
				textLatitude.setText(strLATITUDE);
				textLatitude.setBackgroundResource(R.drawable.heading_rounded_corner);
				textLatitude.setGravity(Gravity.CENTER_HORIZONTAL);
				textLatitude.setPadding(20, 0, 20, 0);
				tr.addView(textLatitude);
				
				
				String LONGITUDE = "LONGITUDE";
				SpannableStringBuilder strLONGITUDE =new SpannableStringBuilder(LONGITUDE);
				//color
				strLONGITUDE.setSpan(new RelativeSizeSpan(1f), 0,LONGITUDE.length(), 0);
				strLONGITUDE.setSpan(new ForegroundColorSpan(Color.BLACK), 0,LONGITUDE.length(), 0);
				strLONGITUDE.setSpan(new StyleSpan(Typeface.BOLD), 0,LONGITUDE.length(), 0);
				textLongitude.setText(strLONGITUDE);
				textLongitude.setBackgroundResource(R.drawable.heading_rounded_corner);
				textLongitude.setGravity(Gravity.CENTER_HORIZONTAL);
				textLongitude.setPadding(20, 0, 20, 0);
				tr.addView(textLongitude);
				
				String ADDRESS = "ADDRESS";
				SpannableStringBuilder strADDRESS =new SpannableStringBuilder(ADDRESS);
				//color
				strADDRESS.setSpan(new RelativeSizeSpan(1f), 0,ADDRESS.length(), 0);
				strADDRESS.setSpan(new ForegroundColorSpan(Color.BLACK), 0,ADDRESS.length(), 0);
				strADDRESS.setSpan(new StyleSpan(Typeface.BOLD), 0,ADDRESS.length(), 0);
				textAddress.setText(strADDRESS);
				textAddress.setBackgroundResource(R.drawable.heading_rounded_corner);
				textAddress.setGravity(Gravity.CENTER_HORIZONTAL);
				textAddress.setPadding(20, 0, 20, 0);
				tr.addView(textAddress);

				//show the header
				publishProgress(tr,i);
				i++;
				// Cursor columns as read below are 0 time, 1 CID, 2 LAC, 3 latitude, 4 longitude,
				// 5 address, 6 operator and 7 network type. Columns 3 to 5 may be null and show as
				// "-". Columns 1 and 2 must hold integer text for parseInt.
				while(flagContinue)
				{
					//create a object of each cell whose attribute are set by cursor object
					GsmCellLocation bts= new GsmCellLocation();
					bts.setLacAndCid(Integer.parseInt(cur.getString(2)), Integer.parseInt(cur.getString(1)));


					LatLng loc=null;
					String address=null;

					// A position is built only when both latitude and longitude are present; if
					// either is missing, loc stays null.
					if(cur.getString(3)!=null && cur.getString(4)!=null)
					{
						loc = new LatLng(Double.parseDouble(cur.getString(3)),Double.parseDouble(cur.getString(4)));
					}
					else
					{
						loc=null;
					}

					address=null;

					//for the address
					if(cur.getString(5)!=null)
					{
						address = cur.getString(5);
					}
					else
					{
						address=null;
					}

					//create a object of time , latlng
					new TimeLatLng(cur.getString(0), loc, address);



					//create different objects of textview for inserting into the tablerow
					
					TextView textTime1 = new TextView(activity);
					TextView textServiceProvider1 = new TextView(activity);
					TextView textNetworkType1 = new TextView(activity);
					TextView textCid1 = new TextView(activity);
					TextView textLac1 = new TextView(activity);
					TextView textLatitude1 = new TextView(activity);
					TextView textLongitude1 = new TextView(activity);
					TextView textAddress1 = new TextView(activity);

					//create another var of tablerow to store the record
					TableRow tr_ = new TableRow(activity);
					//create another var to store layoutparams
					LayoutParams layoutParams_ = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
					tr_.setLayoutParams(new LayoutParams(layoutParams_));


					String strtxt = null;
					SpannableStringBuilder strTxt = null;
					
					//setuptextcolor


					strtxt = cur.getString(0);
					strTxt = new SpannableStringBuilder(strtxt);
					//color
					strTxt.setSpan(new RelativeSizeSpan(1f), 0,strtxt.length(), 0);
					// flag flips after every record, so text colours alternate from row to row.
					// The operator column always takes the opposite colour to the rest of its row.
					if(flag)
					{
						strTxt.setSpan(new ForegroundColorSpan(Color.WHITE), 0,strtxt.length(), 0);
					}
					else
					{
						strTxt.setSpan(new ForegroundColorSpan(Color.YELLOW), 0,strtxt.length(), 0);
					}

					textTime1.setText(strTxt);
					textTime1.setPadding(20, 10, 20, 0);
					//add the textview element into the tablerow
					tr_.addView(textTime1);

					strtxt = cur.getString(6);
					strTxt = new SpannableStringBuilder(strtxt);
					//color
					strTxt.setSpan(new RelativeSizeSpan(1f), 0,strtxt.length(), 0);
					if(flag)
					{
						strTxt.setSpan(new ForegroundColorSpan(Color.YELLOW), 0,strtxt.length(), 0);
					}
					else
					{
						strTxt.setSpan(new ForegroundColorSpan(Color.WHITE), 0,strtxt.length(), 0);
					}
					textServiceProvider1.setText(strTxt);
					textServiceProvider1.setPadding(20, 10, 20, 0);
					//add the textview element into the tablerow
					tr_.addView(textServiceProvider1);

					strtxt = cur.getString(7);
					strTxt = new SpannableStringBuilder(strtxt);
					//color
					strTxt.setSpan(new RelativeSizeSpan(1f), 0,strtxt.length(), 0);
					if(flag)
					{
						strTxt.setSpan(new ForegroundColorSpan(Color.WHITE), 0,strtxt.length(), 0);
					}
					else
					{
						strTxt.setSpan(new ForegroundColorSpan(Color.YELLOW), 0,strtxt.length(), 0);
					}
					textNetworkType1.setText(strTxt);
					textNetworkType1.setPadding(20, 10, 20, 0);
					//add the textview element into the tablerow
					tr_.addView(textNetworkType1);
					

					strtxt = cur.getString(1);
					strTxt = new SpannableStringBuilder(strtxt);
					//color
					strTxt.setSpan(new RelativeSizeSpan(1f), 0,strtxt.length(), 0);
					if(flag)
					{
						strTxt.setSpan(new ForegroundColorSpan(Color.WHITE), 0,strtxt.length(), 0);
					}
					else
					{
						strTxt.setSpan(new ForegroundColorSpan(Color.YELLOW), 0,strtxt.length(), 0);
					}
					textCid1.setText(strTxt);
					textCid1.setPadding(20, 10, 20, 0);
					//add the textview element into the tablerow
					tr_.addView(textCid1);

					strtxt = cur.getString(2);
					strTxt = new SpannableStringBuilder(strtxt);
					//color
					strTxt.setSpan(new RelativeSizeSpan(1f), 0,strtxt.length(), 0);
					if(flag)
					{
						strTxt.setSpan(new ForegroundColorSpan(Color.WHITE), 0,strtxt.length(), 0);
					}
					else
					{
						strTxt.setSpan(new ForegroundColorSpan(Color.YELLOW), 0,strtxt.length(), 0);
					}
					textLac1.setText(strTxt);
					textLac1.setPadding(20, 10, 20, 0);
					//add the textview element into the tablerow
					tr_.addView(textLac1);
					
					// Latitude, longitude and address may be null in the cursor, and a null shows
					// as "-".
					strtxt = "";
					if(cur.getString(3)!=null)
					{
						strtxt += cur.getString(3);
					}
					else
					{
						strtxt += "-";
					}
					
					strTxt = new SpannableStringBuilder(strtxt);
					//color
					strTxt.setSpan(new RelativeSizeSpan(1f), 0,strtxt.length(), 0);
					if(flag)
					{
						strTxt.setSpan(new ForegroundColorSpan(Color.WHITE), 0,strtxt.length(), 0);
					}
					else
					{
						strTxt.setSpan(new ForegroundColorSpan(Color.YELLOW), 0,strtxt.length(), 0);
					}
					textLatitude1.setText(strTxt);
					textLatitude1.setPadding(20, 10, 20, 0);
					//add the textview element into the tablerow
					tr_.addView(textLatitude1);
					
					strtxt = "";
					if(cur.getString(4)!=null)
					{
						strtxt += cur.getString(4);
					}
					else
					{
						strtxt += "-";
					}
					
					strTxt = new SpannableStringBuilder(strtxt);
					//color
					strTxt.setSpan(new RelativeSizeSpan(1f), 0,strtxt.length(), 0);
					if(flag)
					{
						strTxt.setSpan(new ForegroundColorSpan(Color.WHITE), 0,strtxt.length(), 0);
					}
					else
					{
						strTxt.setSpan(new ForegroundColorSpan(Color.YELLOW), 0,strtxt.length(), 0);
					}
					textLongitude1.setText(strTxt);
					textLongitude1.setPadding(20, 10, 20, 0);
					//add the textview element into the tablerow
					tr_.addView(textLongitude1);
					
					strtxt = "";
					if(cur.getString(5)!=null)
					{
						strtxt += cur.getString(5);
					}
					else
					{
						strtxt += "-";
					}
					
					strTxt = new SpannableStringBuilder(strtxt);
					//color
					strTxt.setSpan(new RelativeSizeSpan(1f), 0,strtxt.length(), 0);
					if(flag)
					{
						strTxt.setSpan(new ForegroundColorSpan(Color.WHITE), 0,strtxt.length(), 0);
					}
					else
					{
						strTxt.setSpan(new ForegroundColorSpan(Color.YELLOW), 0,strtxt.length(), 0);
					}
					textAddress1.setText(strTxt);
					textAddress1.setPadding(20, 10, 20, 0);
					//add the textview element into the tablerow
					tr_.addView(textAddress1);

					ViewGroup parent = (ViewGroup) tr_.getParent();
					if(parent != null)
					{
						parent.removeView(tr_);
					}

					// Rows are built here off the UI thread and handed to onProgressUpdate, which
					// attaches them on the UI thread in publish order. The header goes out as
					// progress 1, so record n is published as n+1.
					publishProgress(tr_,i);
					i++;
					flagContinue = cur.moveToNext();
					if(flag)
						flag=false;
					else
						flag=true;
				}
			}
			if(cur!=null)
			{
				cur.close();
			}

			
			return null;
		}

		@Override
		protected void onProgressUpdate(Object ...param)
		{
			if(loading!=this)
			{
				return;
			}
			//get the table row
			TableRow tr = (TableRow) param[0];
			Integer progress = (Integer) param[1];
			
			tr.setBackgroundResource(R.drawable.transparent_rounded_corner);

			//update the progress
			if(progressDialog!=null)
			{
				progressDialog.setProgress(progress);
			}

			//add the tablerow into the table
			tl.addView(tr, new TableLayout.LayoutParams(layoutParams));
			
			//fill all the columns
			tl.setStretchAllColumns(true);

		}

		@Override
		protected void onPostExecute(String string) {
			if(progressDialog!=null && loading==this)
			{
				progressDialog.dismiss();
				// Clearing the field lets the next load's onPreExecute build a new dialog and
				// refresh the page labels.
				progressDialog=null;
			}
		}


	}

	
	/**
	 * Fetches one position for two integer parameters and writes it into the latitude and
	 * longitude fields. A non-cancelable spinner stays up until the result arrives.
	 */
	class DownloadBTSCoordinates extends AsyncTask<String,String,LatLng> {


		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			downloadDialog = new ProgressDialog(getActivity());
			downloadDialog.setIndeterminate(true);
			downloadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			downloadDialog.setCancelable(false);
			downloadDialog.setMessage("Downloading BTS location. Please wait....");
			downloadDialog.show();
		}

		@Override
		protected LatLng doInBackground(String ... params) {

			LatLng loc = null;

			// getActivity() returns null once the fragment is detached. loc then stays null, and
			// onPostExecute reports it as not found.
			if(getActivity()!=null)
			{
				// params[0] and params[1] must hold integer text; they are passed in that order.
				loc = ((MainActivity)getActivity()).appService.RqsNeighbourLocation_Route(Integer.parseInt(params[0]),Integer.parseInt(params[1]));
			}

			return loc;
		}

		@Override
		protected void onProgressUpdate(String ...param) {

		}

		@Override
		protected void onPostExecute(LatLng loc) {
			
			if(downloadDialog!=null)
			{
				downloadDialog.dismiss();
				downloadDialog=null;
			}

			EditText latitude_servingcell = (EditText)view.findViewById(R.id.latitude_servingcell);
			EditText longitude_servingcell = (EditText)view.findViewById(R.id.longitude_servingcell);
			if(loc!=null)
			{
				latitude_servingcell.setText(Double.toString(loc.latitude));
				longitude_servingcell.setText(Double.toString(loc.longitude));
			}
			else
			{
				Toast.makeText(getActivity().getBaseContext(), "Lat-Long data not held in Google Database " , Toast.LENGTH_SHORT).show();
			}
		}

	}
}
