/*
 * Base activity for the app's screens. onCreate links each screen to the shared QAppMgr and
 * QObjMgr instances, the ConfigManager and a new QHttpManager, then registers it with mApp.
 * Subclasses get helpers for network checks, an exit prompt, starting or refreshing
 * LocationService, and a static phone-number encoder. Location events posted to m_hEvent set
 * mApp.m_ilocType, with GPS preferred over WPS and WPS over network.
 */
package qtec.Boss;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import qtec.http.IHttpListener;
import qtec.http.Procedure;
import qtec.manager.ConfigManager;
import qtec.manager.QAppMgr;
import qtec.manager.QObjMgr;
import qtec.network.QHttpManager;
import qtec.service.LocationService;

public abstract class QBaseActivity extends Activity implements IHttpListener 
{
	protected QAppMgr mApp = null;
	protected QObjMgr mData = null;

	public QHttpManager m_http;
	public ConfigManager m_conf_mgr = null;
	
	public static final String PREFS_NAME = "DaeGuPrefs";
	//위치서비스 권한 콜벡
	public static final int PERMISSIONS_REQUEST_ACCESS_LOCATION = 101;
	//전화 권한 콜백
	public static final int PERMISSIONS_REQUEST_ACTION_CALL = 102;
	//전화 권한2 콜백
	public static final int PERMISSIONS_REQUEST_READ_PHONE_STATE = 103;
	//메세지 권한 콜백
	public static final int PERMISSIONS_REQUEST_POST_NOTIFICATIONS   = 104;
	//폰번호 권한 콜백
	public static final int PERMISSION_REQUEST_READ_PHONE = 105;
	public static final int REQUEST_CHECK_SETTINGS = 200;
	
	static final String TAG = QBaseActivity.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		mApp = QAppMgr.getInstance();
		mData = QObjMgr.getInstance();
		m_http = new QHttpManager();
		m_conf_mgr = ConfigManager.getInstance(this);

		// Called before super.onCreate and before any subclass setContentView, since a window
		// feature must be requested before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// Registers the new screen with the app manager.
		mApp.setActivity(this);
	}


	/**
	 * 네트워크 연결상태 검사
	 *
	 * @return 연결된 상태의 경우 true, 연결되지 않은 상태의 경우 false
	 */
	public boolean isNetWork()     {
		// Only mobile and Wi-Fi are checked, so a connection of any other type counts as offline.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// A device without mobile data (or Wi-Fi) has no info for that type.
		if((mobile != null && mobile.isConnected()) || (wifi != null && wifi.isConnected())) {
			return true;
		}
		return false;
	}

	public boolean isWifiNetWork() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		 if (wifi != null && wifi.isConnected())
			 return true;
		 return false;
	}

	/**
	 * Default no-op for IHttpListener; subclasses override it to handle replies.
	 */
	@Override
	public void onReceive(Message msg, Procedure pro) 
	{
		return;
	}	

	/**
	 * Built with no Looper argument, so it handles messages on the thread that creates the
	 * activity. It sends 4000 to onEventSetService and 1000 to 1002 to onEventLocationInfo; other
	 * codes are ignored.
	 */
	public Handler m_hEvent = new Handler() 
	{

		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
			case 4000:
				onEventSetService();
				break;
			case 1000:
			case 1001:
			case 1002:
				onEventLocationInfo(msg);
				break;
			}
		}
	};

	/**
	 * Empty hook for subclasses.
	 */
	public void onEventSetService()
	{
		
	}	
	/**
	 * GPS (1001) always sets type 1 and latches m_bGpsType. WPS (1002) latches m_bLocationState
	 * and sets type 2 only before any GPS event. Network (1000) sets type 0 only before either
	 * latch. Example: the events 1000, 1002, 1001, 1000 give types 0, 2, 1 and then 1 again.
	 */
	public void onEventLocationInfo(Message msg) {
		boolean bContinue = false;
		switch(msg.what){

		case 1000: {
			Log.i("QBaseActivity", " ==========> EVENT_NETWORK_INFO");
			if(!mApp.m_bGpsType && !mApp.m_bLocationState) {
				mApp.m_ilocType = 0;// 네트워크
				bContinue = true;
			}
		}
		break;
		case 1001: {
			Log.i("QBaseActivity", " ==========> EVENT_GPS_INFO");
			mApp.m_bGpsType = true;
			mApp.m_ilocType = 1;// GPS
			bContinue = true;
		}
		break;
		case 1002: {
			mApp.m_bLocationState = true;
			Log.i("QBaseActivity", " ==========> EVENT_WPS_INFO");
			if(!mApp.m_bGpsType) {
				mApp.m_ilocType = 2;// WPS
				bContinue = true;
			}
		}
		break;
		}

		// bContinue only decides whether the update is logged.
		if (bContinue) {
			Log.i("QBaseActivity", " ==========> EVENT_UPDATE");
		}
	}
	public void onEventAppExit()
	{
		// When this screen is hosted inside a parent activity, the dialog uses the parent as its
		// context.
		Activity parent = getParent();
		Activity v = this;
		if(parent != null)
			v = parent;

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.popup_app_exit, null);
		AlertDialog.Builder alert = new AlertDialog.Builder(v);
		alert.setTitle("종료");
		alert.setIcon(R.drawable.icon);
		alert.setMessage("종료 하시겠습니까?");
		alert.setView(dialogView);
		alert.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						// Sets the exit flag and starts QLoading with CLEAR_TOP, which finishes
						// the activities above an existing QLoading in the task; cancel just
						// closes the dialog.
						mApp.m_bAppExit = true;
						Intent i = new Intent(QBaseActivity.this,
								QLoading.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
					}
				});
		alert.setNegativeButton(R.string.cancel,
				null);

		alert.show();
	}

	public void setActivity(Class<?> activity) {
		mApp.setActivity(this, activity);
	}

	/**
	 * If the service is running but mApp holds no reference to it, it is stopped and started
	 * again; with a reference it is only asked for a fresh location. If it is not running it is
	 * started.
	 */
	public void onLocationServiceCheck() {
		// 서비스 실행 유무 체크
		if(onIsServiceRunningCheck()) {
			if (mApp.getService() == null) {
				// 서비스가 실행중이면 종료후 실행함
				stopService(new Intent(this, LocationService.class));
				startService(new Intent(this, LocationService.class));
			}
			else {
				mApp.getService().getLocation();// 위치 정보 갱신
			}
		}
		else {
			// 서비스 시작
			startService(new Intent(this, LocationService.class));
		}
	}

	public boolean onIsServiceRunningCheck() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Matches LocationService by class name among the services the system reports as running.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (LocationService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	/**
	 * strTelNo must be non-null, since trim would throw. Characters at odd 1-based positions go to
	 * temp1 and even ones to temp2. Positions with i%3==1 add 33 to the char, i%3==0 add 65, and
	 * i%3==2 keep digits but add 65 to other chars. Example: "0102" gives temp1 "Qq" and temp2
	 * "1S", so the result is "$Qq1S".
	 */
	public static String EncryptTelNum(String strTelNo)
	{
		strTelNo = strTelNo.trim();
		String temp1 = "";
		String temp2 ="";
		for(int i =1;i<=strTelNo.length();i++)
		{
			if ((strTelNo.charAt(i -1) < 32)&&(strTelNo.charAt(i -1) >57))
			{
				return  strTelNo;
			}
			if (i % 2 ==1)
			{
				if (i % 3 == 1)
				{
					temp1 += (char)(strTelNo.charAt(i -1) + 33);
				}
				else if (i % 3 ==2)
				{

					if (isNumeric(strTelNo.substring(i-1,i)))
					{
						temp1 += strTelNo.charAt(i -1) +"";
					}
					else
					{
						temp1 += (char)(strTelNo.charAt(i -1) + 65);
					}
				}
				else
				{
					temp1 += (char)(strTelNo.charAt(i -1) + 65);
				}
			}
			else
			{
				if (i % 3 == 1)
				{
					temp2 += (char)(strTelNo.charAt(i -1) + 33);
				}
				else if (i % 3 ==2)
				{

					if (isNumeric(strTelNo.substring(i-1,i)))
					{
						temp2 += strTelNo.charAt(i -1) +"";
					}
					else
					{
						temp2 += (char)(strTelNo.charAt(i -1) + 65);
					}
				}
				else
				{
					temp2 += (char)(strTelNo.charAt(i -1) + 65);
				}
			}
		}

		// An empty or blank input returns just "$".
		return "$" + temp1 + temp2;
	}


	/**
	 * Anything Double.parseDouble accepts counts as numeric. For the single characters
	 * EncryptTelNum passes, that means only digits. A null argument throws NullPointerException,
	 * which is not caught.
	 */
	public static boolean isNumeric(String s) {
		try {
			Double.parseDouble(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
