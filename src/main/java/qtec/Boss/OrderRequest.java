/*
 * Implements the driver request screen. It takes a start point from the location service, or fixed
 * coordinates when there is no fix, and shows it as a reverse-geocoded address. It loads three
 * linked spinners of destination areas from the server, where a pick at one level requests the
 * next level. Area lists come back on mHandler keyed by message code, while the order goes through
 * HttpManager and returns through onReceive. A non-empty order reply starts OrderCheckService and
 * closes the screen three seconds later.
 */
package qtec.Boss;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qtec.common.Utils;
import qtec.http.HttpManager;
import qtec.http.IHttpListener;
import qtec.http.Procedure;
import qtec.manager.QAppMgr;
import qtec.manager.QObjMgr;
import qtec.network.QHttpManager;
import qtec.service.OrderCheckService;

/**
 * 호출요청 화면
 */
public class OrderRequest extends QBaseActivity implements View.OnClickListener,
                                                           IHttpListener,
                                                           GoogleApiClient.ConnectionCallbacks,
                                                           GoogleApiClient.OnConnectionFailedListener {
    /**
     * Shared singletons: mApp holds the phone, customer and call state, and mData holds the
     * start-point (Locate) objects that other screens also read.
     */
    QAppMgr     mApp;
    QObjMgr     mData;

    /**
     * m_http posts each reply to mHandler under the message code given to send, while mHttp sends
     * procedures whose replies reach onReceive after onResume registers this screen.
     */
    QHttpManager m_http;
    HttpManager mHttp;
    Geocoder    mGeo;
    LinearLayout mLlySMemo;
    LinearLayout mLlyCallCount;

    TextView    mTvSMemo;
    ImageView   mIvSMemo;

    Spinner     mSpDMemo0;
    Spinner     mSpDMemo1;
    Spinner     mSpDMemo2;
    TextView    mTvCallCount;
    /**
     * Dialog id passed to showDialog and dismissDialog; each area-list request and sendRequest
     * show it, and the matching reply handler dismisses it.
     */
    public final int DLG_PROGRESS           = 1;
    public final int ORDER_REQUEST_FINISH   = 10;
    private GoogleApiClient m_google_api_client = null;
    private PendingResult<LocationSettingsResult> m_result = null;
    /**
     * True while no order is pending; sendRequest sets it false and onReceive sets it back for
     * ie_OrderInsert2, so repeated taps send one order until the reply arrives.
     */
    public Boolean orderCheck = true;

    /**
     * Parsed area entries per level, kept in the same order as the labels in mArrLoc0..2, so a
     * spinner position indexes straight into the vector; at levels 1 and 2, index 0 is the "<선택>"
     * placeholder with id -1.
     */
    Vector<QObjMgr.objLocation> mListLoc0;
    Vector<QObjMgr.objLocation> mListLoc1;
    Vector<QObjMgr.objLocation> mListLoc2;

    ArrayList<String> mArrLoc0;
    ArrayList<String> mArrLoc1;
    ArrayList<String> mArrLoc2;
    /**
     * Number of calls requested, held between 1 and 10 by callCount and set to which+1 by
     * CallCountDlg.
     */
    int mCallCount;

    /**
     * Start point sent with the order; set in init and replaced when the user picks a point on the
     * map.
     */
    private double m_s_lng = 0;
    private double m_s_lat = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.screen_order_request);
        init();
    }

    /**
     * Runs before onCreate, so the lists and the default count of 1 already exist when the first
     * handler reply or button tap uses them.
     */
    public OrderRequest() {
        mListLoc0   = new Vector<QObjMgr.objLocation>(10);
        mListLoc1   = new Vector<QObjMgr.objLocation>(10);
        mListLoc2   = new Vector<QObjMgr.objLocation>(10);

        mArrLoc0    = new ArrayList<String>();
        mArrLoc1    = new ArrayList<String>();
        mArrLoc2    = new ArrayList<String>();

        mCallCount  = 1;
    }

    /**
     * Order matters here: views must be found before initSpinner attaches listeners, and the API
     * client must be built before initSmemo, because initSmemo calls onGpsCheck, which connects
     * it. The level-0 list is requested last.
     */
    public void init() {
        mApp    = QAppMgr.getInstance();
        mData   = QObjMgr.getInstance();
        m_http   = new QHttpManager();
        mHttp   = HttpManager.getInstance();
        mGeo    = new Geocoder(this, Locale.KOREA);

        mLlySMemo       = (LinearLayout)findViewById(R.id.lly_smemo);
        mTvSMemo        = (TextView)findViewById(R.id.tv_smemo);
        mIvSMemo        = (ImageView)findViewById(R.id.iv_smemo);

        mLlyCallCount   = (LinearLayout)findViewById(R.id.lly_callcount);
        mTvCallCount    = (TextView)findViewById(R.id.tv_callcount);

        mSpDMemo0       = (Spinner) findViewById(R.id.sp_dmemo1);
        mSpDMemo1       = (Spinner) findViewById(R.id.sp_dmemo2);
        mSpDMemo2       = (Spinner) findViewById(R.id.sp_dmemo3);

        findViewById(R.id.ib_detail_request).setOnClickListener(this);
        findViewById(R.id.ib_detail_cancel).setOnClickListener(this);

        findViewById(R.id.ibtn_mapview_back).setOnClickListener(this);
        findViewById(R.id.ibtn_mapview_call).setOnClickListener(this);

        findViewById(R.id.btn_callcount_minus).setOnClickListener(this);
        findViewById(R.id.btn_callcount_plus).setOnClickListener(this);

        mIvSMemo.setOnClickListener(this);
        mLlySMemo.setOnClickListener(this);
        mLlyCallCount.setOnClickListener(this);

        initSpinner();
        m_google_api_client = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Any exception from the location service is treated like having no fix and falls through
        // to the default below.
        try
        {
            m_s_lng = mApp.m_loc_service.getLongitude();
            m_s_lat = mApp.m_loc_service.getLatitude();
        }
        catch (Exception ex)
        {
            m_s_lng = 0;
            m_s_lat = 0;
        }

        // A zero or negative latitude or longitude counts as no fix and is replaced by fixed
        // default coordinates, so geocoding and the order always get a point.
        if(m_s_lng <=0 || m_s_lat <=0)
        {
            m_s_lng = 128.6017501;
            m_s_lat = 35.8714046;
        }
        initSmemo();
        sendLocationLev0();
    }

    public void initSpinner() {
        // Picking a level-0 area requests its level-1 children; rebinding the adapter in
        // setSpinner usually selects position 0, so loading one level goes on to request the next.
        mSpDMemo0.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is valid as an index because RecvLocationLev fills mListLoc0 and
                // the adapter's label list in the same order.
                QObjMgr.objLocation location = mListLoc0.get(position);
                OrderRequest.this.sendLocationLev1(location.m_nID);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mSpDMemo1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the "<선택>" placeholder, so choosing it requests level 2 with
                // parentid=-1.
                QObjMgr.objLocation location = mListLoc1.get(position);
                OrderRequest.this.sendLocationLev2(location.m_nID);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * With Wi-Fi on, the start point is reverse-geocoded; otherwise the text stored for the user's
     * locate is shown. onReceive calls this again on PROC_LOCATION_ADDRESS, which also reruns the
     * settings check in onGpsCheck.
     */
    public void initSmemo() {
        onGpsCheck();
        // 출발지
        WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean bWifiCheck = wifi.isWifiEnabled();

        if( bWifiCheck )
        {
            // The value is empty only when getAddress found nothing. Three null parts still leave
            // two spaces and take the first branch.
            String strAddr = getAddress(m_s_lat, m_s_lng);
            // String.format writes a null part as "null", so a result such as "A B null" becomes
            // "A B " here.
            strAddr = strAddr.replace("null","");
            if(strAddr.length() > 0)
            {
                mTvSMemo.setText(strAddr+" 부근");
                // The address is also stored in the shared locate object, not just shown, so other
                // screens see it.
                mData.Locate.itemLocate.setText(strAddr);
            }
            else
                mTvSMemo.setText(strAddr);
        }
        else
        {
            // wifi 미사용 시 위치 정보가 없으면 지도에서 선택하도록 안내한다.
            Location location = mApp.m_loc_service.getLocation();

            // Without a stored location, the user is asked to pick the start point on the map.
            if(location == null)
                mTvSMemo.setText("지도에서 위치 선택");
            else
                mTvSMemo.setText(mData.Locate.itemLocateUser.getText());
        }
    }

    /**
     * Asks the Geocoder for at most one match and joins its locality, thoroughfare and
     * sub-thoroughfare with spaces. An empty result list or an IOException returns "".
     */
    public String getAddress(double lat, double lng) {
        String strAddress = "";
        try {
            List<Address> listAddresses = mGeo.getFromLocation(lat, lng, 1);
            if (listAddresses.size() > 0) {
                Address address = listAddresses.get(0);
                strAddress = String.format("%s %s %s", address.getLocality(), address.getThoroughfare(), address.getSubThoroughfare());
            }
        } catch (IOException e) {
        }
        return strAddress;
    }

    /**
     * Registers this screen as the current activity and as the HTTP listener before
     * super.onResume, so replies sent through mHttp reach onReceive.
     */
    @Override
    protected void onResume() {
        mApp.m_Activity.setActivity(getClass());
        mApp.setHttpListener(this);
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.iv_smemo:
        case R.id.lly_smemo:
        case R.id.tv_smemo:
            startMapSMemo();
            break;
        case R.id.ib_detail_request:
            onDlgRequest();
            break;
        case R.id.ibtn_mapview_back:
        case R.id.ib_detail_cancel:
            finish();
            break;
        case R.id.btn_callcount_minus:
            callCount(-1);
            break;
        case R.id.btn_callcount_plus:
            callCount(1);
            break;
        case R.id.lly_callcount:
        case R.id.tv_callcount:
            CallCountDlg();
            break;
        case R.id.ibtn_mapview_call:
            ActionCall();
            break;
        }
    }

    /**
     * Adds the step, then clamps the count to 1..10, e.g. 10+1 gives 11, which is clamped to 10,
     * and 1-1 gives 0, which is raised to 1; the label reads like "3콜".
     */
    public void callCount(int nCall) {
        mCallCount += nCall;
        if(mCallCount < 1)
            mCallCount = 1;
        else if(mCallCount > 10)
            mCallCount = 10;

        mTvCallCount.setText(mCallCount+"콜");
    }

    public void startMapSMemo() {
        Intent intent = new Intent(OrderRequest.this, MapSMemo.class);
        startActivityForResult(intent, MapSMemo.SET_SMEMO);
    }

    /**
     * On confirm, the dial is logged through SendCall and then the call-center number in
     * mApp.m_strCallNum is dialed directly with ACTION_CALL, which needs the CALL_PHONE
     * permission.
     */
    public void ActionCall() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.popup_app_exit, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.info);
        builder.setMessage("콜센터로 연결하시겠습니까?");
        builder.setView(layout);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.link, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                SendCall();
                //전화 걸기 부분
                Intent in = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mApp.m_strCallNum));
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(in);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog adlg = builder.create();
        adlg.show();
    }


    /**
     * Ordering needs start-point text; without it the user is offered the map instead of the
     * confirmation.
     */
    public void onDlgRequest() {
        if (!checkSMemo()) {
            onDlgSMemo();
            return;
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.popup_app_exit, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("대리운전요청");
        builder.setMessage("대리운전을 요청하시겠습니까?");
        builder.setView(layout);
        builder.setCancelable(false);
        builder.setPositiveButton("요청", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                sendRequest();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog adlg = builder.create();
        adlg.show();
    }

    public void onDlgSMemo() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.popup_app_exit, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("출발지 선택");
        builder.setMessage("출발지가 없습니다\n지도에서 출발지를 선택하신 후 다시 시도해주세요.");
        builder.setView(layout);
        builder.setCancelable(false);
        builder.setPositiveButton("지도이동", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                startMapSMemo();
            }
        });
        builder.setNegativeButton("닫기", null);
        AlertDialog adlg = builder.create();
        adlg.show();
    }

    /**
     * Empty locate text means no start point has been set yet.
     */
    public boolean checkSMemo() {
        if(mData.Locate.getLocation().getText().length() == 0)
            return false;
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result from startMapSMemo (SET_SMEMO) updates the start point.
        // Cancelling the map leaves the current one in place.
        if(resultCode != RESULT_OK)
            return;
        if(requestCode != MapSMemo.SET_SMEMO)
            return;
        onRequestSetSMemo(data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * MapSMemo returns integer positions, which Utils converts before they are stored; a missing
     * extra defaults to 0.
     */
    private void onRequestSetSMemo(Intent data) {
        Location location = new Location("setSMemo");

        int nYPos = data.getIntExtra("YPOS", 0);
        int nXPos = data.getIntExtra("XPOS", 0);

        double ypos = Utils.getLatitude(nYPos);
        double xpos = Utils.getLongitude(nXPos);

        String strAddr = data.getStringExtra("SMEMO");

        location.setLatitude(ypos);
        location.setLongitude(xpos);

        // Replaces the point that the next sendRequest converts and sends as xpos/ypos.
        m_s_lng = xpos;
        m_s_lat = ypos;

        // Saves the chosen point and its address as the user's locate, so checkSMemo and the
        // order's smemo see it.
        mData.Locate.setLocateUser(location, strAddr);
        mTvSMemo.setText(strAddr+" 부근");
    }

    /**
     * Items come from R.array.callcount; which is 0-based, so the first item gives a count of 1.
     */
    public void CallCountDlg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("원하시는 콜수를 선택하시면 됩니다.");
        builder.setItems(R.array.callcount, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                OrderRequest.this.mCallCount = which+1;
                OrderRequest.this.mTvCallCount.setText(OrderRequest.this.mCallCount+"콜");
            }
        });
        builder.show();
    }

    /**
     * 콜센터 연결 기록 전송
     */
    public void SendCall() {
        // The reply is sent with code 0, which matches no case in mHandler, so it is ignored.
        String strUrl = String.format("version_1/CallLog.aspx?phone=%s", mApp.m_strNum);

        m_http.send(mHandler, strUrl, 0);
    }

    /**
     * 호출요청처리.
     */
    public void sendRequest() {
        if(!orderCheck)
            return;

        // Cleared before anything else, so a second confirmation during the request returns at the
        // guard above.
        orderCheck = false;
        showDialog(DLG_PROGRESS);
        String strDMemo[] = {"", "", ""};
        strDMemo[0] = (String)mSpDMemo0.getSelectedItem();
        strDMemo[1] = (String)mSpDMemo1.getSelectedItem();
        strDMemo[2] = (String)mSpDMemo2.getSelectedItem();

        int nDMemoID[] = {0 , 0, 0};
        nDMemoID[0] = mSpDMemo0.getSelectedItemPosition();
        nDMemoID[1] = mSpDMemo1.getSelectedItemPosition();
        nDMemoID[2] = mSpDMemo2.getSelectedItemPosition();

        String strResult = "";
        // The level-0 name is always used, while the level-1 and level-2 names are used only when
        // their position is not 0 (the placeholder). For example, positions 3, 0, 0 with labels
        // "A", "<선택>", "<선택>" give "A", and positions 3, 2, 1 give "A B C".
        for(int i=0; i<3; ++i)
        {
            int nSelectedID = nDMemoID[i];
            String strSel   = strDMemo[i];
            if(i == 0 || nSelectedID != 0)
            {
                String strSep = (i == 0) ? "" : " ";
                strResult += strSep+strSel;
            }
        }

        // The reply comes back through onReceive as ie_OrderInsert2, which resets orderCheck and
        // calls RevRequestInfo.
        mHttp.send(Procedure.ie_OrderInsert2,
                   true,
                   "appcode="+QHttpManager.APP_CODE,
                   "customerid="+mApp.m_iCustomerID,
                   "phone="+mApp.m_strNum,
                   "xpos="+Utils.getLongitude(m_s_lng),
                   "ypos="+Utils.getLatitude(m_s_lat),
                   "smemo="+mData.Locate.getLocation().getText(),
                   "dmemo="+strResult,
                   "gpstype="+mApp.m_ilocType,
                   "gpsacc="+mApp.m_iAcc,
                    "callcount="+mCallCount
                  );
    }

    /**
     * 0레벨 주소리스트 요청
     */
    public void sendLocationLev0() {
        // The codes 3010, 3013 and 3014 tell mHandler which vector, label list and spinner
        // RecvLocationLev fills.
        showDialog(DLG_PROGRESS);
        String strUrl = String.format("version_1/GetLocateLev0.aspx?");

        m_http.send(mHandler, strUrl, 3010);
    }

    /**
     * 1레벨 주소리스트 요청
     */
    public void sendLocationLev1(int nParent) {
        showDialog(DLG_PROGRESS);
        String strUrl = String.format("version_1/GetLocateLev1.aspx?parentid=%d", nParent);

        m_http.send(mHandler, strUrl, 3013);
    }

    /**
     * 2레벨 주소리스트 요청
     */
    public void sendLocationLev2(int nParent) {
        showDialog(DLG_PROGRESS);
        String strUrl = String.format("version_1/GetLocateLev2.aspx?parentid=%d", nParent);

        m_http.send(mHandler, strUrl, 3014);
    }

    /**
     * 호출 정보 처리
     * @param msg
     */
    public void RevRequestInfo(Message msg) {
        // The progress dialog shown by sendRequest closes whatever the reply holds.
        dismissDialog(DLG_PROGRESS);
        // Any non-empty reply counts as an accepted order; an empty one only closes the progress
        // dialog.
        String recv = (String) msg.obj;

        try{
            // 기기 진동
            if (recv.length() != 0) {
                // 콜상태.
                mApp.m_bCallState = true;
                // Vibrates for one second, marks a call in progress and clears the shared
                // destination and call-count strings before the check service starts.
                Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(1000);
                mApp.m_strDAddr = "";
                mApp.m_strCallCount   = "";
                mApp.m_bMainState = false;
                // 호출 확인 서비스 시작.
                startService(new Intent(OrderRequest.this, OrderCheckService.class));

                // 3초 뒤 화면종료.
                mHandler.sendEmptyMessageDelayed(3015, 3000);
            }

        }catch(Exception ex){
            // No reply (null) means the request failed; the order was not placed.
            Toast.makeText(this, "현재 인터넷이 원활하지 않습니다.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 주소리스트 처리
     * @param msg
     * @param vecLoc
     * @param strLoc
     * @param sp
     */
    public void RecvLocationLev(Message msg, Vector<QObjMgr.objLocation> vecLoc, ArrayList<String> strLoc, Spinner sp) {
        // A null reply keeps the old entries but still rebinds the spinner. On a JSON error, the
        // entries parsed before it stay, after the placeholder.
        dismissDialog(DLG_PROGRESS);
        String recv = (String)msg.obj;
        if(recv != null) {
            vecLoc.clear();
            strLoc.clear();

            // 0레벨 이외에는 선택 안 함 항목을 맨 앞에 둔다.
            if (msg.what != 3010) {
                QObjMgr.objLocation itemLoc = new QObjMgr.objLocation();
                itemLoc.m_nID = -1;
                itemLoc.m_strName = "<선택>";
                itemLoc.m_strXPOS = "0";
                itemLoc.m_strYPOS = "0";
                vecLoc.add(itemLoc);
                strLoc.add(itemLoc.m_strName);
            }

            try {
                JSONObject jobj = new JSONObject(recv);
                JSONArray jLocList = jobj.getJSONArray("Table");
                for (int i = 0; i < jLocList.length(); ++i) {
                    JSONObject itemLocJSON = jLocList.getJSONObject(i);
                    QObjMgr.objLocation itemLoc = new QObjMgr.objLocation();
                    itemLoc.m_nID = itemLocJSON.getInt("LOCATEID");
                    itemLoc.m_strName = itemLocJSON.getString("NAME");
                    itemLoc.m_strXPOS = itemLocJSON.getString("XPOS");
                    itemLoc.m_strYPOS = itemLocJSON.getString("YPOS");
                    vecLoc.add(itemLoc);
                    strLoc.add(itemLoc.m_strName);
                }
            } catch (JSONException e) {
            }
        }
        // A new adapter is built on every reply, so the spinner's selection resets and its
        // listener can request the next level.
        setSpinner(sp, strLoc);
    }

    /**
     * The adapter wraps the given list itself, so the label list must stay in step with the
     * matching entry vector.
     */
    public void setSpinner(Spinner sp, ArrayList<String> strLoc) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, strLoc);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        sp.setAdapter(adapter);
    }

    /**
     * Builds the cancelable, indeterminate progress dialog for DLG_PROGRESS; cancelling it hides
     * only the dialog, and the request continues and dismisses it on reply.
     */
    @Override
    protected Dialog onCreateDialog(int nID) {
        Dialog dlg = null;
        ProgressDialog dlgProgress = null;

        switch (nID) {
        case DLG_PROGRESS:
            dlgProgress = new ProgressDialog(this);
            dlgProgress.setMessage(getString(R.string.call_loading));
            dlgProgress.setIndeterminate(true);
            dlgProgress.setCancelable(true);
            dlg = dlgProgress;
            break;
        default:
            dlg = super.onCreateDialog(nID);
            break;
        }
        return dlg;
    }

    /**
     * Runs on the thread that created the screen, so reply handling can touch views and the dialog
     * directly.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A reply that comes after the screen is gone has no dialog or spinner left to update.
            if (isDestroyed())
                return;
            switch (msg.what) {
            // 호출 응답
            case 3003:
                RevRequestInfo(msg);
                break;

            // 주소리스트 응답 (0, 1, 2레벨)
            case 3010:
                RecvLocationLev(msg, mListLoc0, mArrLoc0, mSpDMemo0);
                break;

            case 3013:
                RecvLocationLev(msg, mListLoc1, mArrLoc1, mSpDMemo1);
                break;

            case 3014:
                RecvLocationLev(msg, mListLoc2, mArrLoc2, mSpDMemo2);
                break;

            // 화면종료
            case 3015:
                // Code 3015 is posted three seconds after an accepted order; the isDestroyed check
                // above drops it if the screen has already closed.
                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Disconnects the client that onGpsCheck connected.
        m_google_api_client.disconnect();
        super.onDestroy();
    }

    /**
     * These connection callbacks do nothing; the settings check relies only on its result callback
     * in onGpsCheck.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onReceive(Message msg, Procedure proc) {
        // This screen stays the listener after it is gone; a late reply or address update is dropped.
        if (isDestroyed())
            return;
        switch (proc) {
            case ie_OrderInsert2:
                // Reset before the reply is read, so after a failed or empty reply the user can
                // send again.
                orderCheck = true;
                RevRequestInfo(msg);
                break;
            case PROC_LOCATION_ADDRESS:
                initSmemo();
                break;
            default:
                break;
        }
    }

    /**
     * Connects the client and asks SettingsApi whether the device settings satisfy two default
     * location requests. setAlwaysShow asks for the resolution dialog to be shown when settings
     * need changing.
     */
    public void onGpsCheck() {
        m_google_api_client.connect();
        LocationRequest loc_request = new LocationRequest();
        LocationRequest loc_request_high = new LocationRequest();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                                                      .addLocationRequest(loc_request)
                                                      .addLocationRequest(loc_request_high);

        builder.setAlwaysShow(true);

        m_result =  LocationServices.SettingsApi.checkLocationSettings(m_google_api_client, builder.build());
        m_result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                try
                {
                    final Status status = locationSettingsResult.getStatus();

                    switch (status.getStatusCode())
                    {
                        // With settings satisfied, the shared location service is told to start
                        // finding a position; status codes other than the two handled are ignored.
                        case LocationSettingsStatusCodes.SUCCESS:
                            mApp.m_loc_service.onInitFindService();
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        {
                            try
                            {
                                // REQUEST_CHECK_SETTINGS is not handled in onActivityResult, which
                                // returns early for anything other than SET_SMEMO. The user's
                                // choice in the settings dialog is therefore not acted on here.
                                status.startResolutionForResult(OrderRequest.this, REQUEST_CHECK_SETTINGS);
                            }
                            catch (IntentSender.SendIntentException ex)
                            {

                            }
                        }
                        break;
                    }
                }
                catch (Exception ex)
                {

                }
            }
        });
    }
}
