/*
 * Background service that polls the order-state endpoint for the current customer and raises a
 * notification when an order changes state. onCreate resolves the customer id, registers with
 * QAppMgr and sends a first full request. Its reply (20000) rebuilds the shared QObjMgr map with
 * memos and, if any orders came back, posts a check 10 s later. Each check reply (20001) compares
 * states against the map, sets m_strMemo and notifies on a change to 4 or 7, and reposts itself
 * while the reply is non-empty. When no stored order is below state 6, the notification path stops
 * the service.
 */
package qtec.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qtec.Boss.QPupUpOrderMsg;
import qtec.Boss.R;
import qtec.manager.ConfigManager;
import qtec.manager.QAppMgr;
import qtec.manager.QObjMgr;
import qtec.manager.QObjMgr.objOrderState;
import qtec.network.QHttpManager;

public class OrderCheckService extends Service {

    private static final int EVENT_ORDER_CHECK          = 0;
    private static final int EVENT_ORDER_SERVICE        = 1;

    /**
     * Reply codes handed to mHttp.send; both requests hit the same URL, so the code alone decides
     * whether a reply rebuilds the map or is compared against it.
     */
    private static final int EVENT_ORDERSTATE_All      = 20000;
    private static final int EVENT_ORDERSTATE_CHECK    = 20001;

    private static String   TAG = OrderCheckService.class.getSimpleName();
    public static String    AppId = "";

    /**
     * Delay in milliseconds (10 s) before each scheduled check or delayed notification.
     */
    private static final int TIME_SERVICE_START         = 10000;
    /**
     * SharedPreferences file that keeps the customer id between launches.
     */
    public static final String PREFS_NAME               = "OrderIdPrefs";

    public  ConfigManager   m_conf_mgr		                = null;
    public QObjMgr          mObj                            = null;
    public QAppMgr          mApp                            = null;
    private QHttpManager    mHttp                           = null;
    /**
     * Last status text set by RecvOrderCheck; onOrderService shows whatever value it holds, which
     * stays empty until a change to state 4 or 7 has been seen.
     */
    public String           m_strMemo                       = "";
    /**
     * Assigned only in MessageMgr and used by cancelNotification, while mManager is the lazily
     * cached manager used for posting.
     */
    private NotificationManager nm;
    private NotificationManager mManager;

    /**
     * Dispatches the timer events (0, 1) and the HTTP replies (20000, 20001, and 2001 for a
     * failed request). The reply codes must match the codes passed to mHttp.send.
     */
    Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {

            switch(msg.what){
                case EVENT_ORDER_CHECK:
                    sendState();
                    break;
                case EVENT_ORDER_SERVICE:
                    onOrderService();
                    break;
                case EVENT_ORDERSTATE_All:
                    RecvOrderState(msg);
                    break;
                case EVENT_ORDERSTATE_CHECK:
                    RecvOrderCheck(msg);
                    break;
                // A failed request is asked again at the next check.
                case 2001:
                    mHandler.sendEmptyMessageDelayed(EVENT_ORDER_CHECK, TIME_SERVICE_START);
                    break;
            }
        }
    };

    @Override
    public void onCreate() {

        mApp                     = QAppMgr.getInstance();
        mObj                     = QObjMgr.getInstance();
        m_conf_mgr		         = ConfigManager.getInstance(this);

        Log.i(TAG," ==========> APPID onCreate :" + mApp.m_iCustomerID);

        // A non-zero id already held by QAppMgr is persisted; otherwise the stored id is used, and
        // if that is also 0 (getCustomerid's default) the phone number is loaded from config
        // instead.
        if(mApp.m_iCustomerID != 0)
        {
            saveCustomerid(mApp.m_iCustomerID);
        }else
        {
            mApp.m_iCustomerID  = getCustomerid();
            if(mApp.m_iCustomerID == 0)
            {
                mApp.m_strNum  = m_conf_mgr.get(R.string.key_phone_number,"");
            }
        }
        mApp.setOrderService(this);

        // Sends the first request, so QAppMgr must already hold the customer id chosen above.
        initService();
        super.onCreate();
    }

    public int getCustomerid()
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Returns 0 when no id has been saved.
        return settings.getInt(getString(R.string.key_id),0);
    }

    public void saveCustomerid(int Customerid)
    {
        // Note that this will create a new preferences file if it does not exist.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(getString(R.string.key_id),Customerid);
        // commit writes synchronously, so the id is stored before onCreate continues.
        editor.commit();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);

    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    public void initService()
    {
        mHttp = new QHttpManager();
        sendOrderState();
    }

    public void sendOrderState()
    {
        // Full load whose reply comes back as 20000 and goes to RecvOrderState; for customer id 42
        // the path is version_1/GetOrderStateAll.aspx?customerid=42.
        String strUrl = String.format("version_1/GetOrderStateAll.aspx?customerid=%d", mApp.m_iCustomerID);
        mHttp.send(mHandler,strUrl, EVENT_ORDERSTATE_All);
    }

    public void sendState()
    {
        String strUrl = String.format("version_1/GetOrderStateAll.aspx?customerid=%d", mApp.m_iCustomerID);
                Log.i(TAG," ==========> URL "+strUrl);
        // Same request as sendOrderState, but tagged 20001 so the reply goes to RecvOrderCheck.
        mHttp.send(mHandler,strUrl, EVENT_ORDERSTATE_CHECK);
    }

    public void startOrderService()
    {
        // Shows the current m_strMemo as a notification after 10 s.
        mHandler.sendEmptyMessageDelayed(EVENT_ORDER_SERVICE,TIME_SERVICE_START);

    }

    /**
     * Expects a JSON string holding a Table array of objects with orderid and state.
     */
    public void RecvOrderCheck(Message msg)
    {
        try {
            String msgdata = (String) msg.obj;
            JSONObject root = new JSONObject(msgdata);
            JSONArray jArray = root.getJSONArray("Table");
            boolean bAlarm = false;
            int clen = jArray.length();
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jData = jArray.getJSONObject(i);
                int orderid = jData.getInt("orderid");
                int state = jData.getInt("state");
                objOrderState ob = mObj.map.get(orderid);
                // An order not yet in the map is added with the reply's own state, so it cannot
                // raise an alert on this pass; only id and state are set, not the memos.
                if (ob == null) {
                    ob = new objOrderState();
                    ob.m_iOrderid = orderid;
                    ob.m_iState = state;
                    mObj.map.put(orderid, ob);
                }
                // Only a change against the stored state counts. For example, order 12 stored at 3
                // and reported at 4 is updated and sets the assignment message, while a change to
                // any other state is stored silently. If several orders change, m_strMemo keeps
                // the last message and one notification is shown.
                if (state != ob.m_iState) {
                    ob.m_iState = state;
                    if (state == 7)
                    {
                        m_strMemo = "요청이 취소 되었습니다.";
                        bAlarm = true;
                    }
                    else if(state==4)
                    {
                        m_strMemo = "기사가 배정되었습니다.";
                        bAlarm = true;
                    }
                }

            }
            if(bAlarm)
                onOrderService();
            // An empty Table ends polling, and a parse error also leaves no check scheduled.
            if(clen >0)
                mHandler.sendEmptyMessageDelayed(EVENT_ORDER_CHECK, TIME_SERVICE_START);

        }catch(JSONException e)
        {
            Log.e(TAG,e.getMessage());
        }
    }

    /**
     * True when every stored order has state 6 or more, including when the map is empty; any order
     * below 6 keeps the service running.
     */
    private boolean IsExitService()
    {
        for(objOrderState ob : mObj.map.values())
        {
            if(ob.m_iState<6)
                return false;
        }
        return true;
    }

    public void RecvOrderState(Message msg)
    {
        String msgdata = (String) msg.obj;
        objOrderState ob = null;

        // The map is cleared before parsing, so a reply that fails to parse leaves it empty.
        mObj.map.clear();

        try
        {
            JSONObject root = new JSONObject(msgdata);
            JSONArray jArray = root.getJSONArray("Table");
            int clen = jArray.length();
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jData = jArray.getJSONObject(i);
                ob = new objOrderState();
                ob.m_iOrderid 	= jData.getInt("orderid");
                ob.m_iState 	= jData.getInt("state");
                // getString throws if smemo or dmemo is absent, which stops parsing at that entry;
                // orders read before it stay in the map and no check is scheduled.
                ob.m_strSmemo 	= jData.getString("smemo");
                ob.m_strDmemo 	= jData.getString("dmemo");
                mObj.map.put(ob.m_iOrderid,ob);
            }

            if(clen !=0 )
                mHandler.sendEmptyMessageDelayed(EVENT_ORDER_CHECK,TIME_SERVICE_START);
        }
        catch (JSONException e ) {
            e.printStackTrace();
        }
    }


    public void stopServiceAlarm()
    {
        // 반복적 실행 취소
        AlarmManager alarmManager = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
        // Cancels any alarm set with a PendingIntent equal to getServiceAlarm's, meaning the same
        // service intent and request code 0.
        alarmManager.cancel(getServiceAlarm());
    }

    @Override
    public void onDestroy()
    {
        // No check is left pending once the service is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private PendingIntent getServiceAlarm()
    {
        Intent i = new Intent(this, OrderCheckService.class);
        return PendingIntent.getService(this, 0, i, 0);
    }




    /**
     * IsExitService is evaluated when the alert is built, so once no order remains below state 6
     * the service stops right after showing it.
     */
    private void onOrderService()
    {
        MessageMgr(getString(R.string.app_name),m_strMemo,"",IsExitService());
                Log.i(TAG," ==========> AppId :"+AppId);
    }

    public void MessageMgr(String strTitle, String strContent, String strTicker, boolean bExit)
    {
        String UPDATE_APP_CHANNEL_ID    = "qtec.Boss";
        String UPDATE_APP_CHANNEL_NAME  = "alarm";

        nm  = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent nfi = new Intent(this, QPupUpOrderMsg.class);
        nfi.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping opens QPupUpOrderMsg; FLAG_UPDATE_CURRENT updates the extras of an existing
        // matching PendingIntent rather than creating another.
        PendingIntent pi = PendingIntent.getActivity(this, 0, nfi, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,UPDATE_APP_CHANNEL_ID)
                .setContentIntent(pi)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(strTitle)
                .setContentText(strContent)

                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setChannelId(UPDATE_APP_CHANNEL_ID)
                .setTicker("오더 알림");


        Vibrator mVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);


        // Vibrates once for 1000 ms right away, separate from the notification's own pattern.
        mVibrator.vibrate(1000);
        long pattern[] = new long[2];
        pattern[0]     = 1000;
        pattern[1]     = 1000;

        // The pattern starts with a delay: wait 1000 ms, then vibrate 1000 ms.
        builder.setVibrate(pattern);


        // On Android 8.0 and later a notification needs a channel; creating one whose id already
        // exists does not reset its importance, so this can run on each call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(UPDATE_APP_CHANNEL_ID,  UPDATE_APP_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            getManager().createNotificationChannel(channel);
        }
        // Fixed id 0, so each alert replaces the previous one instead of stacking.
        getManager().notify(0, builder.build());
        mApp.onOrderRefresh();

        // When no order is still active, the service stops itself after posting.
        if(bExit)
        {
            cancelNotification();
        }

    }

    /**
     * Fetched once and reused for channel creation and posting.
     */
    private NotificationManager getManager() {
        if (mManager == null) {
            mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        return mManager;
    }

    public void cancelNotification() {
        // nm is set only in MessageMgr, so this must run after it; after cancelling id 1004 the
        // service stops, which runs onDestroy and drops pending checks.
        nm.cancel(1004);

        stopService(new Intent(OrderCheckService.this, OrderCheckService.class));
    }
}
