/*
 * Lists the customer's orders, fetched from the server's OrderList page, and offers a button that
 * dials a stored number. Each onResume shows the progress dialog and sends the request. The reply
 * arrives on mHandler with code 3008, and RecvOrderInfo refills the shared mApp.mObj.ListOrder,
 * which the adapter reads directly, so drawList's notifyDataSetChanged redraws the rows. An empty
 * result shows a notice that finishes the screen. A PROC_ORDER_REFRESH event re-sends the request
 * without reopening the progress dialog.
 */
package qtec.Boss;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qtec.http.Procedure;
import qtec.manager.QObjMgr.objOrder;
import qtec.network.QHttpManager;

public class QRecView extends QBaseActivity implements View.OnClickListener {
	public final int	DLG_PROGRESS	= 1;

	public ImageButton	ibtn_back, ibtn_call;

	public ListView		lv_list;

	public TextView	tv_rec_item1;
	public TextView		tv_rec_memo_left;
	
	public QHttpManager		m_Http			= null;

	public int				m_iPage			= 1;
	
	public ListItemAdapter	m_ListAdapter	= null;
	
	/**
	 * Only codes 3008 and 2001 are handled. Any other code, such as the 0 used by SendCall, falls
	 * through the switch and is dropped.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// A reply that comes after the screen is gone has no dialog left to dismiss.
			if (isDestroyed())
				return;
			switch( msg.what ){
			case 3008:
				RecvOrderInfo( msg );
				break;
				
			case 2001:
				dismissDialog(DLG_PROGRESS);
				
				LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
				View layout = inflater.inflate(R.layout.popup_app_exit, null);
				AlertDialog.Builder ab = new AlertDialog.Builder( QRecView.this );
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
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_rec);
		init();

	}
	
	public void init() {
		// The manager is created only while the field is still null, so an existing one is reused.
		if (m_Http == null)
			m_Http = new QHttpManager();

		tv_rec_memo_left = (TextView)findViewById(R.id.tv_rec_memoleft);
		
		lv_list = (ListView) findViewById(R.id.lv_rec);
		ibtn_back = (ImageButton) findViewById(R.id.ibtn_rec_back);
		ibtn_call = (ImageButton) findViewById(R.id.ibtn_rec_call);

		// The adapter stores the shared vector itself, not a copy. RecvOrderInfo's clear and add
		// calls are therefore what the list shows after notifyDataSetChanged.
		m_ListAdapter = new ListItemAdapter(this, mApp.mObj.ListOrder);

		lv_list.setAdapter(m_ListAdapter);

		ibtn_back.setOnClickListener(this);
		ibtn_call.setOnClickListener(this);
		Drawable divider = getResources().getDrawable(R.drawable.rec_list_jul);
		lv_list.setDivider(divider);
		// The divider height is in pixels.
		lv_list.setDividerHeight(10);
		
		tv_rec_item1 = (TextView)findViewById(R.id.tv_rec_item1);
		tv_rec_item1.setPaintFlags(tv_rec_item1.getPaintFlags()|Paint.FAKE_BOLD_TEXT_FLAG);		
		
		tv_rec_memo_left.setPaintFlags(tv_rec_memo_left.getPaintFlags()|Paint.FAKE_BOLD_TEXT_FLAG);		
	}

	@Override
	protected void onResume() {
		setActivity( getClass() );
		
		super.onResume();
		
		// Because this runs on every return to the screen, each resume fetches the whole list
		// again behind the progress dialog.
		showDialog(DLG_PROGRESS);
		sendOrderInfo();
	}

	@Override
	protected Dialog onCreateDialog(int iId) {
		switch (iId) {
		case DLG_PROGRESS:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.call_loading));
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			return dialog;
		}

		return super.onCreateDialog(iId);
	}

	/**
	 * Each Table entry must have SMemo, DMemo, Cost, State, OrderID and CallTime. getString throws
	 * on a missing key, which ends the loop at that entry and goes to the catch.
	 */
	public void RecvOrderInfo(Message msg) {
		String strJson = (String) msg.obj;
		try {
			// The shared list is cleared before parsing, so a JSON failure leaves it empty or
			// partly filled; the catch shows what was read and closes the progress dialog.
			mApp.mObj.ListOrder.clear();

			JSONObject json = new JSONObject(strJson);
			JSONArray jsonArray = json.getJSONArray("Table");
			// The length is taken before the loop. Zero means the server returned no orders, which
			// selects the notice below.
			int length =  jsonArray.length();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObj = jsonArray.getJSONObject(i);

				objOrder item = new objOrder();
				item.m_strSMemo = jsonObj.getString("SMemo");
				item.m_strDMemo = jsonObj.getString("DMemo");
				item.m_strCost = jsonObj.getString("Cost");
				item.m_strState = jsonObj.getString("State");
				item.m_strID = jsonObj.getString("OrderID");

				item.m_strTime = jsonObj.getString("CallTime");

				mApp.mObj.ListOrder.add(item);
			}
			
			// With at least one row, drawList redraws and closes the progress dialog. With none,
			// the list stays cleared, and the notice's only button finishes the screen.
			if(length != 0){
				drawList();
			}
			else{
				dismissDialog(DLG_PROGRESS);
				LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
				View layout = inflater.inflate(R.layout.popup_app_exit, null);
				AlertDialog.Builder ab = new AlertDialog.Builder( this );
				ab.setTitle( R.string.info );
				ab.setMessage("\ud604\uc7ac \uc811\uc218\ub41c \ud604\ud669\uc774 \uc5c6\uc2b5\ub2c8\ub2e4.");
				ab.setView(layout);
				ab.setCancelable(false);
				ab.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				ab.create().show();
				
			}

		} catch (JSONException e) {
			e.printStackTrace();
			drawList();
		}
	}

	/**
	 * Called only from RecvOrderInfo. dismissDialog needs DLG_PROGRESS to have been shown once
	 * already, which onResume does before the first fetch.
	 */
	public void drawList() {
		m_ListAdapter.notifyDataSetChanged();
		dismissDialog(DLG_PROGRESS);
	}

	public void sendOrderInfo() {
		// With no network, no request is sent. The notice cannot be cancelled, and its button
		// finishes the screen.
		if(isNetWork()){
			String strUrl = String.format("version_1/OrderList.aspx?customerid=%d",
					mApp.m_iCustomerID);
			m_Http.send(mHandler, strUrl, 3008);
		}
		else{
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtn_rec_back:
			finish();
			break;

		case R.id.ibtn_rec_call:
			ActionCall();
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	/**
	 * Reports the caller's number to the CallLog page under code 0. mHandler has no case for 0, so
	 * the reply is ignored and nothing waits for it.
	 */
	public void SendCall(){
		String url = String.format("version_1/CallLog.aspx?phone=%s",mApp.m_strNum);
		m_Http.send(mHandler, url, 0);
	}
	
	/**
	 * Asks for confirmation before dialling. The positive button logs the call through SendCall
	 * and then starts ACTION_CALL to mApp.m_strCallNum, which dials at once and needs the
	 * CALL_PHONE permission. The negative button only closes the dialog.
	 */
	public void ActionCall(){
		LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		View layout = inflater.inflate(R.layout.popup_app_exit, null);
		AlertDialog.Builder ab = new AlertDialog.Builder( this );
		ab.setTitle( R.string.info );
		ab.setMessage("\ucf5c\uc13c\ud130\ub85c \uc5f0\uacb0\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?");
		ab.setView(layout);
		ab.setCancelable(false);
		ab.setPositiveButton(R.string.link, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SendCall();
				Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mApp.m_strCallNum));
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				QRecView.this.startActivity(i);
			}
		});
		ab.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		ab.create().show();
	}

	@Override
	public void onReceive(Message msg, Procedure what) {
		switch( what ) {
		case PROC_ORDER_REFRESH:
			sendOrderInfo();
			break;
		default:
			super.onReceive(msg, what);
			break;
		}
	}
	
	/**
	 * Holds a row's four text views in the row's tag, so each inflated row is searched with
	 * findViewById once.
	 */
	private static class ViewItem {
		TextView	tvSAddr;
		TextView	tvDAddr;
		
		TextView tvState;
		TextView tvTime;
	}

	/**
	 * Being static, the adapter holds no hidden reference to the activity. It keeps an explicit
	 * QRecView only to reach mApp for the bullet drawable.
	 */
	private static class ListItemAdapter extends BaseAdapter {
		private final LayoutInflater		mLayoutInflater;

		private final QRecView				mContext;

		private final Vector<objOrder>		mList;

		public ListItemAdapter(QRecView context, Vector<objOrder> list) {
			this.mLayoutInflater = LayoutInflater.from(context);
			this.mContext = context;
			this.mList = list;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewItem cvi = null;

			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.item_toorder_footer, parent, false);

				cvi = new ViewItem();
				cvi.tvSAddr = (TextView) convertView.findViewById(R.id.tv_toorder_saddr);
				cvi.tvDAddr = (TextView) convertView.findViewById(R.id.tv_toorder_daddr);
				cvi.tvState = (TextView) convertView.findViewById(R.id.tv_toorder_state);
				cvi.tvTime = (TextView) convertView.findViewById(R.id.tv_toorder_time);

				convertView.setTag(cvi);
			} else
				cvi = (ViewItem) convertView.getTag();

			objOrder item = getItem(position);

			// A recycled view is cleared first, so nothing of an earlier order stays on it.
			cvi.tvSAddr.setText("");
			cvi.tvDAddr.setText("");
			cvi.tvState.setText("");
			cvi.tvState.setBackgroundResource(0);
			cvi.tvTime.setText("");

			// Rows with an empty SMemo are left blank.
			if (!item.m_strSMemo.equals("")) {
				cvi.tvSAddr.setText(item.m_strSMemo);
				cvi.tvDAddr.setText(item.m_strDMemo);
				
				// State codes 2 and 3, 4 and 5, 6, and 7 map to four labels. Any other code has
				// no label.
				if (item.m_strState.equals("2") || item.m_strState.equals("3")) {
					cvi.tvState.setText("\uc694\uccad\ub300\uae30");
					cvi.tvState.setBackgroundResource(R.drawable.toorder_state1);
				}else if(item.m_strState.equals("7")) {
					cvi.tvState.setText("\uc694\uccad\ucde8\uc18c");
					cvi.tvState.setBackgroundResource(R.drawable.toorder_state3);
				}
				else if (item.m_strState.equals("4") || item.m_strState.equals("5")) {
					cvi.tvState.setText("\uae30\uc0ac\ubc30\uc815");
					cvi.tvState.setBackgroundResource(R.drawable.toorder_state2);
				}
				else if (item.m_strState.equals("6") ) {
					cvi.tvState.setText("\uc6b4\ud589\uc644\ub8cc");
					cvi.tvState.setBackgroundResource(R.drawable.toorder_state2);
				}

				if(!item.m_strTime.equals("")){
					// Drops the last three characters of CallTime. For example, a 19-character
					// value keeps its first 16, shown after a leading space.
					String tmp = item.m_strTime.substring(0, item.m_strTime.length()-3);
					cvi.tvTime.setText(" " + tmp);
				}
				
				// The bold state text and the date bullet are applied only to rows that have an
				// SMemo, which fits the blank rows described above.
				cvi.tvState.setPaintFlags(cvi.tvState.getPaintFlags()|Paint.FAKE_BOLD_TEXT_FLAG);	
				Drawable drawable= mContext.mApp.m_Activity.getResources().getDrawable(R.drawable.date_bullet);
				cvi.tvTime.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
			}

			return convertView;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public objOrder getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the id, so ids are not tied to an order and change when
			// the list is reloaded.
			return position;
		}
	}
}
