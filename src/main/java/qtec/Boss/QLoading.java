/*
 * Runs the app's start-up sequence, from agreement dialogs through permission checks and a phone
 * number to three server checks, ending on the main screen. agreeCheck hands off to startApp,
 * which passes a chain of runtime-permission checks and then reads a stored phone number or asks
 * for one. startApp then sends one server request per call through m_http, tagged with a reply
 * code. handleMessage routes each reply to RecvVersion, RecvCustomID or RecvSign, which parse a
 * JSON "Table" array, store results on mApp and call startApp again for the next step. The bCheck
 * flags fix the order: version, customer ID, sign check, then location check and QMainView.
 * m_bProgState tracks whether the shared progress dialog still needs to be dismissed.
 */
package qtec.Boss;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import qtec.common.Utils;
import qtec.service.LocationService;

public class QLoading extends QBaseActivity {

    /**
     * Dialog id given to showDialog and dismissDialog and matched in onCreateDialog to build the
     * progress dialog.
     */
    public final int DLG_PROGRESS = 1;
    /**
     * True while the progress dialog is open and still needs a dismiss. Each reply handler clears
     * it before calling dismissDialog, so one showing is dismissed at most once.
     */
    public boolean m_bProgState = false;
    /**
     * A Handler built with no Looper argument uses the looper of the thread that creates it, so
     * replies are handled on that thread. The reply codes match the codes passed to m_http.send:
     * 3011 for version, 3000 for customer ID, 3001 for sign check.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A reply that comes after the screen is gone has no dialog left to dismiss.
            if (isDestroyed())
                return;
            switch (msg.what) {
                case 3011:
                    RecvVersion(msg);
                    break;
                case 3000:
                    RecvCustomID(msg);
                    break;
                case 3001:
                    RecvSign(msg);
                    break;
                // network error
                case 2001:
                    // Closes any open progress dialog before the non-cancelable alert, whose only
                    // button finishes the activity.
                    if (m_bProgState) {
                        m_bProgState = false;
                        dismissDialog(DLG_PROGRESS);
                    }
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.popup_app_exit, null);

                    AlertDialog.Builder alert = new AlertDialog.Builder(QLoading.this);
                    alert.setTitle("안내");
                    alert.setMessage("현재 인터넷이 원활하지 않습니다.");
                    alert.setView(layout);
                    alert.setCancelable(false);
                    alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            finish();

                        }
                    });

                    alert.show();
                    break;
            }
        }
    };
    /**
     * Each flag is set just before its request is sent and is never reset in this class, so each
     * request runs at most once per activity instance, however often startApp is re-entered.
     */
    public boolean bCheckVersion = false;
    public boolean bCheckCustomerID = false;
    public boolean bCheckSignCheck = false;
    public boolean bCheckGpsCheck = false;
    public boolean bShowGpsDlg = false;

    /**
     * The agreement and phone dialogs currently shown. Each is dismissed and dropped before a new
     * one is built, so at most one of each is open.
     */
    private DialogAgreeCheck m_dlg_agree = null;
    private DialogAgreePhone m_dlg_phone = null;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_loading);

        initGetData();
    }

    public void initGetData() {
        // The model and version are stored on mApp before any request. RecvVersion later parses
        // mApp.VERSION as a number.
        mApp.m_bAppExitState = true;
        mApp.m_strModel = getPhoneModel();
        VersionName();
    }


    /**
     * Returns the line number, encrypted, or "" when it can't be used. "+82" becomes "0". For
     * example "+821012345678" becomes "01012345678": that is 11 characters, more than 8, and
     * starts with "01", so it goes to EncryptTelNum. Eight or fewer characters, or any other
     * prefix, gives "". A "" result is what makes the phone dialog's confirm handler call
     * checkNumber.
     */
    private String getPhoneNumber() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);

        String phoneNum = "";
        // Returns "" at once only when none of the three permissions is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return phoneNum;
        }
        phoneNum = telephonyManager.getLine1Number();
        if (null == phoneNum)
            phoneNum = "";
        else
            phoneNum = phoneNum.replace("+82", "0");
        if (phoneNum.length() > 8) {
            // The length test above guarantees at least two characters for substring.
            if (!phoneNum.substring(0, 2).equalsIgnoreCase("01"))
                return "";
        } else {
            return "";
        }
        return EncryptTelNum(phoneNum);
    }

    private String getPhoneModel() {
        return android.os.Build.MODEL;
    }

    /**
     * Only versionName is stored. If the package lookup fails, mApp.VERSION keeps its earlier
     * value.
     */
    public void VersionName() {
        try {
            PackageInfo i = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            mApp.VERSION = i.versionName;
            Log.i("QBaseActivity", " ==========> VERSION==>" + mApp.VERSION);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // checkNumber sets m_bAppExit, so a return to this screen after that alert stops
        // LocationService and kills the process instead of restarting the agreement flow.
        // Otherwise every resume re-enters agreeCheck and, through it, startApp.
        if (mApp.m_bAppExit) {
            stopService(new Intent(this, LocationService.class));
            onKillProcess();
            mApp.m_bAppExit = false;
        } else {
            agreeCheck();
        }
    }

    /**
     * Re-entered after each step completes, and moves one step forward per call. Each
     * onPermissionCheck must return true before the next is tried. Each permission has its own
     * request code.
     */
    public void startApp() {
        // If any check returns false, startApp returns with nothing else done. Progress then waits
        // for a later call, such as the one onResume makes.
        if (mApp.onPermissionCheck(Manifest.permission.READ_PHONE_NUMBERS, PERMISSION_REQUEST_READ_PHONE))
            if (mApp.onPermissionCheck(Manifest.permission.POST_NOTIFICATIONS, PERMISSIONS_REQUEST_POST_NOTIFICATIONS))
                if (mApp.onPermissionCheck(Manifest.permission.READ_PHONE_STATE, PERMISSIONS_REQUEST_READ_PHONE_STATE))
                    if (mApp.onPermissionCheck(Manifest.permission.ACCESS_FINE_LOCATION, PERMISSIONS_REQUEST_ACCESS_LOCATION)) {
                        if (mApp.onPermissionCheck(Manifest.permission.CALL_PHONE, PERMISSIONS_REQUEST_ACTION_CALL)) {

                            // The stored number picks the branch. An empty one shows the phone
                            // dialog; any other value continues the server chain.
                            mApp.m_strNum = m_conf_mgr.get(R.string.key_phone_number, "");
                            if (mApp.m_strNum.equals("")) {
                                // Drops an earlier phone dialog, so repeated calls from onResume
                                // do not stack two of them.
                                if (null != m_dlg_phone) {
                                    if (m_dlg_phone.isShowing())
                                        m_dlg_phone.dismiss();
                                    m_dlg_phone = null;
                                }

                                m_dlg_phone = new DialogAgreePhone(QLoading.this, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        m_dlg_phone.dismiss();
                                        m_dlg_phone = null;
                                        // The confirm handler reads and stores the number. If it
                                        // is still "", checkNumber shows a restart alert.
                                        // Otherwise startApp runs again and this time takes the
                                        // server branch.
                                        m_conf_mgr.set(R.string.key_phone_number, getPhoneNumber());
                                        if (m_conf_mgr.get(R.string.key_phone_number, "").equals("")) {
                                            checkNumber();
                                        } else {
                                            startApp();
                                        }
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The second button ends the process outright.
                                        onKillProcess();

                                    }
                                });
                                m_dlg_phone.setCancelable(false);
                                m_dlg_phone.show();
                            } else {
                                // each server check runs once; its response calls startApp() again
                                if (!bCheckVersion) {
                                    bCheckVersion = true;
                                    SendGetVersion();
                                } else if (bCheckVersion && !bCheckCustomerID) {
                                    bCheckCustomerID = true;
                                    SendCustomID();
                                } else if (bCheckVersion && bCheckCustomerID && !bCheckSignCheck) {
                                    bCheckSignCheck = true;
                                    SendSignCheck();
                                } else {

                                    // Reached once all three checks have been sent and a reply has
                                    // called back. This activity starts QMainView without
                                    // finishing itself.
                                    onLocationServiceCheck();

                                    NextView();
                                }
                            }

                        }
                    }
    }

    /**
     * Acceptance is saved in m_conf_mgr, so a later launch skips straight to startApp. Each accept
     * handler calls agreeCheck again, which moves from the service terms to the privacy policy and
     * then to startApp. Either dialog's second button kills the process.
     */
    public void agreeCheck() {
        if (!m_conf_mgr.get(R.string.key_agree_service, false)) {
            if (null != m_dlg_agree) {
                if (m_dlg_agree.isShowing())
                    m_dlg_agree.dismiss();
                m_dlg_agree = null;
            }

            m_dlg_agree = new DialogAgreeCheck(QLoading.this, "서비스 이용약관", "Service", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_conf_mgr.set(R.string.key_agree_service, true);
                    m_dlg_agree.dismiss();
                    m_dlg_agree = null;
                    agreeCheck();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onKillProcess();

                }
            });
            m_dlg_agree.show();
        } else if (!m_conf_mgr.get(R.string.key_agree_customer, false)) {
            if (null != m_dlg_agree) {
                if (m_dlg_agree.isShowing())
                    m_dlg_agree.dismiss();
                m_dlg_agree = null;
            }

            m_dlg_agree = new DialogAgreeCheck(QLoading.this, "개인 정보 취급 방침", "Customer", new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    m_conf_mgr.set(R.string.key_agree_customer, true);
                    m_dlg_agree.dismiss();
                    m_dlg_agree = null;
                    agreeCheck();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onKillProcess();

                }
            });
            m_dlg_agree.show();
        } else {
            startApp();
        }
    }

    /**
     * Shows an alert that the phone number can't be read. Its button sets mApp.m_bAppExit before
     * onKillProcess, so onResume takes the exit path if the screen comes back.
     */
    public void checkNumber() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.popup_app_exit, null);

        AlertDialog.Builder alert = new AlertDialog.Builder(QLoading.this);
        alert.setTitle("현재 정보");
        alert.setMessage("현재 전화번호를 받아 올 수 없습니다. 핸드폰을 재시작 해주십시오.");
        alert.setView(layout);
        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mApp.m_bAppExit = true;
                onKillProcess();

            }
        });

        alert.show();
    }

    /**
     * Both buttons clear bShowGpsDlg. The positive one opens location settings through
     * Utils.settingGps; the negative one resumes startApp.
     */
    public void showGpsDlg() {
        AlertDialog.Builder alert = new AlertDialog.Builder(QLoading.this);
        alert.setTitle("위치설정");
        alert.setMessage("Google 지도에서 내 위치에 액세스해야 합니다. 위치 서비스를 켜세요");
        alert.setCancelable(false);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                bShowGpsDlg = false;
                Utils.settingGps(QLoading.this);
            }
        });

        alert.setNegativeButton("닫기", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                bShowGpsDlg = false;
                startApp();
            }
        });

        alert.show();
    }

    public void NextView() {
        Intent intent = new Intent(QLoading.this, QMainView.class);
        startActivity(intent);
    }

    public void SendGetVersion() {
        // This shows the progress dialog without setting m_bProgState, so RecvVersion will not
        // close it. It stays up until a later reply that finds the flag set.
        showDialog(DLG_PROGRESS);
        m_http.send(mHandler, "version_1/GetAppVersion.aspx?", 3011);
    }

    /**
     * Sends the stored number, in the form saved by getPhoneNumber, as the phone query. If the
     * number is empty, no request goes out and the alert finishes the activity, so startApp is not
     * called again.
     */
    public void SendCustomID() {

        if (!mApp.m_strNum.equals("")) {
            String strQuery = String.format("version_1/GetCustomerIDByHP.aspx?phone=%s",
                    mApp.m_strNum);
            m_http.send(mHandler, strQuery, 3000);
        } else {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.popup_app_exit, null);

            AlertDialog.Builder alert = new AlertDialog.Builder(QLoading.this);
            alert.setTitle("안내");
            alert.setMessage("현재 핸드폰 번호를 받아 올수 없습니다. 핸드폰을 재시작 해주세요.");
            alert.setView(layout);
            alert.setCancelable(false);
            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    finish();
                }
            });

            alert.show();
        }

    }

    public void SendSignCheck() {
        showDialog(DLG_PROGRESS);
        // Setting the flag here makes RecvSign dismiss this dialog.
        m_bProgState = true;
        String strQuery = String.format("version_1/TermSignCheck.aspx?customerid=%d",
                mApp.m_iCustomerID);
        m_http.send(mHandler, strQuery, 3001);
    }

    /**
     * A null msg.obj does nothing, so the chain stops until startApp is called again. Only the
     * last row's VERSION and ACC are kept. For example, with mApp.VERSION "1.5", a reply of "1.4"
     * gives 1.4 <= 1.5 and continues, while "1.6" shows the update alert. An empty value becomes
     * "0.0", which continues when the current version parses as zero or more.
     */
    public void RecvVersion(Message msg) {
        if (m_bProgState) {
            m_bProgState = false;
            dismissDialog(DLG_PROGRESS);
        }
        if (msg.obj != null) {
            try {

                JSONObject jObject = new JSONObject((String) msg.obj);
                JSONArray jArray = jObject.getJSONArray("Table");
                String VERSION = "";
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jOb = jArray.getJSONObject(i);
                    VERSION = jOb.getString("VERSION");
                    mApp.m_dWPSAcc = jOb.getDouble("ACC");

                }
                if (VERSION.equals("")) {
                    VERSION = "0.0";
                }
                // Versions are compared as decimal numbers. "1.10" parses as 1.1, so it counts as
                // lower than "1.2". Non-numeric text is an unreadable reply, as below.
                double WebVer = Double.parseDouble(VERSION);
                double CurVer = Double.parseDouble(mApp.VERSION);
                if (WebVer <= CurVer) {
                    // Marks the dialog opened by SendGetVersion as needing a dismiss. SendCustomID
                    // shows no dialog of its own, so RecvCustomID is the reply that closes it.
                    m_bProgState = true;
                    startApp();
                } else {

                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.popup_app_exit, null);
                    AlertDialog.Builder alert = new AlertDialog.Builder(QLoading.this);
                    alert.setTitle("안내");
                    alert.setMessage("최신 업데이트가 있습니다. 업데이트 하세요.");
                    alert.setView(layout);
                    alert.setCancelable(false);
                    alert.setPositiveButton("업데이트", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // m_bAppExit is cleared, so a return to this screen does not take
                            // onResume's exit path.
                            onKillProcess();
                            mApp.m_bAppExit = false;
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(String
                                    .format("market://details?id=%s", getPackageName())));

                            startActivity(intent);
                        }
                    });
                    alert.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The cancel button continues start-up as if the version were current,
                            // with the same flag setup as above.
                            m_bProgState = true;
                            startApp();
                        }
                    });
                    alert.show();

                }
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
                // An unreadable reply ends start-up as a network failure does.
                mHandler.sendEmptyMessage(2001);
            }

        }

    }

    /**
     * Only the last row's STATE counts. With "0", QSignBodyView opens and startApp is not called.
     * When this screen resumes, agreeCheck reaches startApp with all three flags set, so it goes
     * on to the location check and QMainView. With "1", startApp takes that final step at once.
     * Any other value, or an empty Table, leaves the screen as it is.
     */
    public void RecvSign(Message msg) {
        if (m_bProgState) {
            m_bProgState = false;
            dismissDialog(DLG_PROGRESS);
        }

        String STATE = "";
        if (msg.obj != null) {
            try {
                JSONObject jObject = new JSONObject((String) msg.obj);

                JSONArray jArray = jObject.getJSONArray("Table");
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jRep = jArray.getJSONObject(i);
                    STATE = jRep.getString("STATE");

                }

                if (STATE.equals("0")) {
                    Intent intent = new Intent(QLoading.this, QSignBodyView.class);
                    startActivity(intent);

                } else if (STATE.equals("1")) {
                    startApp();
                }

            } catch (JSONException jsone) {
                jsone.printStackTrace();
                // An unreadable reply ends start-up as a network failure does.
                mHandler.sendEmptyMessage(2001);
            }
        }
    }

    /**
     * The last row's EXCUSTOMERID and CHP are stored on mApp. An empty Table leaves m_iCustomerID
     * at its earlier value. A zero ID shows an alert that finishes the activity, and a non-zero ID
     * moves on to the sign check.
     */
    public void RecvCustomID(Message msg) {
        if (m_bProgState) {
            m_bProgState = false;
            dismissDialog(DLG_PROGRESS);
        }

        if (msg.obj != null) {
            try {
                JSONObject jObject = new JSONObject((String) msg.obj);
                JSONArray jArray = jObject.getJSONArray("Table");

                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jOb = jArray.getJSONObject(i);
                    mApp.m_iCustomerID = jOb.getInt("EXCUSTOMERID");
                    mApp.m_strCallNum = jOb.getString("CHP");

                }

                if (mApp.m_iCustomerID != 0) {
                    startApp();
                } else {

                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.popup_app_exit, null);


                    AlertDialog.Builder alert = new AlertDialog.Builder(QLoading.this);
                    alert.setTitle("안내");
                    alert.setMessage("정보가 잘못되었습니다. 다시 시작해주세요.");
                    alert.setView(layout);
                    alert.setCancelable(false);
                    alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            finish();

                        }
                    });

                    alert.show();

                }

            } catch (JSONException e) {
                e.printStackTrace();
                // An unreadable reply ends start-up as a network failure does.
                mHandler.sendEmptyMessage(2001);
            }
        }

    }

    /**
     * Clears m_conf_mgr, sends the task to the back and finishes the activity, then starts the
     * process-kill step.
     */
    private void onKillProcess() {
        m_conf_mgr = null;
        moveTaskToBack(true);
        finish();
        this.ProcessKill();
    }

    /**
     * Below FROYO the package is restarted at once. From FROYO on, a thread named "Process Killer"
     * polls the running processes for this app's process name. A lower importance value means a
     * more foreground process, so the thread yields while this process ranks above
     * IMPORTANCE_BACKGROUND and calls restartPackage once it reaches that level.
     */
    private void ProcessKill() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            am.restartPackage(getPackageName());

        } else {
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                    String myProcess = getApplicationInfo().processName;

                    // poll until this process drops to the background, then kill its package
                    while (true) {
                        List<ActivityManager.RunningAppProcessInfo> procInfos = manager.getRunningAppProcesses();

                        for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                            if (processInfo.processName.equals(myProcess)) {
                                if (processInfo.importance < ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                                    Thread.yield();
                                } else {

                                    manager.restartPackage(getPackageName());
                                }
                                break;
                            }
                        }
                    }
                }
            };
            final Thread t = new Thread(r, "Process Killer");
            t.start();
        }
    }

    /**
     * Builds the indeterminate progress dialog for DLG_PROGRESS; other ids go to the superclass.
     * The dialog is cancelable, so a user can close it while m_bProgState stays true.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DLG_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.call_loading));
                progress.setIndeterminate(true);
                progress.setCancelable(true);

                return progress;

            default:

        }
        return super.onCreateDialog(id);
    }
}
