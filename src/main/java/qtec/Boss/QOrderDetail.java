/*
 * Shows the pickup text, destination and call count for an order and, when the request button is
 * pressed, sends the order to the server's OrderInsert page. SendReq checks the network and a
 * non-empty call count. If the location is not fixed yet, SendReq posts DLG_MSG to SendHandler,
 * and 3000 ms later sendRequest sends the same URL. Replies come back on SendHandler: code 3003
 * goes to RevRequestInfo, and code 2001 shows a popup whose button finishes the screen. A
 * non-empty reply clears the shared call count, starts OrderCheckService and closes the screen
 * through a delayed EVENT_STATE.
 */
package qtec.Boss;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qtec.common.Utils;
import qtec.service.OrderCheckService;

public class QOrderDetail extends QBaseActivity implements View.OnClickListener {
	/**
	 * These are dialog ids for showDialog and onCreateDialog. DLG_MSG is also the SendHandler
	 * message code that triggers the delayed send, so changing its value changes both uses.
	 */
	public final int		DLG_PROGRESS	= 1;
	public final int		DLG_MSG			= 2;
	
	ImageButton ibtn_req , ibtn_cancel;
	
	TextView tv_addr , tv_daddr, tv_callcount , tv_item1 , tv_item2 ,tv_item3 ,tv_item4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_detail);
		init();
	}

	/**
	 * Fills the labels from shared state as it stands at creation: the location text from mData,
	 * the destination from mApp.mDAddr, and the call count with one suffix character appended.
	 * Only onCreate calls this, so later changes to those values are not shown.
	 */
	public void init(){
		tv_addr = (TextView)findViewById(R.id.tv_detail_addr);
		tv_daddr = (TextView)findViewById(R.id.tv_detail_daddr);
		tv_callcount = (TextView)findViewById(R.id.tv_detail_callcount);
		
		ibtn_req = (ImageButton)findViewById(R.id.ibtn_detail_request);
		ibtn_cancel = (ImageButton)findViewById(R.id.ibtn_detail_cancel);
		
		tv_item1 = (TextView)findViewById(R.id.tv_detail_item1);
		tv_item2 = (TextView)findViewById(R.id.tv_detail_item2);
		tv_item3 = (TextView)findViewById(R.id.tv_detail_item3);
		tv_item4 = (TextView)findViewById(R.id.tv_detail_item4);
		
		ibtn_req.setOnClickListener(this);
		ibtn_cancel.setOnClickListener(this);
		
		tv_addr.setText(mData.Locate.getLocation().getText());
		tv_daddr.setText(mApp.mDAddr.m_strAddr);
		tv_callcount.setText(mApp.m_strCallCount + "\ucf5c" );
		
		tv_item1.setPaintFlags(tv_item1.getPaintFlags()|Paint.FAKE_BOLD_TEXT_FLAG);	
		tv_item2.setPaintFlags(tv_item2.getPaintFlags()|Paint.FAKE_BOLD_TEXT_FLAG);	
		tv_item3.setPaintFlags(tv_item3.getPaintFlags()|Paint.FAKE_BOLD_TEXT_FLAG);	
		tv_item4.setPaintFlags(tv_item4.getPaintFlags()|Paint.FAKE_BOLD_TEXT_FLAG);	
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ibtn_detail_request:
			SendReq();
			break;
			
		case R.id.ibtn_detail_cancel:
			finish();
			break;
		}
	}
	
	/**
	 * When m_strCallCount is the empty string, this returns without a request and without a
	 * dialog.
	 */
	public void SendReq(){
		if(isNetWork()){
			if(!mApp.m_strCallCount.equals("")){
				// location not acquired yet: show a notice and retry after a delay
				if(!mData.Locate.getLocation().isLocate()){
					showDialog(DLG_MSG);
					SendHandler.sendEmptyMessageDelayed(DLG_MSG, 3000);
					return;
				}
				
				showDialog(DLG_PROGRESS);
				// xpos takes the server longitude and ypos the server latitude. Both address texts
				// pass through Utils.enCode, and the phone and count go in as they are. The
				// customer id, GPS type and accuracy must be integers to match %d.
				String url = String.format("version_1/OrderInsert.aspx?customerid=%d&phone=%s&xpos=%d&ypos=%d&smemo=%s&dmemo=%s&gpstype=%d&gpsacc=%d&count=%s",
						mApp.m_iCustomerID, 
						mApp.m_strNum, 
						mData.Locate.getLocation().getServerLng(),
						mData.Locate.getLocation().getServerLat(),
						Utils.enCode(mData.Locate.getLocation().getText()),
						Utils.enCode(mApp.mDAddr.m_strAddr),
						mApp.m_ilocType, 
						mApp.m_iAcc,
						mApp.m_strCallCount
						);
				// The third argument is the code that SendHandler matches to send the reply to
				// RevRequestInfo. The progress dialog stays open until that path or the 2001 case
				// dismisses it.
				m_http.send(SendHandler, url, 3003);
			}
		}
		else {
			// With no network, the popup's only button finishes the screen. Because setCancelable
			// is false, the back key cannot dismiss it any other way.
			LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			View layout = inflater.inflate(R.layout.popup_app_exit, null);
			AlertDialog.Builder ab = new AlertDialog.Builder( this );
			ab.setTitle( "\uc548\ub0b4" );
			ab.setMessage("\ud604\uc7ac \ub370\uc774\ud130 \ub124\ud2b8\uc6cc\ud06c \ucc28\ub2e8 \uc0c1\ud0dc\uc785\ub2c8\ub2e4. \ucc28\ub2e8 \ud574\uc81c \ub610\ub294 WI-FI\uc124\uc815 \ud6c4 \uc0ac\uc6a9\ud574\uc8fc\uc138\uc694.");
			ab.setView(layout);
			ab.setCancelable(false);
			ab.setPositiveButton("\ud655\uc778", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			ab.show();
		}
	}
	
	/**
	 * Runs when the delayed DLG_MSG message reaches SendHandler, so it must follow SendReq's
	 * showDialog(DLG_MSG). dismissDialog throws for an id that was never shown. The URL is rebuilt
	 * from the location as it is at that moment.
	 */
	public void sendRequest(){
		dismissDialog(DLG_MSG);
		showDialog(DLG_PROGRESS);
		
		String url = String.format("version_1/OrderInsert.aspx?customerid=%d&phone=%s&xpos=%d&ypos=%d&smemo=%s&dmemo=%s&gpstype=%d&gpsacc=%d&count=%s",
				mApp.m_iCustomerID, 
				mApp.m_strNum, 
				mData.Locate.getLocation().getServerLng(),
				mData.Locate.getLocation().getServerLat(),
				Utils.enCode(mData.Locate.getLocation().getText()),
				Utils.enCode(mApp.mDAddr.m_strAddr), 
				mApp.m_ilocType, 
				mApp.m_iAcc,
				mApp.m_strCallCount
				);
		m_http.send(SendHandler, url, 3003);
	}
	
	public void RevRequestInfo(Message msg){
		// The progress dialog shown for the request closes whatever the reply holds.
		dismissDialog(DLG_PROGRESS);
		// msg.obj must be the reply text as a String. If "Table" is missing or is not an array,
		// the JSONException goes to the catch and the screen stays open.
		String strJson = (String) msg.obj;
		try{
			JSONObject json = new JSONObject(strJson);
			JSONArray jsonArray = json.getJSONArray("Table");
			
			// An empty Table is ignored: the screen does not close.
			if(jsonArray.length() != 0){
				// Set only for a placed order; QCallView closes on it when it comes back.
				mApp.m_bCallState = true;
				Vibrator vibrator = (Vibrator) getSystemService( Context.VIBRATOR_SERVICE );
				vibrator.vibrate(1000);
				
				mApp.m_strDAddr = "";
				// With m_strCallCount now empty, another press of the request button before the
				// screen closes makes SendReq return at once, so no second order is sent.
				mApp.m_strCallCount = "";
				
				mApp.m_bMainState = false;
				startService(new Intent(this, OrderCheckService.class ));
				
				// Finishes the screen 3 seconds later through EVENT_STATE.
				SendHandler.sendEmptyMessageDelayed(EVENT_STATE, 3000);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int iId) {
		switch ( iId ) {
		case DLG_PROGRESS:
			ProgressDialog dialog = new ProgressDialog(QOrderDetail.this);
			dialog.setMessage(getString(R.string.call_loading));
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			return dialog;
		case DLG_MSG:
			LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			View layout = inflater.inflate(R.layout.popup_app_exit, null);
			AlertDialog.Builder ab = new AlertDialog.Builder( this );
			ab.setTitle( "\uc548\ub0b4" );
			ab.setMessage(R.string.order_msg);
			ab.setView(layout);
			ab.setCancelable(false);
			
			return ab.create();
		}
		
		return super.onCreateDialog(iId);
	}
	
	/**
	 * SendHandler also uses DLG_MSG (2), 3003 and 2001 as message codes, so EVENT_STATE must stay
	 * different from all of them.
	 */
	public static final short	EVENT_STATE		= 1;
	/**
	 * The handler is built with no looper argument while the activity is constructed, so it binds
	 * to the main thread. Every case therefore runs there and can touch views and dialogs.
	 */
	Handler SendHandler	= new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// A reply that comes after the screen is gone has no dialog left to dismiss.
			if (isDestroyed())
				return;
			switch( msg.what ){
			case 3003:
				RevRequestInfo( msg );
				break;
					
			case EVENT_STATE:
				finish();
				
				break;
				
			case 2001:
				dismissDialog(DLG_PROGRESS);
				
				LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
				View layout = inflater.inflate(R.layout.popup_app_exit, null);
				AlertDialog.Builder ab = new AlertDialog.Builder( QOrderDetail.this );
				ab.setTitle( "\uc548\ub0b4" );
				ab.setMessage("\ud604\uc7ac \uc778\ud130\ub137\uc774 \uc6d0\ud65c\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.");
				ab.setView(layout);
				ab.setPositiveButton("\ud655\uc778", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				ab.show();
				break;
				 
			case DLG_MSG:
				sendRequest();
				break;
			}
		}
	};
}
