/*
 * Holds process-wide app state as one lazily created instance: the registered activity, the
 * running services, location and call fields, and a link to the shared QObjMgr. Activities
 * register through setActivity, which also tracks the current and previous activity class, and
 * services register through the setService overloads. Events reach the registered activity by
 * posting to its handler, and HTTP replies are routed to a listener by turning msg.what into a
 * Procedure. Starting QService only asks the system, so m_Service stays null until setService is
 * called.
 */
package qtec.manager;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import qtec.Boss.QBaseActivity;
import qtec.http.IHttpListener;
import qtec.http.Procedure;
import qtec.service.LocationService;
import qtec.service.OrderCheckService;
import qtec.service.QService;

public class QAppMgr {

	private static String TAG = QAppMgr.class.getSimpleName();
	private static QAppMgr g_AppMgr = null;
	public void setExit(boolean b) 
	{
		m_bAppExit = b;
	}
	
	public boolean isExit()
	{
		return m_bAppExit;
	}

	private IHttpListener mHttpListener;

	public void setHttpListener(IHttpListener mHttpListener) {
		this.mHttpListener = mHttpListener;
	}

	/**
	 * msg.what is taken as a Procedure ordinal: what 0 selects the first constant, and a negative
	 * value or one at or past the number of constants throws. Messages are dropped while no
	 * listener is set.
	 */
	public void onReceive(Message msg)
	{
		if(mHttpListener != null) {
			Procedure procedure = Procedure.values()[msg.what];
			mHttpListener.onReceive(msg, procedure);
		}
	}
	
	public QObjMgr mObj = null;
	
	public QBaseActivity m_Activity = null;
	private QService m_Service = null;
	public OrderCheckService m_OrderService = null;
    public LocationService m_loc_service = null;

	public String VERSION = "";
	
	public String m_strNum = "";
	public String m_strModel = "";
	public String m_strLocation = "";
	public String m_strCallNum = "";
	public String m_strDAddr = "";
	public String m_strCallCount = "";
	public int m_iLat = 0;
	public int m_iLon = 0;
	public int m_ilocType = 0;
	public int m_iAcc = 0;
	public int m_iCustomerID = 0;
	public int m_AddrNum = 0;
	public double m_dLat = 0.0d;
	public double m_dLon = 0.0d;
	public double m_dWPSAcc = 0.0d;
	
	public boolean m_bAppExit = false;
	public boolean m_bGpsType = false;
	public boolean m_bLocationState = false;
	public boolean m_bAppExitState = false;
	public boolean m_bMainState = false;
	public boolean m_bCallState = false;
	
	public boolean m_bCallAddrState = false;
	public boolean m_bCostSAddrState = false;
	public boolean m_bCostDAddrState = false;
	public boolean m_bWifiState = false;

	
	public QObjMgr.objLocation mDAddr = new QObjMgr.objLocation();
	public QObjMgr.objLocation mCostSAddr = new QObjMgr.objLocation();
	public QObjMgr.objLocation mCostDAddr = new QObjMgr.objLocation();

	/**
	 * Creation also runs initApp, so mObj is set before the instance is returned.
	 */
	public static QAppMgr getInstance()
	{
		if(g_AppMgr == null)
		{
			g_AppMgr = new QAppMgr();
			g_AppMgr.initApp();
		}

		return g_AppMgr;
	}

	private Class<?> mCurClass;
	private Class<?> mPreClass;
	
	public void initApp()
	{
		if(mObj == null)
		{
			mObj = QObjMgr.getInstance();
		}
	}
	
	
	/**
	 * Null while no activity is registered.
	 */
	public Handler getBaseHandler()
	{
		if(m_Activity != null)
		{
			return m_Activity.m_hEvent;
		}
		return null;
	}

	public LocationService getService()
	{
        return m_loc_service;
	}


	public void setService(LocationService service)
	{
        m_loc_service = service;
	}

	public void setService(QService service)
	{
		m_Service = service;
	}
	public void setOrderService(OrderCheckService service)
	{
		m_OrderService = service;
	}

	
	/**
	 * The message is sent empty, so only its code reaches the handler; with no activity or handler
	 * it is dropped and logged.
	 */
	public void setEventMessage(int nMsg)
	{
		if(m_Activity != null && m_Activity.m_hEvent != null)
		{
			m_Activity.m_hEvent.sendEmptyMessage(nMsg);	
		}
		else
		{
			this.Log("setEventMessage : m_Activity is null");
		}
	}

	/**
	 * History only shifts when cls changes: registering A, then B, then B again leaves previous A
	 * and current B.
	 */
	public void setActivity(QBaseActivity Activity, Class<?> cls)
    {
        m_Activity = Activity;

		if(mCurClass != cls)
		{
			mPreClass = mCurClass;
			mCurClass = cls;
		}
    }

	/**
	 * Leaves the current and previous class as they are.
	 */
	public void setActivity(QBaseActivity Activity)
	{
		m_Activity = Activity;
	}
	
	/**
	 * Leaves m_Service unchanged.
	 */
	public void doStopService(Context context)
	{
		context.stopService(new Intent(context, QService.class));
	}
	
	/**
	 * When no service is held this asks the system to start one and still returns the current,
	 * possibly null, field; QService sets the field while it runs.
	 */
	public QService getSerivce()
	{
		if(m_Service == null)
		{
			doStartService(m_Activity);
		}
		return m_Service;
	}
	
	/**
	 * True means a start was requested, not that the service is running; false means one is
	 * already registered. From Android O the service is started in the foreground, which requires
	 * it to call startForeground shortly after starting.
	 */
	public boolean doStartService(Context context)
	{
		if(m_Service == null)
		{
			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.startForegroundService(new Intent(context, QService.class));
			}
			else {
				context.startService(new Intent(context, QService.class));
			}

			return true;
		}
		return false;
	}
	
	/*DEBUG*/	
	public void Log(String strMsg)
	{
		Log.e(TAG , strMsg);
	}

	public Class<?> getCurrentClass()
	{
		return mCurClass;
	}
	
	public Class<?> getPreviousClass()
	{
		return mPreClass;
	}

	/**
	 * Returns true when the permission needs no runtime grant or is already granted:
	 * READ_PHONE_NUMBERS before R, POST_NOTIFICATIONS before Tiramisu, and any permission before
	 * M. Otherwise it asks the activity to request it and returns false, with the answer arriving
	 * later under nRequestCode; without an activity it returns false.
	 */
	public boolean onPermissionCheck(String strPermission, int nRequestCode)
	{
		if(m_Activity == null) return false;

		if(strPermission.equals(Manifest.permission.READ_PHONE_NUMBERS))
		{
			if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return true;
		}

		if(strPermission.equals(Manifest.permission.POST_NOTIFICATIONS))
		{
			if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
		}

		if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			if(m_Activity.checkSelfPermission(strPermission) == PackageManager.PERMISSION_GRANTED)
			{
				return true;
			}
			else if(!m_Activity.shouldShowRequestPermissionRationale(strPermission))
			{
				m_Activity.requestPermissions(new String[]{strPermission}, nRequestCode);
				return false;
			}
			else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				m_Activity.requestPermissions(new String[]{strPermission}, nRequestCode);
				return false;
			}
		}
		return true;
	}

	/**
	 * Only acts when the registered activity implements IHttpListener, and then passes a null
	 * message with PROC_ORDER_REFRESH.
	 */
	public void onOrderRefresh() {

		if(m_Activity instanceof IHttpListener)
		{
			if(m_Activity!=null)
			{
				m_Activity.onReceive(null, Procedure.PROC_ORDER_REFRESH);
			}
		}
	}

}
