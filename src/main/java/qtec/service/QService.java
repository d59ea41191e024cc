/*
 * Keep-alive service that registers itself with QAppMgr on creation and, on every start, arms a
 * one-shot RTC_WAKEUP alarm 10 minutes ahead whose PendingIntent starts it again, so each start
 * re-arms the next. START_STICKY asks the system to recreate it if killed. On destroy it
 * unregisters from QAppMgr.
 */
package qtec.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Calendar;

import qtec.manager.QAppMgr;

public class QService extends Service {

    QAppMgr             mApp;

    LocationService     mLocationService;
    private final static int ALIVE_TIME = 600*1000*1; //10분간격

    @Override
    public void onCreate() {
        super.onCreate();
        onInit();

    }

    private void onInit()
    {
        mApp    = QAppMgr.getInstance();
        mApp.setService(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setServiceAlarm();
        return START_STICKY;
    }

    private PendingIntent getServiceAlarm()
    {
        Intent i = new Intent(this, QService.class);
        return PendingIntent.getService(this, 0, i, 0);
    }

    private void setServiceAlarm() {
        // 반복적 실행
        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);

        alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + ALIVE_TIME, getServiceAlarm());
    }

    private void stopServiceAlarm()
    {
        // 반복적 실행 취소
        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        alarmManager.cancel(getServiceAlarm());
    }

    @Override
    public void onDestroy()
    {
        // While QAppMgr exists and is not exiting, the armed alarm is left in place so the service
        // starts again after being destroyed.
        if ( mApp == null || mApp.isExit() )
            stopServiceAlarm();
        if ( mApp != null )
            mApp.setService((QService) null);

        super.onDestroy();
    }
}
