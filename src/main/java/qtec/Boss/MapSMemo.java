/*
 * Lets the user pick a starting point on a Google map and returns it to the calling activity, and
 * can also show nearby riders from the server as markers. Creation requests the map
 * asynchronously, and once onMapReady supplies it the camera is centred on the device location.
 * Each finger lift reads the camera centre into mFindLat and mFindLon and reverse-geocodes it into
 * mSetSmemo, which the confirm dialog returns as the XPOS, YPOS and SMEMO extras. The rider search
 * sends an HTTP request whose reply reaches SendHandler, is parsed into ListRider and is drawn by
 * MapSear.
 */
package qtec.Boss;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qtec.common.Utils;
import qtec.http.IHttpListener;
import qtec.http.Procedure;
import qtec.manager.QAppMgr;
import qtec.manager.QObjMgr;
import qtec.network.QHttpManager;
import qtec.object.ItemLocate;
import qtec.service.LocationFindGoogle;

public class MapSMemo extends FragmentActivity implements
        View.OnClickListener, IHttpListener , OnMapReadyCallback {
    static View v;
    public final static int DLG_PROGRESS = 1;
    public final static int SET_SMEMO = 2;
	
    QAppMgr mApp;
    QObjMgr mData;

    QHttpManager m_http;
    private MapFragment m_search_map = null;

    LocationFindGoogle mLocationFindGoogle;
    GoogleMap mMap;
    WifiManager mWifiManager;
    Geocoder mGeo;
        
    /**
     * These hold the map centre in the integer form produced by Utils.getLongitude and
     * Utils.getLatitude. They are returned as XPOS for longitude and YPOS for latitude.
     */
    int mFindLat = 0;
    int mFindLon = 0;
    /**
     * Holds the riders from the latest search reply; it is cleared and refilled on each reply
     * before MapSear draws it.
     */
    Vector<QObjMgr.objRider>ListRider = new Vector<QObjMgr.objRider>(10);
    ImageView mIvSetSmemo;
    	
    String mMySmemo = "";
    /**
     * Holds the address text of the current map centre, shown in the popup and in the confirm
     * dialog. It is empty until the first successful lookup and again after a failed one.
     */
    String mSetSmemo = "";
    boolean bCreate = false;
    boolean bWifiOn = false;
    
    public static int DEFAULT_ZOOM_LEVEL = 17;

    TextView mTvPopupSmemo;
    /**
     * Set on touch down and consumed on the next touch up, so the centre is read once per gesture.
     */
    private boolean m_is_map_touch = false;
    private double m_map_lng = 0;
    private double m_map_lat =0;
    /**
     * Created with no looper argument while the activity is being built, so messages are handled
     * on that thread and can touch views directly.
     */
    Handler SendHandler = new Handler() {
        public void handleMessage(android.os.Message a_recv) {
            // A reply that comes after the screen is gone has no dialog or map left to update.
            if (isDestroyed())
                return;
            switch (a_recv.what) {
                // 3005 is the code sendFindArroundRider passes to m_http.send, so the rider search
                // reply is routed here.
                case 3005:
                    RevFindRider(a_recv);
                    break;
            }
        }
    };
    // 카메라 이동 시 중심 좌표와 주소를 갱신한다.
    GoogleMap.OnCameraChangeListener mCameraChangeListener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition position) {
            mFindLon = Utils.getLongitude(position.target.longitude);
            mFindLat = Utils.getLatitude(position.target.latitude);
            getAddressGeoCoding(false, position.target.latitude, position.target.longitude);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_map_smemo);
        mLocationFindGoogle = new LocationFindGoogle();
        onInit();
    }

    private void onInit() {
        initControl();
        // This must come after initControl, because that is where mWifiManager is assigned.
        bWifiOn = mWifiManager.isWifiEnabled();
    }
    private void initControl() {
        mApp = QAppMgr.getInstance();
        mData = QObjMgr.getInstance();
        m_http = new QHttpManager();
        mWifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Locale.KOREA asks the geocoder for address parts in Korean.
        mGeo = new Geocoder(this, Locale.KOREA);
        m_search_map = (MapFragment)getFragmentManager().findFragmentById(R.id.map);
        // The map arrives later through onMapReady. Until then mMap is null, which is why
        // onMoveCamera and dispatchTouchEvent check it.
        m_search_map.getMapAsync(this);
        mTvPopupSmemo = (TextView)findViewById(R.id.tv_popup_smemo);
        mIvSetSmemo = (ImageView)findViewById(R.id.iv_set_smemo);
        mIvSetSmemo.setOnClickListener(this);
        findViewById(R.id.tv_map_init).setOnClickListener(this);
        findViewById(R.id.tv_map_sear).setOnClickListener(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        onInitControl();
    }
    private void onInitControl() {
        mMap.getUiSettings().setZoomGesturesEnabled(true);
        mMap.getUiSettings().setScrollGesturesEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        // Turning on the my-location layer needs location permission already granted; without it
        // the maps library throws a SecurityException.
        mMap.setMyLocationEnabled(true);
        // A null location service is caught below, so the screen still opens, just without a
        // starting centre or address.
        try{
            // Seeds the centre, the address and the camera from the device location, so the
            // confirm dialog has a value even if the user never drags the map.
            if(mApp.m_loc_service.getLocation() != null){
                mFindLon = Utils.getLongitude(mApp.m_loc_service.getLongitude());
                mFindLat = Utils.getLatitude(mApp.m_loc_service.getLatitude());
                getAddressGeoCoding(false, mApp.m_loc_service.getLatitude(), mApp.m_loc_service.getLongitude());
                onMoveCamera(new LatLng(mApp.m_loc_service.getLatitude(), mApp.m_loc_service.getLongitude()), DEFAULT_ZOOM_LEVEL);
            }else{
                Toast.makeText(this, "현재 위치를 찾을 수 없습니다.", Toast.LENGTH_SHORT).show();
            }
        }catch(NullPointerException e){
        }
    }

    protected void onResume() {
        // Registers this activity for onReceive callbacks from the app manager each time the
        // screen comes back to the front.
        mApp.setHttpListener(this);
        super.onResume();
    }

    public void setSMemoPopupView(String addr){
        mTvPopupSmemo.setText(addr);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_set_smemo:		
            	{
                    showDlgSetSMemo();
            	}
            	break;
            case R.id.tv_map_init:
            {
                showFindMyLocation();
            }
            break;
            case R.id.tv_map_sear:		
        	{
                sendFindArroundRider();
        	}
        	break;
        }
    }
    public void showDlgSetSMemo()
	{
    	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.popup_app_exit, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("출발지 선택");
		// mSetSmemo may be empty if no address was found; the coordinates are still returned on
		// confirm.
		builder.setMessage("출발지를 " + mSetSmemo + "로 확정하시겠습니까?");
		builder.setView(layout);
		builder.setPositiveButton("확정", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface paramDialogInterface, int paramInt) {
				Intent intent = new Intent();
				// Both values are in the integer form kept in mFindLon and mFindLat, not in
				// degrees.
				intent.putExtra("XPOS", mFindLon);
				intent.putExtra("YPOS", mFindLat);
				intent.putExtra("SMEMO", mSetSmemo);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		// A null listener simply dismisses the dialog and keeps the map screen open.
		builder.setNegativeButton("취소", null);
		builder.show();
	}
    public void showFindMyLocation(){
        // This goes through onMoveCamera, so it does nothing before the map is ready or when a
        // coordinate is negative.
        onMoveCamera(new LatLng(mApp.m_loc_service.getLatitude(), mApp.m_loc_service.getLongitude()), DEFAULT_ZOOM_LEVEL);
    }
    public void sendFindArroundRider() {
        // Searches around the device location, not the map centre. With no location fix nothing is
        // sent and no message appears.
        if(mApp.m_loc_service.getLocation() != null){
            String url = String.format("version_1/FindArroundRider.aspx?customerid=%d&xpos=%d&ypos=%d",
                    mApp.m_iCustomerID,
                    Utils.getLongitude(mApp.m_loc_service.getLongitude()),
                    Utils.getLatitude(mApp.m_loc_service.getLatitude()));
            m_http.send(SendHandler, url, 3005);
            // The spinner opens after the request is handed off and is closed by RevFindRider when
            // the reply arrives.
            showDialog(DLG_PROGRESS);
        }
	 }
    public void RevFindRider(Message a_recv) {
        // Dismissed first, so the spinner closes even when the reply is null or cannot be parsed.
        dismissDialog(DLG_PROGRESS);
        String strReturn = (String) a_recv.obj;
        if (strReturn != null) {
            try {
                ListRider.clear();
                // Expects an object whose Table array holds items with riderid, xpos and ypos. A
                // missing key throws JSONException, which leaves ListRider with only the riders
                // parsed before it and draws nothing.
                JSONObject jObject = new JSONObject(strReturn);
                JSONArray jArray = jObject.getJSONArray("Table");
                int iSize = jArray.length();
                for(int ii=0; ii < jArray.length(); ii++){
                    JSONObject curr = jArray.getJSONObject(ii);
                    QObjMgr.objRider r  = new QObjMgr.objRider();
                    r.m_strId   = curr.getString("riderid");
                    r.m_iXpos   = curr.getInt("xpos");
                    r.m_iYpos   = curr.getInt("ypos");
                    ListRider.add(r);
                }
                // An empty Table only shows a toast, so markers from an earlier search stay on the
                // map.
                if(iSize != 0){
                    MapSear();
                }else{
                    Toast.makeText(this, "현재 주변에 기사가 없습니다.", Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    public void MapSear(){
        // Clears every marker and overlay before drawing, so each search replaces the previous
        // one.
        mMap.clear();
        for( QObjMgr.objRider item: ListRider) {
            // ypos is the latitude and xpos the longitude; the Utils overloads that take the
            // integer form turn them back into degrees.
            LatLng latLng = new LatLng(Utils.getLatitude(item.m_iYpos), Utils.getLongitude(item.m_iXpos));
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
            mMap.addMarker(markerOptions);
        }
    }
    public void getAddressGeoCoding(boolean bMySmemo, double alat, double alon) {
        try {
            // Asks for at most one result and uses only the first. An empty list changes nothing,
            // so the previous address stays shown.
            List<Address> list = mGeo.getFromLocation(alat, alon, 1);
            if (list.size() > 0) {
                Address a = list.get(0);
                // String.format writes a null part as the text null, which the next line strips.
                // For example, locality A, thoroughfare null and subThoroughfare 12 give "A null
                // 12", which becomes "A  12".
                String smemo = String.format("%s %s %s", a.getLocality(), a.getThoroughfare(), a.getSubThoroughfare());
                smemo = smemo.replace("null", "");
                // true stores the result in mMySmemo without touching the popup; false makes it
                // the address the confirm dialog offers.
                if (bMySmemo) {
                    mMySmemo = smemo;
                } else {
                    mSetSmemo = smemo;
                    setSMemoPopupView(smemo);
                }
            }
        } catch (IOException e) {
            // A failed lookup leaves no address, so an earlier one is not confirmed with the new centre.
            if (!bMySmemo) {
                mSetSmemo = "";
                setSMemoPopupView("");
            }
        }
    }
    // 지도 중심 이동
	public void moveMapMyPoint(boolean bMine) 
    {
        // bMine picks the location from mData.Locate.getLocation(); otherwise its stored
        // itemLocate is used.
        ItemLocate locate;
        if (bMine)
            locate = mData.Locate.getLocation();
        else
        	locate = mData.Locate.itemLocate;
        
        // With location services off, a dialog that cannot be cancelled makes the user either hand
        // off to Utils.settingGps or close it. In that case the camera is not moved.
        if(Utils.isLocationEnable(this) == false){
        	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		View layout = inflater.inflate(R.layout.popup_app_exit, null);
    		AlertDialog.Builder builder = new AlertDialog.Builder(MapSMemo.this);
    		builder.setTitle("위치설정");
    		builder.setMessage("위치 서비스가 꺼져있습니다. 위치 서비스를 켜세요");
    		builder.setView(layout);
    		builder.setCancelable(false);
    		builder.setPositiveButton(R.string.ok,
    				new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog,
    							int which) {
    						Utils.settingGps(MapSMemo.this);
    					} 
    				});
    		builder.setNegativeButton("닫기",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
						}
					});
    		builder.show();
        	
    	}else{
	        // Moves only when the chosen item has a location and the map is ready, and it zooms to
	        // 15 rather than DEFAULT_ZOOM_LEVEL.
	        if(locate.getLocation() != null && mMap != null) 
	        {
	            double lat = locate.getLocation().getLatitude();
	            double lng = locate.getLocation().getLongitude();
	
	            LatLng curr = new LatLng(lat, lng);
	            CameraPosition pos = new CameraPosition.Builder().target(curr).zoom(15.f).build();
	            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
	        }
    	}
    }
    @Override
    public void onReceive(Message a_recv, final Procedure a_work) {
        switch (a_work) {
            case PROC_LOCATION_ADDRESS:
            {
            }
            break;
        }

    }
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The framework builds this once for showDialog(DLG_PROGRESS) and reuses it after
            // that. It is cancelable, so Back can close it while a reply is still pending.
            case DLG_PROGRESS:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.call_loading));
                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }
    private void onMoveCamera(LatLng position, float level) 
    {
    	if(mMap != null)
        { 
			// Moves only when both coordinates are zero or more, so a position with a negative
			// latitude or longitude leaves the camera where it is.
			if(position.latitude >= 0 && position.longitude >= 0)
			{
				CameraPosition cameraPosition = new CameraPosition.Builder().target(position).zoom(level).build();   
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			}       	
        }
    }
    //지도 움직임 확인용
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Sees every touch on the activity, not only the map. getAction is compared unmasked, so
        // second-finger events match no case.
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                m_is_map_touch = true;
                break;
            case MotionEvent.ACTION_UP:
                // Before onMapReady there is no map to read the centre from.
                if(m_is_map_touch == false || mMap == null) {
                    break;
                }
                m_is_map_touch  = false;
                // The centre is read at the moment the finger lifts. For example, a drag that ends
                // with the centre at 37.5, 127.0 stores those values and geocodes that point.
                m_map_lat = mMap.getCameraPosition().target.latitude;
                m_map_lng = mMap.getCameraPosition().target.longitude;
                mFindLon = Utils.getLongitude(m_map_lng);
                mFindLat = Utils.getLatitude(m_map_lat);
                getAddressGeoCoding(false, m_map_lat, m_map_lng);
                break;
            case MotionEvent.ACTION_MOVE:
                break;
        }
        // Always passed on, so the map and the buttons still receive every event.
        return super.dispatchTouchEvent(e) ;
    }

    private void initMap(){

    };
}
