/*
 * Lets the user browse, look up and edit a local table of cell records, each a CID and LAC with a
 * latitude and longitude, through a DatabaseHandler. One inflated layout is kept in a static field
 * and reused. Whenever the page becomes visible, displayHeadings builds the heading row and the
 * four input fields, and activateButtons then binds the buttons, spinner and page field, which
 * read those fields by id. Paging state lives in pagesize and pagecount, and each paging control,
 * when it acts, clears the results table and starts a LoadPage task that appends one row per
 * record on the UI thread. The field loading marks the newest task so that older ones stop adding
 * rows, while DownloadBTSCoordinates fetches a position for the typed CID and LAC through the
 * activity's AppService.
 */
package com.alrelio.android;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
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

import com.alrelio.android.services.AppService;
import com.google.android.gms.maps.model.LatLng;

import java.util.Map;
import java.util.Set;

public class SqliteBrowserMasterDataFragment extends Fragment
{

	/**
	 * Shared by every instance of this fragment and kept across onCreateView calls. The tasks and
	 * click handlers look up fields and tables through it at the moment they run, so they see
	 * whichever layout was inflated last.
	 */
	private static View view;
	/**
	 * Results table, looked up lazily by onCreateView and setUserVisibleHint; LoadPage and the
	 * click handlers find the table again themselves instead of using this field.
	 */
	TableLayout tl;
	
	 /**
	  * Overlay that is visible only on the very first run (see isFirstTime) and is hidden by its
	  * first touch or by any later inflation.
	  */
	 View topLevelLayout;

	
	/**
	 * Loading dialog shared by all LoadPage tasks. While it is non-null, a new task skips its
	 * counting step, and only onPostExecute of the newest task sets it back to null.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Rows per page, set from the spinner. It must not be 0, because onPreExecute divides by it.
	 */
	private int pagesize = 10;
	/**
	 * Zero-based index of the page shown. The forward, back and page-field handlers keep it
	 * between 0 and the last page index in the total-page label.
	 */
	private int pagecount = 0;
	
	/**
	 * Dialog of the running DownloadBTSCoordinates task; it is replaced by each new download and
	 * cleared when one finishes.
	 */
	private ProgressDialog downloadDialog = null;
	/**
	 * The page load started last. Only its rows go into the table, and only it dismisses the
	 * loading dialog.
	 */
	private LoadPage loading;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);	
	}
	
	/**
	 * Detaches the cached layout from its old parent, then inflates a fresh one into the static
	 * field. If inflation fails, the old layout is returned instead, and it can be accepted by a
	 * container only because it was detached first, since a view may have just one parent.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		if (view != null) 
        {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
            	parent.removeView(view);
        }
		
        try 
        {
        	 // attachToRoot is false because the fragment manager adds the returned view to
        	 // container itself.
        	 view = inflater.inflate(R.layout.sqlite_browser, container, false);	
        	
        } 
        catch (InflateException e) 
        {
            /* keep the previously inflated view */
        }
        
        topLevelLayout = view.findViewById(R.id.top_layout_btsdb);
        
    	// isFirstTime returns true only when the flag was already stored, so this hides the
    	// overlay on every run after the first; on the first run the overlay stays visible until
    	// it is touched.
    	if (isFirstTime()) 
        {
    		topLevelLayout.setVisibility(View.INVISIBLE);
    	}
        
        // When the pager's current item is 6, builds the heading and input rows and binds the
        // controls at once, because setUserVisibleHint does this work only once view is set.
        if (MainActivity.viewPager.getCurrentItem() == 6) 
        {
        	displayHeadings();
        	activateButtons();
        	
        	if (tl == null)
         	 tl = (TableLayout) view.findViewById(R.id.sqliteTableLayout);
         
	        if (tl.getChildCount() == 0)
	        {	
	        	// Remove all the rows except heading rows
	        	tl.removeAllViews();
	        }
        }
        
		return view;
	}
	
	/**
	 * Reads the "RanBefore_btsdb" flag from the "LocationFinder" preferences and returns it, so
	 * the result is false on the first call and true on every later one. On the first call it also
	 * stores the flag, shows the overlay and makes the overlay hide itself when first touched.
	 */
	private boolean isFirstTime()
    {
        SharedPreferences preferences = getActivity().getSharedPreferences("LocationFinder", Context.MODE_PRIVATE);
        boolean ranBefore = preferences.getBoolean("RanBefore_btsdb", false);
        if (!ranBefore) 
        {
            // first time
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("RanBefore_btsdb", true);
            // commit writes synchronously, so the flag is stored before the method returns.
            editor.commit();
            
            topLevelLayout.setVisibility(View.VISIBLE);
    		
    		topLevelLayout.setOnTouchListener
    		(
    				new View.OnTouchListener() 
    				{
    				          
    				    @Override
    				    public boolean onTouch(View v, MotionEvent event) 
    				    {
    				        topLevelLayout.setVisibility(View.INVISIBLE);
    				        // Returning false does not consume the touch, so it is handled further
    				        // as if no listener were set.
    				        return false;
    				    }
    				}
    		);
        }
        return ranBefore;
    }
	
	/**
	 * Binds handlers to the delete, download, add and update buttons, the page-size spinner, the
	 * forward and back buttons and the page-number field. Each handler looks up the input fields
	 * created by displayHeadings when it fires, so those fields must exist by then. Calling this
	 * again replaces the earlier listeners.
	 */
	private void activateButtons()
	{
		Button buttonDelete = (Button) view.findViewById(R.id.delete);
		buttonDelete.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				EditText cidView = (EditText) view.findViewById(R.id.cid);
				String cid = cidView.getText().toString();
				
				EditText lacView = (EditText) view.findViewById(R.id.lac);
				String lac = lacView.getText().toString();
				
				EditText latView = (EditText) view.findViewById(R.id.latitude);
				EditText longView = (EditText) view.findViewById(R.id.longitude);
				
				DatabaseHandler db = new DatabaseHandler();
				// The result is compared with 1; any other value shows the error toast and leaves
				// the fields as they are.
				int flag = db.deleteCidLac(cid, lac);
				
				if(flag ==1){Toast.makeText(getActivity().getBaseContext(), "Record deleted", Toast.LENGTH_SHORT).show();
				cidView.setText("");lacView.setText("");latView.setText("");longView.setText("");}
				else Toast.makeText(getActivity().getBaseContext(), "Wrong Entry/Record Does not exist", Toast.LENGTH_SHORT).show();
			}
			
		});
		
		Button buttonDownload = (Button) view.findViewById(R.id.download);
		buttonDownload.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				EditText cidView = (EditText) view.findViewById(R.id.cid);
				String cid = cidView.getText().toString();
				
				EditText lacView = (EditText) view.findViewById(R.id.lac);
				String lac = lacView.getText().toString();
												
				// CID and LAC are passed as strings and parsed again in doInBackground. Empty or
				// non-numeric text shows "Wrong CID or LAC" and starts no download.
				try
				{
					// Reformatting through parseInt normalises the text, so a typed "0042" is
					// passed on as "42".
					new DownloadBTSCoordinates().execute(String.valueOf(Integer.parseInt(cid)), String.valueOf(Integer.parseInt(lac)));
				}
				catch(NumberFormatException e)
				{
					Toast.makeText(getActivity().getBaseContext(), "Wrong CID or LAC", Toast.LENGTH_SHORT).show();
				}
			}
			
		});
		
		Button buttonAdd = (Button) view.findViewById(R.id.add);
		buttonAdd.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				EditText cidView = (EditText) view.findViewById(R.id.cid);
				String cid = cidView.getText().toString();
				
				EditText lacView = (EditText) view.findViewById(R.id.lac);
				String lac = lacView.getText().toString();
				
				EditText latView = (EditText) view.findViewById(R.id.latitude);
				String latitude = latView.getText().toString();
				
				EditText longView = (EditText) view.findViewById(R.id.longitude);
				String longitude = longView.getText().toString();
				
				try
				{
					// Empty text makes parseDouble throw, which the catch below reports. LatLng
					// keeps latitude within -90 to 90 and wraps longitude into -180 to 180, so a
					// longitude of 200 is stored as -160.
					LatLng coordinates = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
									
					DatabaseHandler db = new DatabaseHandler();
					if (coordinates != null)
					{
						TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
						// Unlike the download path, cid and lac are passed as typed. Besides the
						// coordinates, the record gets the SIM operator name and the network class
						// that AppService derives from the phone's current network type. A result
						// above 0 counts as added, and 0 or below is reported as an existing
						// record.
						long flag = db.addCidLacLatLng(cid, lac, coordinates, tm.getSimOperatorName(), ((AppService) ((MainActivity) getActivity()).appService).getNetworkClass(tm.getNetworkType()));
						if(flag>0){Toast.makeText(getActivity().getBaseContext(), "Record added", Toast.LENGTH_SHORT).show();}
						else Toast.makeText(getActivity().getBaseContext(), "Record already exists", Toast.LENGTH_SHORT).show();			
					}
				}
				catch(NumberFormatException e)
				{
					Toast.makeText(getActivity().getBaseContext(), "Incomplete/Wrong Entry", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		Button buttonUpdate = (Button) view.findViewById(R.id.update);
		buttonUpdate.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				
				EditText cidView = (EditText) view.findViewById(R.id.cid);
				String cid = cidView.getText().toString();
				
				EditText lacView = (EditText) view.findViewById(R.id.lac);
				String lac = lacView.getText().toString();
				
				EditText latView = (EditText) view.findViewById(R.id.latitude);
				String latitude = latView.getText().toString();
				
				EditText longView = (EditText) view.findViewById(R.id.longitude);
				String longitude = longView.getText().toString();
				
				
				try
				{
					LatLng coordinates = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
								
					DatabaseHandler db = new DatabaseHandler();
					if (coordinates != null)
					{
						// Only a result of exactly 1 shows a toast; any other result shows
						// nothing.
						int flag = db.updateCidLacLatLng(cid, lac, coordinates);
						if(flag == 1)Toast.makeText(getActivity().getBaseContext(), "Record updated", Toast.LENGTH_SHORT).show();
					}
				}
				catch(NumberFormatException e)
				{
					Toast.makeText(getActivity().getBaseContext(), "Incomplete/Wrong Entry", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.bits,R.layout.spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter); 
		spinner.setOnItemSelectedListener(
				
	    new AdapterView.OnItemSelectedListener() 
	    {
	        @Override
	        public void onItemSelected(AdapterView<?> parent,
	                View itemView, int pos, long id) 
	        {
	        	// The position indexes R.array.bits, whose entries must parse as integers. That
	        	// number becomes pagesize, and the listing restarts at page 0.
	        	int p = parent.getSelectedItemPosition();
	        	String[] size = getResources().getStringArray(R.array.bits);
	        	pagesize = Integer.parseInt(size[p]);
				
				pagecount = 0;
				
				TableLayout tl = (TableLayout) view.findViewById(R.id.sqliteTableLayout);
				// Cleared before the task starts, because LoadPage only appends rows
				// to this table.
				tl.removeAllViews();
				
				// From Honeycomb on, plain execute runs tasks one after another on a single
				// thread, so the thread pool is used to let a new load start without waiting for
				// earlier ones. Overlapping tasks are resolved through the loading field.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				 new LoadPage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		        else
		         new LoadPage().execute();
	        }

	        @Override
	        public void onNothingSelected(AdapterView<?> parent) 
	        {
				
	        }
	    });
		
		
		// define behavior of forward button
		Button buttonforward = (Button) view.findViewById(R.id.buttonforward);
		buttonforward.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				TextView totalpageView = (TextView) view.findViewById(R.id.total_page);
				String tp = (totalpageView.getText()).toString();
				
				// total_page holds text such as " of 2". substring(4) drops the four-character
				// prefix and leaves the last page index, so forward moves from page 1 to 2 but not
				// past 2. The prefix written in onPreExecute must keep that length.
				if(pagecount < (Integer.parseInt(tp.substring(4, tp.length()))))
				{
					pagecount += 1;
					TableLayout tl = (TableLayout) view.findViewById(R.id.sqliteTableLayout);
					tl.removeAllViews();
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
					 new LoadPage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			        else
			         new LoadPage().execute();
				}
			}		
		});
		
		// define behavior of previous button
		Button buttonback = (Button) view.findViewById(R.id.buttonback);
		buttonback.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Back stops at page 0.
				if(pagecount > 0)
				{
					pagecount = pagecount-1;
					TableLayout tl = (TableLayout) view.findViewById(R.id.sqliteTableLayout);
					tl.removeAllViews();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
					 new LoadPage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				    else
				     new LoadPage().execute();
				}
			}		
		});
		
		
		EditText pagecountView =(EditText) view.findViewById(R.id.pagecount);
		pagecountView.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
            {
            	// handled stays false, so the action is not consumed and the default handling for
            	// Done still runs.
            	boolean handled =false;
            	if (actionId == EditorInfo.IME_ACTION_DONE) 
                {	
            		String pc = v.getText().toString();
					// A typed page number above the displayed total is clamped to that total, and
					// one below 0 to 0. Empty or non-numeric text keeps the page shown, and the
					// reload below writes its index back into the field.
					try
					{
						pagecount = Math.max(0, Integer.parseInt(pc));
					}
					catch(NumberFormatException e)
					{
					}
					
					TextView totalpageView = (TextView) view.findViewById(R.id.total_page);
					String tp = (totalpageView.getText()).toString();
					// Same parse of the total-page label as in the forward handler.
					int tpp = Integer.parseInt(tp.substring(4, tp.length()));
					
					if(pagecount > tpp )pagecount = tpp;
					
					TableLayout tl = (TableLayout) view.findViewById(R.id.sqliteTableLayout);
					tl.removeAllViews();
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
					 new LoadPage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			        else
			         new LoadPage().execute();  
            	}
            return handled;
            }
		});
	}

	/**
	 * Creates an instance without arguments; all its state comes from the shared view and the
	 * field defaults.
	 */
	public static Fragment newInstance() 
	{
	  SqliteBrowserMasterDataFragment f = new SqliteBrowserMasterDataFragment();
	  return f;
	}
	
	/**
	 * Rebuilds the headings table from scratch: a row of four bold labels and, below it, a row of
	 * four numeric input fields with the ids cid, lac, latitude and longitude, which every handler
	 * here uses to find them. Clearing the table first keeps repeated calls, one per visibility
	 * change, from stacking rows.
	 */
	private void displayHeadings()
	{
		Log.i("JJJJ","Entered10");
		if (view != null)
		{
			Log.i("JJJJ","Entered11");
			TableLayout tlh = (TableLayout) view.findViewById(R.id.sqliteTableHeadings);
			tlh.removeAllViews();
						
			TableRow tr = new TableRow(getActivity());
			TableRow tr_edit=new TableRow(getActivity());
			
			ActionBar.LayoutParams layoutParams_ =new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
			
			String[] headings = {"CID", "LAC", "LATITUDE", "LONGITUDE"};
			
			// Matches headings by position, so count both picks the id for each field and advances
			// with each heading.
			int[] id_array = {R.id.cid, R.id.lac,R.id.latitude,R.id.longitude };
			int count = 0;
						
			for (String s : headings) 
			{
					ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, 1);
					
					tr.setLayoutParams(new ActionBar.LayoutParams(layoutParams));
					tr_edit.setLayoutParams(new ActionBar.LayoutParams(layoutParams));
					
					TextView textLabel = new TextView(getActivity());
					TextView editLabel = new EditText(getActivity());
					
					// configure TextView Label headings
					SpannableStringBuilder ssb = new SpannableStringBuilder(s);
					int start = 0;
					int end = s.length();
					ssb.setSpan(new RelativeSizeSpan(1f), start, end, 0);
					ssb.setSpan(new ForegroundColorSpan(Color.BLACK), start, end, 0); // black
					ssb.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);

					textLabel.setText(ssb);
					textLabel.setBackgroundResource(R.drawable.heading_rounded_corner);
					textLabel.setGravity(Gravity.CENTER_HORIZONTAL);
					textLabel.setPadding(20, 0, 20, 0);
					
					tr.addView(textLabel); // Adds the TextView to our row

					//configure EditText label
					editLabel.setId(id_array[count]);
					count++;
										
					editLabel.setGravity(Gravity.CENTER_HORIZONTAL);
					editLabel.setPadding(20, 10, 20, 0);
					editLabel.setTextColor(Color.BLACK);
					editLabel.setBackgroundResource(R.drawable.row_background);
					editLabel.setHeight(50);
					editLabel.setTextSize(13);
					
					// Signed decimal input, because coordinates can be negative and fractional;
					// CID and LAC use the same type.
					editLabel.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
					editLabel.setImeOptions(EditorInfo.IME_ACTION_DONE);
					
					
					// Pressing Done in any of the four fields looks up the stored coordinates for
					// the typed CID and LAC, then overwrites the latitude and longitude fields
					// with them or clears both when no record matches.
					editLabel.setOnEditorActionListener(new TextView.OnEditorActionListener() 
					{
			            @Override
			            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			            {
			            	boolean handled =false;
			            	if (actionId == EditorInfo.IME_ACTION_DONE) 
			                {
			            		// populate latitude and longitude for the entered cid and lac
								
			            		EditText cidView = (EditText) view.findViewById(R.id.cid);
								String cid = cidView.getText().toString();
								
								EditText lacView = (EditText) view.findViewById(R.id.lac);
								String lac = lacView.getText().toString();
								
								EditText latView = (EditText) view.findViewById(R.id.latitude);
								EditText longView = (EditText) view.findViewById(R.id.longitude);
								
								GsmCellLocation location = new GsmCellLocation();
								
								try
								{
									if (lac != null & cid != null)
									{
										// setLacAndCid takes LAC first. Empty or non-numeric text
										// throws here, before the database is queried.
										location.setLacAndCid(Integer.parseInt(lac), Integer.parseInt(cid));
										DatabaseHandler db = new DatabaseHandler();
										
										Location coordinates = db.getLocation(location);
										if (coordinates != null)
										{
											latView.setText(String.valueOf(coordinates.getLatitude()));
											longView.setText(String.valueOf(coordinates.getLongitude()));
										}
										else 
										{
											Toast.makeText(getActivity().getBaseContext(), "Record does not exist",
													 Toast.LENGTH_SHORT).show();
											latView.setText("");
											longView.setText("");
										}
									}
								} 
								catch(NumberFormatException e)
								{
									Toast.makeText(getActivity().getBaseContext(), "Wrong CID or LAC",
											 Toast.LENGTH_SHORT).show();
								}
			                }
			            return handled;
			            }
					});
					// Adds the EditText to the edit row
					
					tr_edit.addView(editLabel);
			}
				
			ActionBar.LayoutParams layoutParams__ = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);

			ViewGroup parent = (ViewGroup) tr.getParent();
			ViewGroup parent_edit = (ViewGroup) tr_edit.getParent();
			
			if(parent != null)
				parent.removeView(tr);

			// The label row and the edit row go into the separate headings table, so they stay in
			// place while the results table is cleared and refilled.
			tlh.addView(tr, new TableLayout.LayoutParams(layoutParams__));
			tlh.setStretchAllColumns(true);
			
			if(parent_edit != null)
				parent_edit.removeView(tr);

			tlh.addView(tr_edit, new TableLayout.LayoutParams(layoutParams__));
			tlh.setStretchAllColumns(true);
		}
	}

	@Override
	public void onResume() 
	{
		super.onResume();	
	}
	
	/**
	 * The pager calls this as the page's visibility changes. On becoming visible with an activity
	 * and a layout, it rebuilds the headings and rebinds the controls.
	 */
	@Override
	public void setUserVisibleHint (boolean isVisible)
	{
		if (isVisible && getActivity() != null && view != null) 
		{
			displayHeadings();
			activateButtons();
			
			if (tl == null)
			 tl = (TableLayout) view.findViewById(R.id.sqliteTableLayout);
					     
		    if (tl.getChildCount() == 0)
		    {	
		    	// Remove all the rows except heading rows
		    	tl.removeAllViews();
		    }
		}
	}
	
	/**
	 * Loads one page of records and appends a table row for each, using the size and page captured
	 * when the task is created on the UI thread; the Integer params are not read. onPreExecute may
	 * count rows and show the dialog, doInBackground builds the rows, and onProgressUpdate adds
	 * them only while this task is the newest. onPostExecute closes the dialog under the same
	 * condition.
	 */
	class LoadPage extends AsyncTask <Integer, Object, String>
	{
		/**
		 * Number of records on the page, computed in onPreExecute for the dialog's maximum and
		 * message.
		 */
		int count = 0;
		/**
		 * Results table taken from the layout at construction. Rows are always added to this
		 * table, even if view is replaced later.
		 */
		TableLayout tl =(TableLayout) view.findViewById(R.id.sqliteTableLayout);
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		/**
		 * Also taken on the UI thread at construction: doInBackground loads this page even if the
		 * user moves on, and builds its rows with this activity, as getActivity() is null once the
		 * fragment is detached.
		 */
		int size = pagesize, page = pagecount;
		Context activity = getActivity();
		
		
		protected void onPreExecute() 
		{
			Log.i("JJJJ","Entered20");
            super.onPreExecute();
            // Marks this task as the newest before anything else, so that onProgressUpdate and
            // onPostExecute of earlier tasks now do nothing.
            loading = this;
            
            // At most one loading dialog exists at a time. While one is showing, a new task skips
            // the counting and page-label update, but still loads and appends its rows; those of
            // the earlier task are no longer added.
            if(progressDialog == null)
            {
            	Log.i("JJJJ","Entered21");
            	progressDialog = new ProgressDialog(getActivity());
	            progressDialog.setIndeterminate(false);
	            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	            progressDialog.setCancelable(true);
	            
	    		DatabaseHandler db = new DatabaseHandler();
	    		// Runs on the UI thread with the current pagesize and pagecount, only to count the
	    		// page's records.
	    		Map<GsmCellLocation, LatLng> mapBTS = db.getBTSLocations(pagesize, pagecount);
	    		if (mapBTS != null)
	    		{
	    			Set<GsmCellLocation> keys = mapBTS.keySet();
	    			if (keys != null)
	    				count = keys.size();
	    		}
		    	
		    	// Set Total pages
	    		TextView totalpageView = (TextView) view.findViewById(R.id.total_page);
				String prefix = " of ";
				// The last page index is one less than the row count, divided by pagesize with
				// integer division. For example, 25 or 30 rows at size 10 show " of 2", which
				// covers pages 0, 1 and 2.
				totalpageView.setText(prefix+Integer.toString((db.getBTSCount() - 1)/pagesize));
				
				// Set current page
				EditText pagecountView =(EditText) view.findViewById(R.id.pagecount);
				// Keeps the page field in step with pagecount, including after the spinner,
				// forward and back handlers change it.
				pagecountView.setText(Integer.toString(pagecount));
				
				progressDialog.setMax(count);
		        progressDialog.setMessage("Loading "+ Integer.toString(count) + " BTS Database. Please wait....");
		        progressDialog.show();
            }
        }

		/**
		 * Builds the table rows for the current page in a background thread.
		 * */
		@Override
		protected String doInBackground(Integer... params) 
		{
			Log.i("JJJJ","Entered");
			DatabaseHandler db = new DatabaseHandler();
			Map<GsmCellLocation, LatLng> mapBTS = db.getBTSLocations(size, page);
			if (mapBTS != null)
			{
				Log.i("JJJJ","Entered1");
				Set<GsmCellLocation> keys = mapBTS.keySet();
				if (keys != null)
				{
					Log.i("JJJJ","Entered2");
					// flip alternates per row: when it is true the cells are yellow, white, yellow
					// and white, and when it is false they are white, cyan, white and cyan, so
					// neighbouring rows read as stripes.
					boolean flip = true;
					int total = 1;
					
					for(GsmCellLocation key: keys)
					{
						Log.i("JJJJ","Entered3");
						TextView textCid = new TextView(activity);
						TextView textLac = new TextView(activity);
						TextView textLatitude = new TextView(activity);
						TextView textLongitude = new TextView(activity);

						// The views are built with the activity captured at construction, not with
						// getActivity().
						TableRow tr = new TableRow(activity);
						ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);

						tr.setLayoutParams(new ActionBar.LayoutParams(layoutParams));

						// Do for cid
						String s = String.valueOf(key.getCid());
						SpannableStringBuilder ssb = new SpannableStringBuilder(s);
						int start = 0;
						int end = s.length();
						ssb.setSpan(new RelativeSizeSpan(1f), start, end, 0);
						
						if(flip)
							ssb.setSpan(new ForegroundColorSpan(Color.YELLOW), start, end, 0); // yellow
						else
							ssb.setSpan(new ForegroundColorSpan(Color.WHITE), start, end, 0); // white
						
						textCid.setText(ssb);
						textCid.setPadding(20, 10, 20, 0);
						
						tr.addView(textCid); // Adds the TextView to our row
	
						// Do for lac
						s = String.valueOf(key.getLac());
						ssb = new SpannableStringBuilder(s);
						start = 0;
						end = s.length();
						ssb.setSpan(new RelativeSizeSpan(1f), start, end, 0);
						if (flip)
							ssb.setSpan(new ForegroundColorSpan(Color.WHITE), start, end, 0);
						else
							ssb.setSpan(new ForegroundColorSpan(Color.CYAN), start, end, 0);
						
						textLac.setText(ssb);
						textLac.setPadding(20, 10, 20, 0);
						
						tr.addView(textLac);
	
						// Do for latitude
						s = String.valueOf(mapBTS.get(key).latitude);
						ssb = new SpannableStringBuilder(s);
						start = 0;
						end = s.length();
						ssb.setSpan(new RelativeSizeSpan(1f), start, end, 0);
						
						if (flip)
							ssb.setSpan(new ForegroundColorSpan(Color.YELLOW), start, end, 0);
						else
							ssb.setSpan(new ForegroundColorSpan(Color.WHITE), start, end, 0);
						
						textLatitude.setText(ssb);
						textLatitude.setPadding(20, 10, 20, 0);
						
						tr.addView(textLatitude);
	
						// Do for longitude
						s = String.valueOf(mapBTS.get(key).longitude);
						ssb = new SpannableStringBuilder(s);
						start = 0;
						end = s.length();
						ssb.setSpan(new RelativeSizeSpan(1f), start, end, 0);
						if (flip)
							ssb.setSpan(new ForegroundColorSpan(Color.WHITE), start, end, 0);
						else
							ssb.setSpan(new ForegroundColorSpan(Color.CYAN), start, end, 0);
						
						textLongitude.setText(ssb);
						textLongitude.setPadding(20, 10, 20, 0);
						
						tr.addView(textLongitude);

						ViewGroup parent = (ViewGroup) tr.getParent();
						if(parent != null)
							parent.removeView(tr);
						
						// total starts at 1, so the first row sets the dialog to 1 and the last
						// row sets it to the number of rows on the page.
						publishProgress(tr,total);
						total++;
	
						if (flip)
							flip = false;
						else
							flip = true;
					}
				}

			}
			return null;
		}

		/**
		 * Updating progress bar
		 * */
		protected void onProgressUpdate(Object... values) 
		{
			Log.i("JJJJ","Entered4");
			if (loading != this)
				return;
			TableRow tr = (TableRow) values[0];
			Integer progress = (Integer) values[1];
			
			tr.setBackgroundResource(R.drawable.transparent_rounded_corner);
			
            if (progressDialog != null)
            {
    			progressDialog.setProgress(progress);   
            } 
			
            tl.addView(tr, new TableLayout.LayoutParams(layoutParams));
			tl.setStretchAllColumns(true);
        }
		
		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(String result) 
		{
			Log.i("JJJJ","Entered5");
            if (progressDialog != null && loading == this)
            {
            	progressDialog.dismiss();
                progressDialog = null;
            }        
        }
	}
	
	/**
	 * Takes CID and LAC as decimal strings, asks the activity's AppService for that cell's
	 * position on a background thread and writes the result into the latitude and longitude
	 * fields. The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
	 */
	class DownloadBTSCoordinates extends AsyncTask<String, String, LatLng>
	{
        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
            downloadDialog = new ProgressDialog(getActivity());
            downloadDialog.setIndeterminate(true);
            downloadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            downloadDialog.setCancelable(false);
            downloadDialog.setMessage("Downloading BTS location. Please wait....");
            downloadDialog.show();
        }
        @Override
        protected LatLng doInBackground(String... params) 
        {
        	LatLng latlng = null;
        	// When the fragment is detached, no request is made and the result is null. The
        	// strings built by the download button always parse here.
        	if(getActivity() != null)
        		latlng = ((MainActivity )getActivity()).appService.RqsNeighbourLocation_Route(Integer.parseInt(params[0]),Integer.parseInt(params[1]));
			return latlng;
        }
        @Override
        protected void onProgressUpdate(String... progress) 
        {
        }
        @Override
        protected void onPostExecute(LatLng latlng) 
        {
        	// Dismiss the progress dialog before proceeding
            if (downloadDialog != null)
            {
            	downloadDialog.dismiss();
                downloadDialog = null;
            }
            
            // The fields are looked up through the static view, so they belong to whichever layout
            // is current.
            EditText latView = (EditText) view.findViewById(R.id.latitude);
			EditText longView = (EditText) view.findViewById(R.id.longitude);
			
			// A null result leaves the fields unchanged and shows a toast instead, if the
			// fragment is still attached.
			if(latlng != null)
			{
				// set latitude and longitude
				latView.setText(Double.toString(latlng.latitude));
				longView.setText(Double.toString(latlng.longitude));
			}
			else if (getActivity() != null)
			{
				Toast.makeText(getActivity().getBaseContext(), "Lat-Long data not held in Google Database ",
						 Toast.LENGTH_SHORT).show();
			}
        }
	}

	/**
	 * Dismisses the given dialog on the UI thread through the host activity, so this can be called
	 * from a background thread. The fragment must be attached when it is called.
	 */
	public void dismissDialog(final ProgressDialog dialog)
	{
	   getActivity().runOnUiThread(new Runnable() 
	   {
	       public void run() 
	       {
	           dialog.dismiss();
	       }
	   });
	}
}
