/*
 * Lists the stored cell locations as a table with columns for CID, LAC and address, plus a state
 * checkbox and a delete control on each row. The inflated layout is kept in a static field that
 * every instance shares. onCreateView detaches any earlier copy and inflates a new one. display()
 * then clears the table and rebuilds it from DatabaseHandler.getMarkerLocations(). display() runs
 * when the view is created, when the page becomes visible, and after a delete is confirmed.
 * Toggling a row's checkbox writes "on" or "off" for that CID/LAC pair, and onDestroy clears the
 * static view.
 */
package com.alrelio.android;

import android.app.ActionBar.LayoutParams;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.gsm.GsmCellLocation;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The static view means display() and every row listener work on whichever layout was inflated
 * most recently, not on one tied to a particular instance.
 */
public class MarkerLocationFragment extends Fragment {
	// --------- Initialization ---------
	private static View view;	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);			
	}	 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {		
		// A view can have only one parent, so a still-attached earlier view is removed from its
		// parent first; adding an attached view to a new parent throws IllegalStateException.
		if (view != null) {
	        ViewGroup parent = (ViewGroup) view.getParent();
	        if (parent != null)
	            parent.removeView(view);
	    }
	    // If inflation throws, the exception is ignored and view keeps its previous value,
	    // possibly null; display() then does nothing and that value is returned.
	    try {
	        view = inflater.inflate(R.layout.marker_browser, container, false);
	    } catch (InflateException e) {
	    }
	    display();
		return view;
	}	
	public static Fragment newInstance() {
		MarkerLocationFragment f = new MarkerLocationFragment();
		return f;
	}
	// Display Data
	private void display() {
		// Runs only when a layout exists and the fragment is attached, because every row widget is
		// built with the activity as its context and getActivity() is null otherwise.
		if((view != null) && (getActivity() != null)) {
			DatabaseHandler db = new DatabaseHandler();
		    // Get a reference to the TableLayout
		    final TableLayout tl = (TableLayout) view.findViewById(R.id.sqliteTableLayout);
		    // Clearing first matters because display() runs again on visibility changes and after
		    // deletes; without it the header and rows would be appended a second time.
		    tl.removeAllViews();
		    // Create row Map data to display
			Map<GsmCellLocation, String> mapBTS = new HashMap<GsmCellLocation, String>();
			// The freshly allocated HashMap is replaced by the database result. Rows appear in
			// that map's key iteration order, and a null result leaves only the cleared table.
			mapBTS = db.getMarkerLocations();
			if (mapBTS != null) {
				Set<GsmCellLocation> keys = mapBTS.keySet();
				if (keys != null) {
			      // Create a TableRow
			      TableRow tr = new TableRow(getActivity());
				  LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				  tr.setLayoutParams(new LayoutParams(lp));
			      // Column widths come from the padded header text and the 20px side padding,
			      // since there are no fixed widths; the five headers line up with the five views
			      // added to each data row.
			      String[] colHead = { "   CID   ", "   LAC   ","    ADDRESS    ","STATE","DELETE"};		      
			      for(String colHeading:colHead) {
			    	  TextView label = new TextView(getActivity());
			    	  SpannableStringBuilder ssb = new SpannableStringBuilder(colHeading);
			    	  // A RelativeSizeSpan of 1f keeps the text at its normal size; only the black
			    	  // colour and bold style change how it looks.
			    	  ssb.setSpan(new RelativeSizeSpan(1f), 0,colHeading.length(), 0);
			    	  ssb.setSpan(new ForegroundColorSpan(Color.BLACK), 0,colHeading.length(), 0);
			    	  ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, colHeading.length(), 0);
			    	  label.setText(ssb);  
			    	  label.setBackgroundResource(R.drawable.heading_rounded_corner);
			    	  label.setGravity(Gravity.CENTER_HORIZONTAL);
			  		  label.setPadding(20, 0, 20, 0);
			          tr.addView(label);
			      }		      
			      // Add the TableRow to the TableLayout
			      ViewGroup parent = (ViewGroup) tr.getParent();
			      if(parent != null){
			    	  parent.removeView(tr);
			      }
			      tl.addView(tr, new TableLayout.LayoutParams(lp));
			      // Column indices are zero-based, so index 2 is ADDRESS; making it shrinkable
			      // lets long addresses wrap instead of pushing the checkboxes off screen.
			      tl.setColumnShrinkable(2, true);
			      
			      // We are done with the header row
			      // Now we add a row for each record
			      boolean toggle = true;
			      // toggle alternates the row colours. The first row has a yellow CID, white LAC
			      // and yellow address, the second a white CID, cyan LAC and white address, and
			      // then the pattern repeats.
			      for (final GsmCellLocation key : keys) {
			    	// Create a TextView to house the value of the record field.
					  final TextView textCid = new TextView(getActivity());
					  final TextView textLac = new TextView(getActivity());
					  final TextView textAddress = new TextView(getActivity());
					  final TextView textTime = new TextView(getActivity());
					  // Create a TableRow
				      TableRow tableRow = new TableRow(getActivity());
				      LayoutParams lp2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					  tableRow.setLayoutParams(new LayoutParams(lp2));
					  
					 // CID
					  String value = String.valueOf(key.getCid());
					  // cid and lac are kept as final strings so the checkbox, delete and dialog
					  // listeners below can capture this row's values after the loop moves on.
					  final String cid = value;
			    	  SpannableStringBuilder ssb = new SpannableStringBuilder(value);
			    	  ssb.setSpan(new RelativeSizeSpan(1f), 0,value.length(), 0);
			    	  if(toggle){
			    		  ssb.setSpan(new ForegroundColorSpan(Color.YELLOW), 0,value.length(), 0);
			    	  } else {
			    		  ssb.setSpan(new ForegroundColorSpan(Color.WHITE), 0,value.length(), 0);
			    	  }
			    	  textCid.setText(ssb);
			          // Set some padding so that the value of each field is readable
					  textCid.setPadding(20, 10, 20, 0);
					  // Add listener
					  textCid.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Tapping a CID shows a short toast that echoes the cell's
								// displayed text.
								Toast.makeText(getActivity().getBaseContext(),"test : "+textCid.getText(), Toast.LENGTH_SHORT).show();			
							}
					  });
					  // Add the TextView to the new TableRow.
					  tableRow.addView(textCid);   
					  // LAC
					  value = String.valueOf(key.getLac());
					  final String lac = value;
					  ssb = new SpannableStringBuilder(value);
					  ssb.setSpan(new RelativeSizeSpan(1f), 0,value.length(), 0);
					  if(toggle){
			    		  ssb.setSpan(new ForegroundColorSpan(Color.WHITE), 0,value.length(), 0);
			    	  } else {
			    		  ssb.setSpan(new ForegroundColorSpan(Color.CYAN), 0,value.length(), 0);
			    	  }
					  textLac.setText(ssb);
					  textLac.setPadding(20, 10, 20, 0);
					  tableRow.addView(textLac);
					  // Address
					  value = String.valueOf(mapBTS.get(key));
					  // String.valueOf turns a missing address into the text "null" instead of
					  // throwing.
					  ssb = new SpannableStringBuilder(value);
					  ssb.setSpan(new RelativeSizeSpan(1f), 0,value.length(), 0);
					  if(toggle){
			    		  ssb.setSpan(new ForegroundColorSpan(Color.YELLOW), 0,value.length(), 0);
			    	  } else {
			    		  ssb.setSpan(new ForegroundColorSpan(Color.WHITE), 0,value.length(), 0);
			    	  }
					  textAddress.setText(ssb);
					  textAddress.setPadding(20, 10, 20,20);
					  tableRow.addView(textAddress);
					  
					  //check state
					  Drawable myDrawable = null;
					  Resources res = getResources();
					  // If the custom checkbox drawable cannot be loaded, the exception is ignored
					  // and null is passed as the button drawable.
					  try {
						  myDrawable = Drawable.createFromXml(res,res.getXml(R.xml.custom_checkbox));
					  } catch (Exception e) { }
					  final CheckBox chk = new CheckBox(getActivity());
					  chk.setButtonDrawable(myDrawable);
					  chk.setPadding(20, 10, 20,0);
					  GsmCellLocation gsmCellLocation = new GsmCellLocation();
					  // The CID and LAC strings came from String.valueOf on ints, so parsing them
					  // back gives the same numbers; for example, "-1" parses to -1. The stored
					  // state is then looked up by that pair.
					  gsmCellLocation.setLacAndCid(Integer.parseInt(lac), Integer.parseInt(cid));
					  boolean result = db.checkState(gsmCellLocation);
					  chk.setChecked(result);
					  tableRow.addView(chk); 
					  // By the time onClick runs, the checkbox already shows its new state.
					  // Checked writes "on" and unchecked writes "off" for this row's cid/lac
					  // strings, each through a new DatabaseHandler.
					  chk.setOnClickListener(new OnClickListener() {
			              @Override
			              public void onClick(View v) {
			            	DatabaseHandler db = new DatabaseHandler();
			            	if (((CheckBox) v).isChecked()) {
			            		db.updateLocationMarker(cid, lac,"on");
			            		Toast.makeText(getActivity().getBaseContext(),"Enabled", Toast.LENGTH_SHORT).show();
			            	} else {
			            		db.updateLocationMarker(cid,lac,"off");
			            		Toast.makeText(getActivity().getBaseContext(),"Disabled", Toast.LENGTH_SHORT).show();
			            	}
			              }
			          }); 
					  
					  // Delete
					  Drawable deleteIcon = null;
					  Resources delRes = getResources();
					  try {
						  deleteIcon = Drawable.createFromXml(delRes, delRes.getXml(R.xml.delete_record));
					  } catch (Exception e) { }
					  // The CheckBox serves only as a clickable icon; its checked state is never
					  // read, and only the click that opens the dialog matters.
					  final CheckBox delChk = new CheckBox(getActivity());
					  delChk.setButtonDrawable(deleteIcon);
					  delChk.setPadding(20, 20, 20,20);
					  delChk.setVisibility(View.VISIBLE);
					  tableRow.addView(delChk);
					  
					  // Nothing is deleted until the user confirms. Cancel has an empty handler,
					  // so the dialog just closes.
					  delChk.setOnClickListener(new View.OnClickListener() {
						  	@Override
						  	public void onClick(View v){
						  		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
									alert.setTitle("Delete Record");
									alert.setMessage("Delete Record CID : "+ cid +" LAC : "+ lac);
									alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									    public void onClick(DialogInterface dialog, int whichButton) {
									    	DatabaseHandler db = new DatabaseHandler();
									    	db.deleteLocation(cid,lac);
									    	// Rebuilding the whole table from the database removes
									    	// the deleted row. It relies on the static view still
									    	// being set when the dialog is confirmed.
									    	display();
									    }
									});
									alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
									    public void onClick(DialogInterface dialog, int whichButton) {
									       
									    }
									});
									alert.show();
						  		}
						  	});
					  
					  ViewGroup rowParent = (ViewGroup) tableRow.getParent();
					      if(rowParent != null){
					    	  rowParent.removeView(tableRow);
					      }
					      // Add the TableRow to the TableLayout
					      tl.addView(tableRow, new TableLayout.LayoutParams(lp2));
					      tl.setColumnShrinkable(2, true);
					      // The colour scheme for the next row flips here, after this row is
					      // added.
					      if(toggle){
					    	  toggle = false;
					      }else {
					    	  toggle=true;
					      }    
			       }
		      }
		    }
		} 
	}	
		
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onDestroy() {
		// The static view would otherwise keep the destroyed activity alive.
		view = null;
		super.onDestroy();
	}
	@Override
	public void setUserVisibleHint(boolean visible) {
		// Refreshes the table whenever the fragment is reported visible, so edits made elsewhere
		// appear. If this comes before a view exists or while detached, the guard in display()
		// makes it do nothing.
		super.setUserVisibleHint(visible);
	    if (visible == true) {
	    	display();
	    }
	}
}
