/*
 * Screen that asks a server for a fare between two addresses and can also place a call. Tapping
 * either address field sets a pending flag in the shared app object and opens QAddrFindView.
 * onResume then copies the search result from mApp.mObj.mSearch into mCostSAddr or mCostDAddr. The
 * inquiry button calls SendCost, which sends an HTTP query through m_http. Replies come back to
 * mHandler by their "what" code: 3004 goes to RecvCost, which fills tv_cost. 2001 shows a network
 * notice that closes the screen when confirmed.
 */
package qtec.Boss;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qtec.common.Utils;
import qtec.manager.QObjMgr.objLocation;
import qtec.network.QHttpManager;

public class QCostView extends QBaseActivity implements OnClickListener {

	ImageButton		ibtn_call;
	ImageButton		ibtn_back;
	
	TextView		tv_cost;
	TextView		tv_addr, tv_daddr;
	Button			btn_inq;
	TextView		tv_cost_item1;
	
	TextView		tv_memo, tv_memo2;

	/**
	 * Dialog id passed to showDialog and dismissDialog; onCreateDialog builds the progress spinner
	 * for it.
	 */
	public final int DLG_PROGRESS = 1;

	/**
	 * Created once in init and reused for both the fare query and the call log request.
	 */
	QHttpManager		m_http;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_cost);
		init();
	}
	
	/**
	 * Binds the views and wires the listeners. It also starts both addresses as new objLocation
	 * instances, so a fresh screen never shows a fare route left from an earlier visit.
	 */
	public void init() {
		if(m_http == null) {
			m_http = new QHttpManager();
		}
		
		ibtn_call 		= (ImageButton) findViewById(R.id.ibtn_cost_call);
		ibtn_back		= (ImageButton) findViewById(R.id.ibtn_cost_back);
		
		btn_inq			= (Button) findViewById(R.id.btn_cost_inq);
		
		tv_cost			= (TextView) findViewById(R.id.tv_cost_cost);
		
		tv_addr			= (TextView) findViewById(R.id.tv_cost_addr);
		tv_daddr		= (TextView) findViewById(R.id.tv_cost_daddr);
		
		tv_cost_item1	= (TextView) findViewById(R.id.tv_cost_item1);

    	// The flag tells onResume which field the address picker's result belongs to when this
    	// screen comes back to the front.
    	tv_addr.setOnClickListener(new  OnClickListener() { 
    		public void onClick(View v) { 
    			mApp.m_bCostSAddrState = true;
    			Intent intent = new Intent(QCostView.this, QAddrFindView.class);
    			startActivity(intent);
    		} 
    	}); 
    	
    	tv_daddr.setOnClickListener(new  OnClickListener() { 
    		public void onClick(View v) { 
    			mApp.m_bCostDAddrState = true;
    			Intent intent = new Intent(QCostView.this, QAddrFindView.class);
    			startActivity(intent);
    		} 
    	});
		
    	ibtn_call.setOnClickListener(this);
		btn_inq.setOnClickListener(this);
		ibtn_back.setOnClickListener(this);

		tv_cost_item1.setPaintFlags(tv_cost_item1.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
	
		btn_inq.setPaintFlags(btn_inq.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		
		// Both branches end the same way: each address slot is replaced with an empty objLocation.
		if(mApp.mCostSAddr != null) {
			mApp.mCostSAddr = null;
			mApp.mCostSAddr = new objLocation();
		} else {
			mApp.mCostSAddr = new objLocation();
		}
		
		if(mApp.mCostDAddr != null) {
			mApp.mCostDAddr = null;
			mApp.mCostDAddr = new objLocation();
		} else {
			mApp.mCostDAddr = new objLocation();
		}
		
		tv_memo = (TextView) findViewById(R.id.tv_cost_memo1);
		tv_memo2 = (TextView) findViewById(R.id.tv_cost_memo2);
		tv_memo.setPaintFlags(tv_memo.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		tv_memo2.setPaintFlags(tv_memo2.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
	}
	
	@Override
	protected void onResume() {
		setActivity(this.getClass());
		super.onResume();
		// Runs only after a field's tap handler set the flag. Clearing the flag first stops a
		// later resume from copying the search again. Replacing mSearch with a new objLocation
		// leaves no stale result for the other field.
		if(mApp.m_bCostSAddrState) {
			mApp.m_bCostSAddrState = false;
			mApp.mCostSAddr.m_nID = mApp.mObj.mSearch.m_nID;
			mApp.mCostSAddr.m_strAddr = mApp.mObj.mSearch.m_strAddr;
			mApp.mCostSAddr.m_strXPOS = mApp.mObj.mSearch.m_strXPOS;
			mApp.mCostSAddr.m_strYPOS = mApp.mObj.mSearch.m_strYPOS;
			tv_addr.setText(mApp.mCostSAddr.m_strAddr);
			mApp.mObj.mSearch = null;
			mApp.mObj.mSearch = new objLocation();
		}
		if(mApp.m_bCostDAddrState) {
			mApp.m_bCostDAddrState = false;
			mApp.mCostDAddr.m_nID = mApp.mObj.mSearch.m_nID;
			mApp.mCostDAddr.m_strAddr = mApp.mObj.mSearch.m_strAddr;
			mApp.mCostDAddr.m_strXPOS = mApp.mObj.mSearch.m_strXPOS;
			mApp.mCostDAddr.m_strYPOS = mApp.mObj.mSearch.m_strYPOS;
			tv_daddr.setText(mApp.mCostDAddr.m_strAddr);
			mApp.mObj.mSearch = null;
			mApp.mObj.mSearch = new objLocation();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtn_cost_call:
			ActionCall();
			break;
			
		case R.id.ibtn_cost_back:
			finish();
			break;
			
		case	R.id.btn_cost_inq:
			// Resets the shown fare before the request goes out, so a failed or empty reply leaves
			// no old amount on screen.
			tv_cost.setText("0원");
			SendCost();
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		if (id == DLG_PROGRESS) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.call_loading));
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			return dialog;
		} else {
			return super.onCreateDialog(id);
		}
	}

	public void RecvCost(android.os.Message msg) {
		// The spinner is dismissed before the null check, so it also closes when the reply carries
		// no data.
		dismissDialog(DLG_PROGRESS);

		String data = (String) msg.obj;
		if (data == null)
			return;

		try {
			JSONObject jsonData = new JSONObject(data);
			// A reply without a "Table" array throws JSONException and is only logged, so tv_cost
			// keeps the value set before the request.
			JSONArray array = jsonData.getJSONArray("Table");

			String cost = "";
			
			// only the last row's cost is kept
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				
				cost = item.getString("Cost");
			}
			
			// An empty "Table" array leaves cost empty and leads to the call-center dialog below.
			if(!cost.equals("")) {
				// Only one comma is inserted, before the last three digits. For example, "12500"
				// splits into "12" and "500" and shows as "12,500". "9800" has four characters and
				// is shown unchanged.
				if(cost.length() >= 5) {
					String s1, s2;
					s1 = cost.substring(0,cost.length()-3);
					s2 = cost.substring(cost.length()-3,cost.length());
					tv_cost.setText(s1+","+s2+"원");
				} else {
					tv_cost.setText(cost+"원");
				}
			} else {
				LayoutInflater li = (LayoutInflater) QCostView.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View curView = li.inflate(R.layout.popup_app_exit, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle(R.string.info);
				builder.setMessage("현재 요금조회를 확인 할수 없습니다. 문의 하실려면 콜센터로 연결해주세요.");
				builder.setView(curView);
				builder.setCancelable(false);
				builder.setPositiveButton("콜센터", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,	int which) {
						// The number comes from mApp.m_strCallNum, the same number ActionCall
						// dials.
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+mApp.m_strCallNum));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,	int which) {

					}
				});

				builder.create().show();
				
				return;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void SendCost() {
		// Both addresses must have a non-null m_strAddr, which onResume copies from the picker's
		// result. Otherwise only a toast is shown and no request or spinner starts.
		if(mApp.mCostSAddr.m_strAddr != null && mApp.mCostDAddr.m_strAddr != null) {
			showDialog(DLG_PROGRESS);
			String query = String.format(
					"version_1/FindCostTable.aspx?" +
					"saddr=%s&daddr=%s",
					Utils.enCode(mApp.mCostSAddr.m_strAddr),
					Utils.enCode(mApp.mCostDAddr.m_strAddr));
			// Code 3004 is the "what" that mHandler routes to RecvCost.
			m_http.send(mHandler, query, 3004);
		} else {
			Toast.makeText(this, "출발지와 도착지를 채워주세요.", Toast.LENGTH_LONG).show();
		}
	}

	public void SendCall() {
		String query = String.format("version_1/CallLog.aspx?" +
				"phone=%s", mApp.m_strNum);
		
		// mHandler has no case for code 0, so the reply to this request falls through the switch
		// and is ignored.
		m_http.send(mHandler, query, 0);
	}
	
	public void ActionCall() {
		LayoutInflater li = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View curView = li.inflate(R.layout.popup_app_exit, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.info);
		builder.setMessage("콜센터로 연결하시겠습니까?");
		builder.setView(curView);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.link, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,	int which) {
				// The phone number is logged to the server before the call intent starts.
				SendCall();
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+mApp.m_strCallNum));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,	int which) {

			}
		});
		builder.create().show();
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Runs on the thread that created the activity, so handling a reply can touch views and
	 * dialogs directly.
	 */
	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {

			// A reply that comes after the screen is gone has no dialog left to dismiss.
			if (isDestroyed())
				return;
			switch (msg.what) {
			// cost query result
			case 3004:
				RecvCost(msg);
				break;
				
			// network disconnected
			case 2001:
				// Assumes the progress dialog was shown by SendCost before this notice arrives.
				dismissDialog(DLG_PROGRESS);
				LayoutInflater li = (LayoutInflater) QCostView.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View curView = li.inflate(R.layout.popup_app_exit, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(QCostView.this);

				builder.setTitle("안내");
				builder.setMessage("현재 데이터 네트워크 차단 상태입니다. 차단 해제 또는 WI-FI설정 후 사용해주세요.");
				builder.setView(curView);
				builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,	int which) {
						// Confirming the network notice closes the screen, since no fare can be
						// fetched without a connection.
						finish();
					}
				});
				
				builder.show();
				break;
			}
		}
	};
}
