/*
 * Shows a customer's mileage total and a paged history list. Each onResume empties the list, shows
 * the progress dialog and asks for the summary under code 3006. RecvMilage then either requests a
 * list page under code 3007 or shows a notice that leads back to the previous screen. Each page
 * reply is appended to ListMilage and drawn through ListItemAdapter, and the footer button asks
 * for the next page. m_bProgState tracks whether DLG_PROGRESS is up, and each reply handler clears
 * it and closes the dialog before acting on the data.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qtec.manager.QObjMgr.objMilage;
import qtec.network.QHttpManager;

public class QMilageView extends QBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener 
{
	TextView tv_cost;
	TextView tv_milage_item1;
	ListView lv_list;
	LinearLayout ly_cost;
	ImageButton ibtn_back;
	ImageButton ibtn_call;
	Button btn_Footer;
	QHttpManager m_http;
	
	/**
	 * Total row count the summary reports; while it stays 0 drawList adds no footer and getCount
	 * never removes one.
	 */
	int m_iTotalCount = 0;
	int m_iPage = 1;
	public final int DLG_PROGRESS = 1;
	/**
	 * True while DLG_PROGRESS is shown; it is checked before dismissDialog, and by the footer
	 * button to block a second page request.
	 */
	public boolean m_bProgState = false;
	
	/**
	 * Rows per page that the page number is worked out from; getPageCount divides the loaded row
	 * count by it.
	 */
	public final int PAGE_SIZE = 10;
	public ListItemAdapter m_ListAdapter = null;
	/**
	 * Footer holding the more button; it is inflated once in init and attached to the list only by
	 * drawList.
	 */
	public LinearLayout m_footer = null;
	/**
	 * Set by drawList's first pass, so the footer is added and the adapter set again only once per
	 * activity instance.
	 */
	public boolean m_bState = false;
	/**
	 * Backing rows shared with m_ListAdapter by reference, so changes here appear after
	 * notifyDataSetChanged.
	 */
	public Vector<objMilage> ListMilage = new Vector<objMilage>(10);
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_milage);
		
		init();
	}

	/**
	 * Binds views and listeners. The footer is inflated but not attached, so no more button shows
	 * until drawList finds that rows remain. m_http is made only when absent, so a repeated call
	 * keeps the same manager.
	 */
	public void init()
	{
		if(m_http == null)
		{
			m_http = new QHttpManager();
		}
		ibtn_back = (ImageButton)findViewById(R.id.ibtn_milage_back);
		ibtn_call = (ImageButton)findViewById(R.id.ibtn_milage_call);
		tv_milage_item1 = (TextView)findViewById(R.id.tv_milageview_item1);
		tv_cost = (TextView)findViewById(R.id.tv_milage_cost);
		lv_list = (ListView)findViewById(R.id.lv_milage);
		ly_cost = (LinearLayout)findViewById(R.id.ly_milage_cost);
		
		LayoutInflater oInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_footer = (LinearLayout) oInflater.inflate(R.layout.item_see_footer, null);
		m_ListAdapter = new ListItemAdapter( this, ListMilage );
		lv_list.setAdapter(m_ListAdapter); 
		btn_Footer = (Button)m_footer.findViewById(R.id.btnFooter);
		
		ibtn_call.setOnClickListener(this);
		btn_Footer.setOnClickListener(this);
		ibtn_back.setOnClickListener( this );
		lv_list.setOnItemClickListener( this );

		lv_list.setDividerHeight(2);
		// The existing paint flags are OR-ed in so only fake bold is added.
		tv_milage_item1.setPaintFlags(tv_milage_item1.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG); 
	}
	
	@Override
	public void onClick(View v)
	{
		Intent intent;
		
		switch ( v.getId() )
		{
			case R.id.btnFooter:
				// A page still on its way (its dialog cancelled) is not asked for a second time.
				if(m_bProgState)
					break;
				showDialog(DLG_PROGRESS);
				m_bProgState = true;
				sendMilageList(getPageCount());
				break;
			case R.id.ibtn_milage_back:
				// The progress flag is cleared and the dialog closed before navigating away.
				if(m_bProgState)
				{
					m_bProgState = false;
					dismissDialog(DLG_PROGRESS);
				}
			    // The target is picked by the simple class name the app recorded as previous; any
			    // other name starts no screen and this activity only finishes.
			    String strBefore = mApp.getPreviousClass().getSimpleName();
			    if( strBefore.equals("QCallView"))
				{
		            intent = new Intent( this, QCallView.class);
		            startActivity(intent);	
				}
				else if( strBefore.equals("QCostView") )
				{
			        intent = new Intent( this, QCostView.class);
			        startActivity(intent);	
				}	
				else if( strBefore.equals("QMainView") )
				{
		            intent = new Intent( this, QMainView.class);
		            startActivity(intent);	
				}
		        finish();
				break;
				
			case R.id.ibtn_milage_call:
				ActionCall();
				break;
		}
	}
	// Next page number to request, based on the rows loaded so far
	private int getPageCount()
	{
		// Integer division: 0 rows gives page 1, 10 rows page 2, 20 rows page 3, and 15 rows also
		// gives page 2.
		return m_ListAdapter.getCount() / PAGE_SIZE + 1;
	}
	
	/**
	 * Handles the delete reply (code 3012): it reads RETURN from the Table array, toasts the
	 * message part, and on code 1 reloads everything from the summary.
	 */
	public void RecvMilageDel( Message m)
	{
		JSONArray todayJsonArray;
		String strReturn;
	
		if(m_bProgState)
		{
			m_bProgState = false;
			dismissDialog(DLG_PROGRESS);
		}
		strReturn = (String)m.obj;
		try 
		{
			JSONObject jsonRoot = new JSONObject(strReturn);
			
			todayJsonArray = jsonRoot.getJSONArray("Table");
			String strResult ="";
			// Only the last row's RETURN value survives the loop.
			for(int i=0;i<todayJsonArray.length();i++)
			{
				JSONObject jsonCur = todayJsonArray.getJSONObject(i);
				strResult = jsonCur.getString("RETURN");
			} 
			
			// Result has the form "<code>@<message>"
			int iPos = strResult.indexOf("@");
			String strValue = strResult.substring(0,iPos);
			if( strValue.equals("1"))
			{
				Toast.makeText(this, strResult.substring(iPos+1, strResult.length()),Toast.LENGTH_SHORT).show();
				// The list is emptied before the reload so the next page replies append to a blank
				// list, not after the old rows.
				ListMilage.clear();
				showDialog(DLG_PROGRESS);
				m_bProgState = true;
				sendMilage();
			}
			else
			{
				Toast.makeText(this, strResult.substring(iPos+1, strResult.length()),Toast.LENGTH_SHORT).show();
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles a page reply (code 3007); each Table row becomes an objMilage appended to
	 * ListMilage, so pages pile up in arrival order.
	 */
	public void RecvMilageList(Message m)
	{
		JSONArray todayJsonArray;
		String strReturn;
	
		if(m_bProgState)
		{
			m_bProgState = false;
			dismissDialog(DLG_PROGRESS);
		}
		strReturn = (String)m.obj;
		try 
		{
			JSONObject jsonRoot = new JSONObject(strReturn);
			
			todayJsonArray = jsonRoot.getJSONArray("Table");
			int iLength = todayJsonArray.length();
			for(int i=0;i<todayJsonArray.length();i++)
			{
				JSONObject jsonCur = todayJsonArray.getJSONObject(i);
				objMilage objMilage = new objMilage();
				objMilage.m_strCash = jsonCur.getString("Cash");
				objMilage.m_strTime = jsonCur.getString("Indate");
				objMilage.m_strMemo = jsonCur.getString("Memo");
				objMilage.m_strID = jsonCur.getString("NID");
				ListMilage.add(objMilage);
			} 
			
			// An empty page shows the back notice even when earlier pages are already on screen.
			if( iLength != 0)
			{
				drawList();
			}
			else
			{
				LayoutInflater inflaterPrefer = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View popupView = inflaterPrefer.inflate(R.layout.popup_app_exit, null);
				
				AlertDialog.Builder ad = new AlertDialog.Builder(this); 
				ad.setTitle(R.string.info);
				ad.setMessage("현재 이용내역이 없습니다.");
				ad.setView(popupView);
				// Not cancelable, so OK is the only way out, and it always navigates back.
				ad.setCancelable(false);
				ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
				{  
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						
						String strBefore = mApp.getPreviousClass().getSimpleName();

						Intent intent;
					    if( strBefore.equals("QCallView"))
						{
				            intent = new Intent( QMilageView.this, QCallView.class);
				            startActivity(intent);	
						}
						else if( strBefore.equals("QCostView") )
						{
					        intent = new Intent( QMilageView.this, QCostView.class);
					        startActivity(intent);	
						}	
						else if( strBefore.equals("QMainView") )
						{
				            intent = new Intent( QMilageView.this, QMainView.class);
				            startActivity(intent);	
						}
				        finish();
					}
				}); 
				
				ad.create().show();
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	
	}
	/**
	 * Builds DLG_PROGRESS on the first showDialog; later showDialog calls reuse the instance the
	 * activity keeps.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		switch(id) 
		{
			case DLG_PROGRESS:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.call_loading));
				dialog.setIndeterminate(true);
				// Cancelable by the back key, which hides the dialog but leaves m_bProgState true
				// until a reply handler clears it.
				dialog.setCancelable(true);
				return dialog;
		}
		return super.onCreateDialog(id);
	}
	
	
	/**
	 * Refreshes the list after rows change; only the first call may attach the footer and set the
	 * adapter again.
	 */
	public void drawList()
	{
		if (!m_bState) 
		{
			m_bState = true;
			// Example: a total of 25 with 10 rows loaded adds the footer; a total of 8 with 8 rows
			// loaded does not.
			if (m_iTotalCount != 0 && ListMilage.size() < m_iTotalCount)
			{
				lv_list.addFooterView(m_footer, null, false);
			}
			// On older Android versions a footer must be added before setAdapter, so the adapter
			// is set again after addFooterView.
			lv_list.setAdapter(m_ListAdapter);
		}
		m_ListAdapter.notifyDataSetChanged();
	}
	
	
	/**
	 * Handles the summary reply (code 3006): it reads TotalMile and TotalCount, stores the count
	 * in m_iTotalCount and requests the page getPageCount names, or shows the back notice when
	 * there is nothing to list.
	 */
	public void RecvMilage(Message m)
	{
		
		JSONArray todayJsonArray;
		String strReturn;
		
		if(m_bProgState)
		{
			m_bProgState = false;
			dismissDialog(DLG_PROGRESS);
		}
		strReturn = (String)m.obj;
		try 
		{
			// The app-wide ListOrder list is cleared on every summary reply, before parsing, so it
			// is cleared even when the JSON then fails.
			mApp.mObj.ListOrder.clear();
			JSONObject jsonRoot = new JSONObject(strReturn);
			
			todayJsonArray = jsonRoot.getJSONArray("Table");
			String strTotalMile = "";
			String strTotalCount ="";
			// Only the last row's TotalMile and TotalCount are kept; an empty Table leaves both
			// empty, which falls through to the notice.
			for(int i=0;i<todayJsonArray.length();i++)
			{
				JSONObject jsonCur = todayJsonArray.getJSONObject(i);
				strTotalMile = jsonCur.getString("TotalMile");
				strTotalCount = jsonCur.getString("TotalCount");
			} 
			
			// A TotalMile of -1 loads the list whatever TotalCount is; with TotalCount 0 the total
			// stays 0, so drawList adds no footer.
			if( strTotalMile.equals("-1"))
			{
				showDialog(DLG_PROGRESS);
				m_bProgState = true;
				m_iTotalCount = Integer.valueOf(strTotalCount);
				sendMilageList(getPageCount());
				
			}
			else if( !strTotalMile.equals("0") && !strTotalCount.equals("0"))
			{
				m_iTotalCount = Integer.valueOf(strTotalCount);
				showDialog(DLG_PROGRESS);
				m_bProgState = true;
				sendMilageList(getPageCount());
			}
			else
			{
				LayoutInflater inflaterPrefer = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View popupView = inflaterPrefer.inflate(R.layout.popup_app_exit, null);
				
				AlertDialog.Builder ad = new AlertDialog.Builder(this); 
				ad.setTitle(R.string.info);
				ad.setMessage("현재 이용내역이 없습니다.");
				ad.setView(popupView);
				ad.setCancelable(false);
				ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
				{  
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						String strBefore = mApp.getPreviousClass().getSimpleName();

						Intent intent;
					    if( strBefore.equals("QCallView"))
						{
				            intent = new Intent( QMilageView.this, QCallView.class);
				            startActivity(intent);	
						}
						else if( strBefore.equals("QCostView") )
						{
					        intent = new Intent( QMilageView.this, QCostView.class);
					        startActivity(intent);	
						}	
						else if( strBefore.equals("QMainView") )
						{
				            intent = new Intent( QMilageView.this, QMainView.class);
				            startActivity(intent);	
						}
				        finish();
					}
				}); 
				
				ad.create().show();
				
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
	}

	/**
	 * Runs on every return to the screen, so the list is rebuilt from the server each time rather
	 * than kept.
	 */
	@Override
	protected void onResume() 
	{
		setActivity(getClass());
		super.onResume();

		
		// Rows are dropped and the adapter told at once, so old rows are not drawn while the
		// summary is pending.
		ListMilage.removeAllElements();
		m_ListAdapter.notifyDataSetChanged();
		showDialog(DLG_PROGRESS);
		m_bProgState = true;
		sendMilage();
	}
	
	/**
	 * Requests the summary for mApp.m_iCustomerID under code 3006, which reaches RecvMilage
	 * through mHandler. With no network it closes the progress dialog and shows a notice whose OK
	 * finishes the activity.
	 */
	public void sendMilage()
	{
		if (isNetWork()) 
		{
			String strUrl = String.format("version_1/FindMileCash.aspx?customerid=%d",mApp.m_iCustomerID);
			m_http.send(mHandler, strUrl, 3006);
		}
		else
		{
			if(m_bProgState)
			{
				m_bProgState = false;
				dismissDialog(DLG_PROGRESS);
			}
			
			LayoutInflater inflaterPrefer = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View popupView = inflaterPrefer.inflate(R.layout.popup_app_exit, null);
			
			AlertDialog.Builder ad = new AlertDialog.Builder(this); 
			ad.setTitle("안내");
			ad.setMessage("현재 데이터 네트워크 차단 상태입니다. 차단 해제 또는 WI-FI설정 후 사용해주세요.");
			ad.setView(popupView);
			ad.setCancelable(false);
			ad.setPositiveButton("확인", new DialogInterface.OnClickListener() 
			{  
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					finish();
				}
			}); 
			ad.show();
		}
	}
	
	/**
	 * Works like sendMilage but asks for one list page under code 3007, which RecvMilageList
	 * answers.
	 */
	public void sendMilageList(int iPage)
	{
		if (isNetWork()) 
		{
			String strUrl = String.format("version_1/ie_FindMileListNID.aspx?customerid=%d&page=%d",mApp.m_iCustomerID,iPage);
			m_http.send(mHandler, strUrl, 3007);
		}
		else
		{
			if(m_bProgState)
			{
				m_bProgState = false;
				dismissDialog(DLG_PROGRESS);
			}
			
			LayoutInflater inflaterPrefer = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View popupView = inflaterPrefer.inflate(R.layout.popup_app_exit, null);
			
			AlertDialog.Builder ad = new AlertDialog.Builder(this); 
			ad.setTitle("안내");
			ad.setMessage("현재 데이터 네트워크 차단 상태입니다. 차단 해제 또는 WI-FI설정 후 사용해주세요.");
			ad.setView(popupView);
			ad.setCancelable(false);
			ad.setPositiveButton("확인", new DialogInterface.OnClickListener() 
			{  
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					finish();
				}
			}); 
			ad.show();
		}
	}
	
	/**
	 * Acts like the back button in onClick; super is not called, so finish() alone ends the
	 * activity after the previous screen is started.
	 */
	@Override
	public void onBackPressed() 
	{
		if(m_bProgState)
		{
			m_bProgState = false;
			dismissDialog(DLG_PROGRESS);
		}
		Intent intent;
		String strBefore = mApp.getPreviousClass().getSimpleName();

	    if( strBefore.equals("QCallView"))
		{
            intent = new Intent( this, QCallView.class);
            startActivity(intent);	
		}
		else if( strBefore.equals("QCostView") )
		{
	        intent = new Intent( this, QCostView.class);
	        startActivity(intent);	
		}	
		else if( strBefore.equals("QMainView") )
		{
            intent = new Intent( this, QMainView.class);
            startActivity(intent);	
		}
        finish();
	}
	
	/**
	 * Sends mApp.m_strNum to the call log under code 0, which no case in mHandler's switch
	 * handles; it has no network check.
	 */
	public void SendCall()
	{
		
		String strUrl = String.format("version_1/CallLog.aspx?phone=%s", mApp.m_strNum);

		m_http.send(mHandler, strUrl, 0);
	}
	
	/**
	 * Asks for confirmation; the positive button logs the call through SendCall, then dials
	 * mApp.m_strCallNum with ACTION_CALL, which needs the CALL_PHONE permission.
	 */
	public void ActionCall()
	{
		LayoutInflater inflaterPrefer = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = inflaterPrefer.inflate(R.layout.popup_app_exit, null);
		
		AlertDialog.Builder ad = new AlertDialog.Builder(this); 
		ad.setTitle(R.string.info);
		ad.setMessage("콜센터로 연결하시겠습니까?");
		ad.setView(popupView);
		ad.setCancelable(false);
		ad.setPositiveButton(R.string.link, new DialogInterface.OnClickListener() 
		{  
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				SendCall();
				Intent callIntent=new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+mApp.m_strCallNum));
				callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(callIntent);
			}
		}); 

		
		// The empty listener means Cancel only closes the dialog.
		ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
		{  
			public void onClick(DialogInterface dialog, int whichButton) 
			{
		
			}
		}); 
		AlertDialog oAlert = ad.create();
		oAlert.show();
	}
	
	// 3006: mileage summary, 3007: mileage list page, 3012: delete result, 2001: network error
	Handler mHandler = new Handler()
	{
		// The handler is built as an activity field, so it uses the main looper and the Recv
		// methods may touch views.
		@Override
		public void handleMessage(Message m) 
		{
			// A reply that comes after the screen is gone has no dialog left to dismiss.
			if (isDestroyed())
				return;
			switch(m.what)
			{
				case 3006:
					RecvMilage(m);
					break;
				
				case 3007:
					RecvMilageList(m);
					break;
					
				case 3012:
					RecvMilageDel(m);
					break;
				case 2001:
					// Clears m_bProgState too, so the more button answers again after the notice.
					m_bProgState = false;
					dismissDialog(DLG_PROGRESS);
					LayoutInflater inflaterPrefer = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View popupView = inflaterPrefer.inflate(R.layout.popup_app_exit, null);
					
					AlertDialog.Builder ad = new AlertDialog.Builder(QMilageView.this); 
					ad.setTitle("안내");
					ad.setMessage("현재 인터넷이 원활하지 않습니다.");
					ad.setView(popupView);
					// This notice is cancelable, unlike the others, so dismissing it without OK
					// leaves the activity open.
					ad.setPositiveButton("확인", new DialogInterface.OnClickListener() {  
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							finish();
						}
					}); 
					ad.show();
					break;
			}
		}
	};
	
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
    {
    	
	    
    }
    
	/**
	 * Asks the server to delete the row whose NID is strData, under code 3012; RecvMilageDel
	 * reloads the screen when the server answers with code 1.
	 */
	public void sendMilageDel(String strData)
	{
		if (isNetWork()) 
		{
			String strUrl = String.format("version_1/ie_FindMileListDel.aspx?customerid=%d&nid=%s",mApp.m_iCustomerID,strData);
			m_http.send(mHandler, strUrl, 3012);
		}
		else
		{
			if(m_bProgState)
			{
				m_bProgState = false;
				dismissDialog(DLG_PROGRESS);
			}
			
			LayoutInflater inflaterPrefer = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View popupView = inflaterPrefer.inflate(R.layout.popup_app_exit, null);
			
			AlertDialog.Builder ad = new AlertDialog.Builder(QMilageView.this); 
			ad.setTitle("안내");
			ad.setMessage("현재 데이터 네트워크 차단 상태입니다. 차단 해제 또는 WI-FI설정 후 사용해주세요.");
			ad.setView(popupView);
			ad.setCancelable(false);
			ad.setPositiveButton("확인", new DialogInterface.OnClickListener() 
			{  
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					finish();
				}
			}); 
			ad.show();
		}
	}
	/**
	 * Holder kept in each row view's tag so recycled views skip findViewById.
	 */
	private static class ViewItem 
	{
		TextView tvDate;
		TextView tvTime;
		TextView tvMemo;
	}
	
	private static class ListItemAdapter extends BaseAdapter 
	{
		private final LayoutInflater mLayoutInflater;
		private final QMilageView mContext;
		private final Vector<objMilage> mList;
		
		public ListItemAdapter(QMilageView context,	Vector<objMilage> list) 
		{
			mLayoutInflater = LayoutInflater.from(context);
			mContext = context;
			mList = list;
		}
		/**
		 * Fills a row from objMilage: the first 10 characters of m_strTime become the date, and
		 * the rest minus its last 3 characters become the time, so a 19-character value gives a
		 * 6-character time. The memo is cut at its first colon.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewItem viewItem;
			if (convertView == null) 
			{
				convertView = mLayoutInflater.inflate(R.layout.item_milage_footer, parent, false);
				viewItem = new ViewItem();
				viewItem.tvDate = (TextView) convertView.findViewById(R.id.tv_item_milage_date);
				viewItem.tvTime = (TextView) convertView.findViewById(R.id.tv_item_milage_time);
				viewItem.tvMemo = (TextView) convertView.findViewById(R.id.tv_item_milage_memo);
				convertView.setTag(viewItem);
			}
			else 
			{
				viewItem = (ViewItem) convertView.getTag();
			}

			objMilage iList = getItem(position);
			
			String dateStr 	= iList.m_strTime.substring(0,10);
			String timeStr	= iList.m_strTime.substring(10,iList.m_strTime.length()-3);
			int iPos = iList.m_strMemo.indexOf(":");
			String stateStr		= iList.m_strMemo.substring(0,iPos); 
			
			// The date is joined into the format string itself, and %,d groups digits, so Cash
			// 1500000 shows as 1,500,000.
			viewItem.tvDate.setText(String.format(dateStr + "  ( %,d 원 )", Integer.parseInt(iList.m_strCash)));
			viewItem.tvTime.setText(timeStr);
			viewItem.tvMemo.setText(stateStr);
			
			// The bullet is fetched through mApp.m_Activity's resources each time a row is bound.
			Drawable bullet = mContext.mApp.m_Activity.getResources().getDrawable(R.drawable.date_bullet);
			viewItem.tvDate.setCompoundDrawablesWithIntrinsicBounds(bullet, null, null, null);
			
			return convertView;
		}

		@Override
		public int getCount() 
		{
			// Drop the "more" footer once every row has been loaded
			if (mContext.m_iTotalCount != 0)
			{
				// The list calls getCount on each layout, so this check runs after every page;
				// with a total of 25 the footer goes once the 25th row arrives.
				if (mList.size() != 0) 
				{
					if (mList.size() >= mContext.m_iTotalCount) 
					{
						mContext.lv_list.removeFooterView(mContext.m_footer);
					}
				}
			}
			
			return mList.size();
		}

		@Override
		public objMilage getItem(int position) 
		{
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			// The position doubles as the id, so ids shift whenever the rows are reloaded.
			return position;
		}
	}
}
