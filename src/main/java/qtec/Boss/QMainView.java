/*
 * Main menu screen of the app. It wires five image buttons either to other screens or to a
 * call-center dial, and swaps the logo background every ten seconds. On each resume, until the
 * app-wide m_bMainState flag is set, it shows a progress dialog and requests the customer's order
 * list through QHttpManager. Replies come back on mHandler by message code: 3008 carries the
 * order-list JSON and 2001 reports a network error. If the list has at least one row, the flag is
 * set, the receipt button is shown and the receipt screen opens.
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
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qtec.network.QHttpManager;

public class QMainView extends QBaseActivity implements View.OnClickListener
{
	/**
	 * Dialog id passed to showDialog and dismissDialog and matched in onCreateDialog.
	 */
	final public int			DLG_PROGRESS			= 1;

	/**
	 * Created in init only if it is still null; both requests go through it with mHandler as the
	 * reply target.
	 */
	public QHttpManager			m_Http					= null;
	public Handler				mHandlerMap				= null;
	// True from showing the progress dialog until a reply dismisses it, so a reply dismisses it at
	// most once and never one that this screen did not show.
	public boolean				m_bProgState			= false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_main);
		init();
	}
	
	// 위젯 셋팅
	ImageButton	ibtn_List;
	ImageButton	ibtn_call;
	ImageButton	ibtn_rec;
	ImageButton	ibtn_callview;
	ImageButton	ibtn_cost;
	TextView	tv_logo;
	TextView	tv_main_item1;
	
	public void init()
	{
		if (m_Http == null)
			m_Http = new QHttpManager();
		

		// 콜뷰
		ibtn_callview = (ImageButton) findViewById(R.id.ibtn_callview);
		// 비용
		ibtn_cost = (ImageButton) findViewById(R.id.ibtn_main_cost);
		// 마일리지
		ibtn_List = (ImageButton) findViewById(R.id.ibtn_main_list);
		// 콜센터
		ibtn_call = (ImageButton) findViewById(R.id.ibtn_main_call);
		// 접수
		ibtn_rec = (ImageButton) findViewById(R.id.ibtn_main_rec);
		//로고
		tv_logo = (TextView)findViewById(R.id.tv_main_logo);
		//상단 제목
		tv_main_item1 = (TextView)findViewById(R.id.tv_main_item1);
		
		ibtn_callview.setOnClickListener(this);
		ibtn_cost.setOnClickListener(this);
		ibtn_List.setOnClickListener(this);
		ibtn_call.setOnClickListener(this);
		ibtn_rec.setOnClickListener(this);

		// Starts the logo loop: the first swap comes after 10 s, and each step schedules the next,
		// so one message stays pending until onDestroy removes it.
		logoChangeHandler.sendEmptyMessageDelayed(LOGOSTART, 10000);
		//제목을 굵게 표시
		tv_main_item1.setPaintFlags(tv_main_item1.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		

	}

	@Override
	protected void onResume()
	{
		// 엑티비티 변경
		mApp.m_Activity.setActivity(this.getClass());
		super.onResume();

		// m_bMainState stays false until a non-empty order list arrives, so every resume repeats
		// the request until then; nothing in this screen clears it again.
		if (mApp.m_bMainState == false)
		{
			showDialog(DLG_PROGRESS);
			// Set right after the dialog is shown so a later reply, or a network error, knows it
			// has a dialog to dismiss.
			m_bProgState = true;
			sendOrderRec();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Ends the logo loop with the screen.
		logoChangeHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DLG_PROGRESS:
				ProgressDialog pNotiDialog = new ProgressDialog(this);
				pNotiDialog.setMessage(getString(R.string.call_loading));
				pNotiDialog.setIndeterminate(true);
				pNotiDialog.setCancelable(true);
				return pNotiDialog;
		}

		return super.onCreateDialog(id);
	}

	public void sendOrderRec()
	{
		if (isNetWork())
		{
			// For example, customer id 42 gives "version_1/OrderList.aspx?customerid=42"; %d needs
			// an integral m_iCustomerID.
			String url = String.format("version_1/OrderList.aspx?customerid=%d", mApp.m_iCustomerID);
			// 3008 is the code mHandler routes to RecvOrderInfo.
			m_Http.send(mHandler, url, 3008);
		}
		else
		{
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dialogView = inflater.inflate(R.layout.popup_app_exit, null);
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle("안내");
			ad.setMessage("현재 데이터 네트워크 차단 상태입니다. 차단 해제 또는 WI-FI설정 후 사용해주세요.");
			ad.setView(dialogView);
			// Not cancelable, so the confirm button, which ends this screen, is the only way out.
			ad.setCancelable(false);

			ad.setPositiveButton("확인", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					mApp.m_bAppExit = true;
					finish();
				}
			});
			ad.show();
		}

	}

	Handler	mHandler	= new Handler()
						{
							@Override
							public void handleMessage(Message msg)
							{
								// A reply that comes after the screen is gone has no dialog left to dismiss.
								if (isDestroyed())
									return;
								// Only 2001 and 3008 are handled; any other code, such as the 0
								// used by SendCall, is ignored.
								switch (msg.what)
								{
									// 네트워크 오류
									case 2001:
									{
										// A failed call log can come here when this screen
										// never showed the progress dialog.
										if (m_bProgState)
										{
											// Cleared before dismissing so a second reply does not
											// dismiss the dialog again.
											m_bProgState = false;
											dismissDialog(DLG_PROGRESS);
										}

										LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
										View dialogView = inflater.inflate(R.layout.popup_app_exit, null);
										AlertDialog.Builder ad = new AlertDialog.Builder(QMainView.this);
										ad.setTitle("안내");
										ad.setMessage("현재 인터넷이 원활하지 않습니다. 인터넷을 확인해주세요.");
										ad.setView(dialogView);
										ad.setCancelable(false);

										ad.setPositiveButton("확인", new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												// Marks the app for exit before this screen
												// finishes.
												mApp.m_bAppExit = true;
												finish();
											}
										});
										ad.show();
									}
										break;

									// 접수정보 수신
									case 3008:
									{
										RecvOrderInfo(msg);
									}
										break;
								} // Switch End
							}
						};
	
	public void RecvOrderInfo(Message msg)
	{
		// The reply body is taken from msg.obj as the JSON text.
		String strBuffer = (String) msg.obj;
		if (m_bProgState)
		{
			// Same once-only dismiss as in the error case.
			m_bProgState = false;
			dismissDialog(DLG_PROGRESS);
		}
		
		try
		{
			// 데이터 클리어
			mApp.mObj.ListOrder.clear();

			// JSonObject 리턴받고..
			JSONObject jsonOb = new JSONObject(strBuffer);

			// JSonArray 의 테이블 값을 받아서..
			JSONArray array = jsonOb.getJSONArray("Table");

			// An empty "Table" changes nothing, so the flag stays false and the next resume asks
			// again.
			if (array.length() != 0)
			{
				// 접수정보가 있을 경우는 접수의 버튼을 표시한다.
				mApp.m_bMainState = true;
				ibtn_rec.setVisibility(View.VISIBLE);
				
				Intent iRecView = new Intent(QMainView.this, QRecView.class);
				startActivity(iRecView);
			}
		}
		catch (JSONException e)
		{
			// Parse errors are only printed; the list stays cleared and the flag unchanged.
			e.printStackTrace();
		} // End Catch

	}

	/************************************************ Button Event ************************************************/

	@Override
	public void onBackPressed()
	{
		// Back goes through onEventAppExit instead of the default finish.
		onEventAppExit();
	}

	@Override
	public void onClick(View v)
	{
		Intent i;

		switch (v.getId())
		{
			case R.id.ibtn_callview:
				
				// A null location means none has been obtained yet, so the user gets a toast and
				// stays on this screen.
				if (mApp.m_loc_service.getLocation() == null)
				{
					Toast.makeText(this, "위치 갱신중입니다.", Toast.LENGTH_SHORT).show();
					return;
					
				}
				i = new Intent(this, OrderRequest.class);
				startActivity(i);
				break;
			case R.id.ibtn_main_cost:
				i = new Intent(QMainView.this, QCostView.class);
				startActivity(i);
				break;
			case R.id.ibtn_main_list:
				i = new Intent(QMainView.this, QMilageView.class);
				startActivity(i);
				break;
			case R.id.ibtn_main_call:
				ActionCall();
				break;
			case R.id.ibtn_main_rec:
				i = new Intent(QMainView.this, QRecView.class);
				startActivity(i);
				break;
		}
	}

	/**
	 * Message codes for logoChangeHandler.
	 */
	public final static short	LOGOSTART	= 1;
	public final static short	LOGOSTOP	= 2;
	
	//플래쉬 아이콘 이미지 처리. 10초마다 깜빡거릴수 있도록...
	Handler	logoChangeHandler	= new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// LOGOSTART shows main_logo_s for 10 s, then LOGOSTOP restores main_logo for 10 s,
				// giving a 20-second cycle.
				case LOGOSTART:
					tv_logo.setBackgroundResource(R.drawable.main_logo_s);				
					logoChangeHandler.sendEmptyMessageDelayed(LOGOSTOP, 10000);
					break;
				case LOGOSTOP:
					tv_logo.setBackgroundResource(R.drawable.main_logo);			
					logoChangeHandler.sendEmptyMessageDelayed(LOGOSTART, 10000);
					break;
			}
		}
	};

	
	
	public void SendCall()
	{
		// The stored phone number goes into the query; for example, a number 01012345678 gives
		// "version_1/CallLog.aspx?phone=01012345678".
		String Url = String.format("version_1/CallLog.aspx?phone=%s", mApp.m_strNum);
		// Code 0 matches no case in mHandler, so nothing handles the reply.
		m_Http.send(mHandler, Url, 0);

	}

	public void ActionCall()
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.popup_app_exit, null);
		AlertDialog.Builder ad = new AlertDialog.Builder(QMainView.this);
		ad.setTitle(R.string.info);
		ad.setMessage("콜센터로 연결하시겠습니까?");
		ad.setView(dialogView);
		ad.setCancelable(false);

		ad.setPositiveButton(R.string.link, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The call log request is sent before the dial intent starts.
				SendCall();
				// ACTION_CALL dials at once without showing the dialer and needs the CALL_PHONE
				// permission.
				QMainView.this.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mApp.m_strCallNum)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		});

		ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{}
		});

		/* 다이얼로그 생성 */
		AlertDialog alert = ad.create();
		alert.show();

	}

}
