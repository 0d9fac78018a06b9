/*
 * Shows the device's current cell information on one screen: the serving cell's CID, LAC and
 * signal strings from the activity's appService, a table of neighbouring cells, and a panel of SIM
 * and network operator details read from TelephonyManager. Three refresh methods, displaySC,
 * displayNC and getNWInfo, redraw these parts. They run together when the view is created, when
 * the fragment resumes, when it becomes visible, and when MessageReceiver gets one of four
 * broadcast actions. The receiver is registered in onResume and unregistered in onPause, so the
 * two must stay paired. Each shown cell has a checkbox that marks the cell in the database through
 * DatabaseHandler once an address is entered, or sets its marker off when cleared.
 */
package com.alrelio.android;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class MainFragment extends Fragment{

	/**
	 * Registered for the four actions in onResume and unregistered in onPause; it calls back into
	 * this fragment's refresh methods.
	 */
	public MessageReceiver messageReceiver = new MessageReceiver();  
	 
	SharedPreferences preferences ;  
	 
	/**
	 * Serving-cell checkbox, looked up again and given a new click listener on every displaySC
	 * call.
	 */
	private CheckBox addSCtoDB ;
	
	/**
	 * Null until onCreateView runs; displaySC and displayNC return early while it is null.
	 */
	View rootView;
	
  	/**
  	 * Overlay with first-run hints; it is shown on the first run and hidden by a touch or on later
  	 * creations.
  	 */
  	View topLevelLayout;
  	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        topLevelLayout = rootView.findViewById(R.id.top_layout_main);
        // isFirstTime returns the flag as stored before the call. It is true on every run after
        // the first, which hides the overlay; on the first run it returns false and the overlay
        // stays visible.
        if(isFirstTime()){
    		
    		topLevelLayout.setVisibility(View.INVISIBLE);
    		
    	}
        
		// Fills the screen at once instead of waiting for the first broadcast; the serving-cell
		// and neighbour methods return early if their data is not ready yet.
		displaySC();
		
		displayNC();
		
		getNWInfo();
		
		return rootView;
    }
	
	private boolean isFirstTime(){
  		
  		// Reads the RanBefore_Main flag from the private LocationFinder preferences, defaulting to
  		// false when it has never been written.
  		SharedPreferences preferences = getActivity().getSharedPreferences("LocationFinder", Context.MODE_PRIVATE);
  		boolean ranBefore = preferences.getBoolean("RanBefore_Main", false);
  		if (!ranBefore) {
  		   // first time info marker
  		   SharedPreferences.Editor editor = preferences.edit();
  		   // The flag is set before the overlay is shown and saved by the commit below, so later
  		   // runs see true even if the user never touches the overlay.
  		   editor.putBoolean("RanBefore_Main", true);
  		  topLevelLayout.setVisibility(View.VISIBLE);
  		  
  		  topLevelLayout.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					topLevelLayout.setVisibility(View.INVISIBLE);
					
					
					// Returning false leaves the touch unconsumed, so other handlers can still
					// receive it.
					return false;
				}
			});
  		   
  		   editor.commit();
  		}
  		
  		
  		// Returns the value read before writing: false on the first run, true afterwards.
  		return ranBefore;		
  	}
	
	
	

	/**
	 * Factory with no arguments; the fragment reads its data from the host activity each time it
	 * refreshes.
	 */
	public static Fragment newInstance(){
		MainFragment f=new MainFragment();
		
		return f; 
	}
	
	@Override 
    public void onPause() {
		
		// Pairs with registerReceiver in onResume; without it the receiver stays registered with
		// the activity after the fragment pauses.
		getActivity().unregisterReceiver(messageReceiver);
		super.onPause();
    }
	
	
	@Override
    public void onResume() {
		super.onResume();
		
		// The same four actions are tested again in MessageReceiver.onReceive, so adding an action
		// here needs a matching check there.
		IntentFilter i = new IntentFilter();
		i.addAction("DBM_CID_LAC");
		i.addAction("CID_LAC");
		i.addAction("SERVINGCELL"); 
		i.addAction("NEIGHBOURING_CELL");
 
		getActivity().registerReceiver(messageReceiver, i);
		
		// Refreshes on resume so that values which changed while no broadcasts were received are
		// shown.
		displaySC();
		displayNC();
		getNWInfo();
	}
	
	@Override 
    public void setUserVisibleHint(boolean isVisible) {
		
		// Refreshes only when the page turns visible; displaySC and displayNC return early
		// themselves when the view or activity is missing.
		if(isVisible) {
			
		    displaySC();
			
			displayNC();
			
			getNWInfo();
			
		}
    } 
	
	 /**
	  * Builds the operator panel. It parses MCC and MNC from the network operator string, reads
	  * SIM and operator details, and writes coloured label and value lines into the view with id
	  * test.
	  */
	 private void getNWInfo(){
 	        
 	        // The fragment may already be detached when a broadcast or visibility change arrives.
 	        if(getActivity()==null) return; 
 	        
 	        Context context = getActivity().getApplicationContext();
 	        
 	        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
 	        String networkOperator = telephonyManager.getNetworkOperator();
 	        int mcc = 0 ;
 	        int mnc = 0 ;
 	        if (networkOperator != null) {
 	            try {
 	                
 	                // The first three digits are the MCC and the rest the MNC, so "310260" gives
 	                // MCC 310 and MNC 260. A string shorter than three characters throws here and
 	                // is caught below; MCC then stays 0 and the panel is not redrawn.
 	                mcc = Integer.parseInt(networkOperator.substring(0, 3));
 	                
 	                mnc = Integer.parseInt(networkOperator.substring(3));
 	                
 	            } catch (StringIndexOutOfBoundsException e) {
 	                e.printStackTrace();
 	            }

 	        }
 	        
 	        // The panel is filled only when the MCC is non-zero; an MNC of 00 is a real code.
 	        // Otherwise the text view keeps whatever it showed before.
 	        if(mcc!=0){
 	        
 	        	String myPhoneNumber0 = telephonyManager.getLine1Number(); 

 	        String simSerial = telephonyManager.getSimSerialNumber();
 	        String simCountryCode = telephonyManager.getSimCountryIso();
 	        String Operator = telephonyManager.getSimOperatorName();
 	        String OperatorMNC = telephonyManager.getSimOperator();
 	        int SimState = telephonyManager.getSimState();
 	        String VoiceMailNumber = telephonyManager.getVoiceMailNumber();
 	        String VoiceMailTag = telephonyManager.getVoiceMailAlphaTag();
 	        String NetworkCountryCode = telephonyManager.getNetworkCountryIso();
 	        String NetworkOperator = telephonyManager.getNetworkOperator();
 	        String NetworkOperatorName = telephonyManager.getNetworkOperatorName();
 	        

 	        //get network type
 	        int networkType = telephonyManager.getNetworkType();

 	              ConnectivityManager cm  = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
 	        	 try{
 	                 if( cm.getActiveNetworkInfo().getTypeName().equals("MOBILE") || cm.getActiveNetworkInfo().getTypeName().equals("WIFI") ) {
 	                 //check if mobile cellular network or wifi
 	                 
 	                 
 	                 }
 	             }catch(Exception e){
 	               
 	            	 e.printStackTrace();
 	             }
 	        	 
 	      
 	        // Each line below is built the same way: a red label, a yellow value in a second
 	        // builder, and a newline, all appended to ssbGenInfo, which is the builder shown.
 	        TextView textNW= (TextView) rootView.findViewById(R.id.test);
 	        
 	       SpannableStringBuilder ssb = new SpannableStringBuilder(); 
 	       SpannableStringBuilder ssbAdd = new SpannableStringBuilder();
 	       SpannableStringBuilder ssbGenInfo = new SpannableStringBuilder();
 	       
 	       
 	        ssb = new SpannableStringBuilder("Operator : ");
 	       //color for label
 	        ssb.setSpan(new ForegroundColorSpan(Color.RED), 0, ssb.length(), 0); 
 	        ssbAdd = new SpannableStringBuilder(Operator);
 	       //color for input value
 	        ssbAdd.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, ssbAdd.length(), 0);
 	       ssb.append(ssbAdd);
 	        ssb.append( "\n");
 	       ssbGenInfo.append(ssb);
 	        
 	       ssb = new SpannableStringBuilder("Network : ");
	      //color for label
	        ssb.setSpan(new ForegroundColorSpan(Color.RED), 0, ssb.length(), 0); 
	        ssbAdd = new SpannableStringBuilder(NetworkOperatorName);
	      //color for input value
	        ssbAdd.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, ssbAdd.length(), 0);
	        ssb.append(ssbAdd);
	        ssb.append( "\n");
	       ssbGenInfo.append(ssb);
 	        
 	       ssb = new SpannableStringBuilder("Sim Serial : ");
 	       //color for label
	        ssb.setSpan(new ForegroundColorSpan(Color.RED), 0, ssb.length(), 0); 
	        // A null serial is shown as the text Not Known.
	        if(simSerial != null)
	        ssbAdd = new SpannableStringBuilder(simSerial);
	        else
	        ssbAdd = new SpannableStringBuilder("Not Known");	       
	       //color for input value
	        ssbAdd.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, ssbAdd.length(), 0);
	        ssb.append(ssbAdd);
	        ssb.append( "\n");
	       ssbGenInfo.append(ssb);
	     
	       ssb = new SpannableStringBuilder("Mobile Country Code (MCC) : ");
	        ssb.setSpan(new ForegroundColorSpan(Color.RED), 0, ssb.length(), 0); 
	        // MCC and MNC are shown as parsed integers, so leading zeros are dropped; an MNC
	        // string of "05" appears as 5.
	        ssbAdd = new SpannableStringBuilder(Integer.toString(mcc));
	        ssbAdd.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, ssbAdd.length(), 0);
	        ssb.append(ssbAdd);
	        ssb.append( "\n");
	       ssbGenInfo.append(ssb);
 	       
	       ssb = new SpannableStringBuilder("Mobile Network Code (MNC) : ");
		    ssb.setSpan(new ForegroundColorSpan(Color.RED), 0, ssb.length(), 0); 
		    ssbAdd = new SpannableStringBuilder(Integer.toString(mnc));
		    ssbAdd.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, ssbAdd.length(), 0);
		    ssb.append(ssbAdd);
		    ssb.append( "\n");
		    ssbGenInfo.append(ssb);
	        
	        
	        
	        ssb = new SpannableStringBuilder("Network Type : ");
	        ssb.setSpan(new ForegroundColorSpan(Color.RED), 0, ssb.length(), 0); 
	        // getNetworkClass turns the numeric network type into a generation label.
	        ssbAdd = new SpannableStringBuilder(getNetworkClass(networkType));
	        ssbAdd.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, ssbAdd.length(), 0);
	       ssb.append(ssbAdd);
	       ssb.append( "\n");
	       ssbGenInfo.append(ssb);
	        
	       ssb.setSpan(new RelativeSizeSpan(1f), 0, ssb.length(), 0);  
	 
	        textNW.setText(ssbGenInfo);
	     
	      
 	        }
	 }
	 
	 
	 /**
	  * Maps a TelephonyManager network type to a display label. All three EVDO revisions share one
	  * label, and any type not listed, including NETWORK_TYPE_UNKNOWN, gives Unknown.
	  */
	 public String getNetworkClass(int networkType) {

	        String sNWtype ;

	         

	        switch (networkType) {

	               

	              case TelephonyManager.NETWORK_TYPE_GPRS:

	              sNWtype = "2G - GPRS";

	              break;

	              case TelephonyManager.NETWORK_TYPE_EDGE:

	              sNWtype = "2G - EDGE";

	              break;
	              
	              case TelephonyManager.NETWORK_TYPE_CDMA:

			              sNWtype = "2G - CDMA";
			
			              break;

	              case TelephonyManager.NETWORK_TYPE_UMTS:

	              sNWtype = "3G - UMTS";

	              break;

	              case TelephonyManager.NETWORK_TYPE_HSDPA:

	              sNWtype = "3G - HSDPA";

	              break;
	              
	              case TelephonyManager.NETWORK_TYPE_HSUPA:

			              sNWtype = "3G - HSUPA";
			
			          break;
	              
	              case TelephonyManager.NETWORK_TYPE_HSPAP:

		              sNWtype = "3G - HSPAP";
	
		          break;
	              
	              case TelephonyManager.NETWORK_TYPE_HSPA:

		              sNWtype = "3G - HSPA";

                break;
	              
                case TelephonyManager.NETWORK_TYPE_EVDO_A:

		              sNWtype = "3G - EVDO";
	
                break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:

	                sNWtype = "3G - EVDO";

                break;
                
                case TelephonyManager.NETWORK_TYPE_EVDO_B:

		              sNWtype = "3G - EVDO";
	
                break;
                
                case TelephonyManager.NETWORK_TYPE_1xRTT:

		              sNWtype = "2G";
	
                break;
	              
                case TelephonyManager.NETWORK_TYPE_IDEN:

           	      sNWtype = "2G";
	
               break;
               
               case TelephonyManager.NETWORK_TYPE_LTE:

            	   sNWtype = "4G";
	
               break;
               
               case TelephonyManager.NETWORK_TYPE_EHRPD:

            	   sNWtype = "3G";
	
               break;

	              default:

	              sNWtype = "Unknown";

	              break;

	        }

	        return sNWtype;

	  }

	
	
	/**
	 * Shows the serving cell's CID, LAC and dBm strings from appService and colours their label
	 * and value parts. It then sets the checkbox to the cell's stored marker state.
	 */
	private void displaySC(){
		
		if(rootView==null) return;
		
		if(getActivity()==null) return;
		
		// Nothing is drawn until the activity's appService is set; a later refresh fills the view.
		if(((MainActivity)getActivity()).appService==null) return;
		
		String sCellId = ((MainActivity)getActivity()).appService.getCID();
		
		String sSClac = ((MainActivity)getActivity()).appService.getLAC();
		
		String sDBM= ((MainActivity)getActivity()).appService.getdBm();
		
		TextView textCID= (TextView) rootView.findViewById(R.id.cid);
		TextView textLAC= (TextView) rootView.findViewById(R.id.lac);
		TextView textDbm= (TextView) rootView.findViewById(R.id.dbm);
		String sSClacValue = null;
		String sCellIdValue = null;
		if(sCellId != null){
		 
		 SpannableStringBuilder ssb = new SpannableStringBuilder(sCellId);
		 // label ends at a fixed position, the value starts right after it
		 int marker_a = 19;
		 // marker_b is the full length, so the value span runs to the end. The character at index
		 // 19 falls between the two colour spans and keeps the default colour.
		 int marker_b = sCellId.length();
		ssb.setSpan(new RelativeSizeSpan(1f), 0, marker_b, 0);  
		//for the label
        ssb.setSpan(new ForegroundColorSpan(Color.RED), 0, marker_a, 0);
        //for the value
        ssb.setSpan(new ForegroundColorSpan(Color.YELLOW), marker_a+1, marker_b, 0);
		
		textCID.setText(ssb);
		
		
		// The value is everything from index 20 on, so the string must have at least 20 characters
		// or this throws; for a 25-character string the value is characters 20 to 24.
		sCellIdValue = sCellId.substring(marker_a+1,marker_b);
		}
		
		if(sSClac != null){
		// Spannable objects	 
		 SpannableStringBuilder ssb = new SpannableStringBuilder(sSClac);
		 // Same layout as the CID string, but the label ends at index 29, so the value starts at
		 // index 30.
		 int marker_a = 29;
		 int marker_b = sSClac.length();
		ssb.setSpan(new RelativeSizeSpan(1f), 0, marker_b, 0);  
		//for the label
        ssb.setSpan(new ForegroundColorSpan(Color.RED), 0, marker_a, 0);
        //for the value
        ssb.setSpan(new ForegroundColorSpan(Color.YELLOW), marker_a+1 , marker_b, 0);
		
		textLAC.setText(ssb);
		
		sSClacValue = sSClac.substring(marker_a+1,marker_b);
		
		
		}
		
		if(sDBM != null){
		 // Spannable objects
		 SpannableStringBuilder ssb = new SpannableStringBuilder(sDBM);
		 
		 // The label ends at index 43 and the value starts at 44; unlike CID and LAC, no value is
		 // kept for the database.
		 int marker_a = 43;
		 int marker_b = sDBM.length();
		ssb.setSpan(new RelativeSizeSpan(1f), 0, marker_b, 0);  
		//for the label
        ssb.setSpan(new ForegroundColorSpan(Color.RED), 0, marker_a, 0);
        //for the value
        ssb.setSpan(new ForegroundColorSpan(Color.YELLOW), marker_a+1 , marker_b, 0);
		
		
		textDbm.setText(ssb);
		}
		
		addSCtoDB = (CheckBox) rootView.findViewById(R.id.addSCtoDB);
		
		// Final copies let the click listener and dialog callbacks use the values extracted in
		// this call; each call sets a new listener carrying the latest values.
		final String cidVal = sCellIdValue ;
		final String lacVal = sSClacValue;
		
		// The database state is looked up only when both serving-cell values were extracted.
		// Otherwise the checkbox is hidden, so its listener cannot store a cell without them.
		if((cidVal!=null) && (lacVal!=null)){
			
			DatabaseHandler db = new DatabaseHandler();
			
			GsmCellLocation gsmCellLocation = new GsmCellLocation();
			
			// Both values must be decimal integers, since parseInt throws on other text; the
			// location object only serves to ask the database whether this cell is marked.
			gsmCellLocation.setLacAndCid(Integer.parseInt(lacVal), Integer.parseInt(cidVal));
  		   		
			addSCtoDB.setVisibility(View.VISIBLE);
			
  		   	// The checkbox mirrors the stored state, so it reads as checked for a cell already
  		   	// marked on.
  		   	if(db.checkState(gsmCellLocation)){
  		   		
  		   	addSCtoDB.setChecked(true);
  		   		
  		   	}
  		   	else{
  		   		addSCtoDB.setChecked(false);
  		   	}
  		   	
		}
		else addSCtoDB.setVisibility(View.INVISIBLE);
		
		// Checking the box opens an address dialog, and the cell is written only on Ok; Cancel or
		// dismissing the dialog unchecks the box again. Clearing the box sets the stored marker to
		// off without a dialog.
		addSCtoDB.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				
				DatabaseHandler db = new DatabaseHandler();
				
				if (((CheckBox) arg0).isChecked()) {
					
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

					alert.setTitle("Location Address");
					alert.setMessage("Enter Address");

					// Set an EditText view to get user input 
					final EditText input = new EditText(getActivity());
					alert.setView(input);

					alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					 
					String address = input.getText().toString();
					
					DatabaseHandler db = new DatabaseHandler();
					
					// Stores the cell with the typed address and marker on; an empty address is
					// stored as typed.
					db.writeLocation(cidVal, lacVal, address, "on");
					
					Toast.makeText(getActivity().getBaseContext(), 
							 "Location Cell "+cidVal+" : "+lacVal+" Marked", Toast.LENGTH_SHORT).show();
					addSCtoDB.setChecked(true);
				  }
				});

				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int whichButton) {

				  addSCtoDB.setChecked(false);
				  
				  
				  }
				});
				// Dismissing the dialog without a button, for example with Back, also unchecks the
				// box.
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				  public void onCancel(DialogInterface dialog) { addSCtoDB.setChecked(false); }
				});

				alert.show();	
					
				}
				else{
					
					// The box is already unchecked when this click arrives, so this path only
					// records off.
					db.updateLocationMarker(cidVal, lacVal, "off");
					
					Toast.makeText(getActivity().getBaseContext(), 
							"Disabled", Toast.LENGTH_SHORT).show();
					
				}

			}
		});
		

		
	}
	
	
	/**
	 * Rebuilds the neighbouring-cell table with one row per cell: LAC, CID, signal and a marker
	 * checkbox wired the same way as the serving-cell one.
	 */
	private void displayNC(){
		
		if((rootView==null) || (getActivity()==null) ) return;
		
		if(((MainActivity)getActivity()).appService==null) return;
		
		List<NeighboringCellInfo> neighboringCell = ((MainActivity)getActivity()).appService.getNeighboringCellInfo();
		
	// A null list leaves the previous rows in place; an empty list clears the table below and adds
	// no rows.
	if(neighboringCell==null) return;
		
		TableLayout tl = (TableLayout)rootView.findViewById(R.id.tableLayout);
		// Rows are rebuilt from scratch on each refresh, so old checkboxes and their listeners are
		// discarded.
		tl.removeAllViews();
		
		for(int i=0;i<neighboringCell.size();i++){
			
			TableRow tr = new TableRow(getActivity());
			// Ids are offset per column, 100, 200, 300 and 400 plus the row index, so they stay
			// distinct across columns while the list has fewer than 100 entries.
			tr.setId(100+i);
			tr.setLayoutParams(new ActionBar.LayoutParams(
					ActionBar.LayoutParams.FILL_PARENT,
					ActionBar.LayoutParams.FILL_PARENT));
			
			//1st col
			TextView textLac = new TextView(getActivity());
			textLac.setId(200+i);
			SpannableStringBuilder ssb = new SpannableStringBuilder(" LAC: "+String.valueOf(neighboringCell.get(i).getLac()));
			 // " LAC: " is six characters. Indexes 0 to 4 are red, the space at 5 stays
			 // uncoloured, and the value starts at 6; for LAC 4321 the text is 10 characters long.
			 int marker_a = 5;
			 int marker_b = (" LAC: "+String.valueOf(neighboringCell.get(i).getLac())).length();
			ssb.setSpan(new RelativeSizeSpan(1f), 0, marker_b, 0);  
			//for the label
	        ssb.setSpan(new ForegroundColorSpan(Color.RED), 0, marker_a, 0);
	        //for the value
	        ssb.setSpan(new ForegroundColorSpan(Color.YELLOW), marker_a+1 , marker_b, 0);
			
	        textLac.setText(ssb);
	        
			textLac.setPadding(20, 10, 20, 0);
			tr.addView(textLac);
			
			//2nd col
			TextView textCid = new TextView(getActivity());
			
			 ssb = new SpannableStringBuilder(" CID: "+String.valueOf(neighboringCell.get(i).getCid()));
			 marker_a = 5;
			 marker_b = (" CID: "+String.valueOf(neighboringCell.get(i).getCid())).length();
			ssb.setSpan(new RelativeSizeSpan(1f), 0, marker_b, 0);  
			//for the label
	        ssb.setSpan(new ForegroundColorSpan(Color.RED), 0, marker_a, 0);
	        //for the value
	        ssb.setSpan(new ForegroundColorSpan(Color.YELLOW), marker_a+1 , marker_b, 0);
			
			
	        textCid.setId(300+i);
	        textCid.setText(ssb);
			textCid.setPadding(20, 10, 20, 0);
			tr.addView(textCid);
			
			//3rd col
			TextView textNeighbourDbm = new TextView(getActivity());
			
			int neighbourRssi = neighboringCell.get(i).getRssi();
			
			String neighbourDbm = null;
			
			// A reading of 99 is shown as unknown. Any other value is converted with 2 × value −
			// 113, so 15 gives −83 dBm.
			if(neighbourRssi==99){
			neighbourDbm = "Unknown RSSI";	
			}
			else{
			neighbourDbm = String.valueOf(neighbourRssi*2-113)+" dBm"; 
			}
			
			ssb = new SpannableStringBuilder(" RSSI: "+neighbourDbm);
			 // " RSSI: " is seven characters, so the label marker moves to 6 and the value starts
			 // at 7.
			 marker_a = 6;
			 marker_b = (" RSSI: "+neighbourDbm).length();
			ssb.setSpan(new RelativeSizeSpan(1f), 0, marker_b, 0);  
			//for the label
	        ssb.setSpan(new ForegroundColorSpan(Color.RED), 0, marker_a, 0);
	        //for the value
	        ssb.setSpan(new ForegroundColorSpan(Color.YELLOW), marker_a+1 , marker_b, 0);
			
	        textNeighbourDbm.setId(400+i);
	        textNeighbourDbm.setText(ssb);
			textNeighbourDbm.setPadding(20, 10, 20, 0);
			tr.addView(textNeighbourDbm);
		
			
			
			//4th col
			
			Drawable myDrawable = null;
			 
			 Resources res = getResources();
			 
			 try {
				// If the custom checkbox drawable fails to load, the exception is ignored and null
				// is passed to setButtonDrawable.
				myDrawable = Drawable.createFromXml(res, res.getXml(R.xml.custom_checkbox));
			} catch (Exception e) {
				
				
			}
	          //create checkbox 
	          CheckBox chk=new CheckBox(getActivity());
	          chk.setButtonDrawable(myDrawable);
	          chk.setPadding(20, 10, 20, 0);
			
	        final String cidVal1 = String.valueOf(neighboringCell.get(i).getCid());
			final String lacVal1 = String.valueOf(neighboringCell.get(i).getLac());
			
			if((cidVal1!=null) && (lacVal1!=null)){
				
				DatabaseHandler db = new DatabaseHandler();

				GsmCellLocation gsmCellLocation = new GsmCellLocation();
				
				// Looks up whether this neighbouring cell is already marked, so each row's
				// checkbox starts in the stored state.
				gsmCellLocation.setLacAndCid(Integer.parseInt(lacVal1), Integer.parseInt(cidVal1));
  		   		
  		   		
  		   		if(db.checkState(gsmCellLocation)){
  		   		
  		   			chk.setChecked(true);
  		   		
  		   		}
  		   		else{
  		   			chk.setChecked(false);
  		   		}
  		   		
	
			
			
			
			// The checkbox is added inside this block but the row is added outside it, so every
			// row reaches the table.
			tr.addView(chk);
			
			// A final copy so the dialog callbacks can re-check or clear the same row's checkbox.
			final CheckBox chk1 = chk;
			chk.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {
					
					DatabaseHandler db = new DatabaseHandler();

					if (((CheckBox) arg0).isChecked()) {
						
						AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

						alert.setTitle("Location Address");
						alert.setMessage("Enter Address");

						// Set an EditText view to get user input 
						final EditText input = new EditText(getActivity());
						alert.setView(input);

						alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						 
						String address = input.getText().toString();
						
						DatabaseHandler db = new DatabaseHandler();
						
						// Writes this row's CID and LAC as captured when the row was built, not
						// the values of a later refresh.
						db.writeLocation(cidVal1, lacVal1, address, "on");
						
						Toast.makeText(getActivity().getBaseContext(), 
								 "Location Cell "+cidVal1+" : "+lacVal1+" Marked", Toast.LENGTH_SHORT).show();
						
						chk1.setChecked(true);
					  }
					});

					alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int whichButton) {

					  chk1.setChecked(false);
					  
					  
					  }
					});
					alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
					  public void onCancel(DialogInterface dialog) { chk1.setChecked(false); }
					});

					alert.show();	
						
					}
					else{
						
						db.updateLocationMarker(cidVal1, lacVal1, "off");
						
						Toast.makeText(getActivity().getBaseContext(), 
								"Disabled", Toast.LENGTH_SHORT).show();
						
					}

				}
			});
			
			}
			 
				tl.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT));
			
				
		}
		
		
		
		
	}
	
	
	/**
	 * Inner, non-static receiver, so it can call the fragment's refresh methods directly.
	 */
	public class MessageReceiver extends BroadcastReceiver{ 
	  	  
	
		  @Override   
		  public void onReceive(Context context, Intent intent) {
			  
			  Bundle extra = intent.getExtras();
		      // Broadcasts without extras are ignored, even for the listened actions.
		      if(extra!=null){ 
		        String action = intent.getAction();  
		  
		        	// Any of the four registered actions redraws all three parts, whichever part
		        	// changed.
		        	if(action.equals("DBM_CID_LAC") | action.equals("CID_LAC") | action.equals("SERVINGCELL") 
			        			| action.equals("NEIGHBOURING_CELL")){
			        	  
			        	displaySC();
			        	
			        	displayNC();
			        	
			        	getNWInfo();
			        	
			          }
		       } 
		    } 
		    
	  } 
	
}
