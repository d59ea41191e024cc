/*
 * Shows a map screen centred on the device's current location, from which the user can phone the
 * call centre, pick a destination address, choose a call count, open the order screen and search
 * for riders nearby. Values pass between this screen and the screens it starts through QAppMgr and
 * QObjMgr; onResume reads flags in QAppMgr to copy back a chosen address or to close. Centring
 * goes through onSetLocateData, which either moves the camera at once or starts a thread that
 * polls for an address. A rider search sends an HTTP request whose reply comes back through
 * SendHandler as message 3005, is parsed into ListRider and drawn as markers.
 */
package qtec.Boss;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qtec.common.Utils;
import qtec.manager.QAppMgr;
import qtec.manager.QObjMgr;
import qtec.manager.QObjMgr.objLocation;
import qtec.manager.QObjMgr.objRider;
import qtec.network.QHttpManager;

public class QCallView extends QBaseActivity implements View.OnClickListener,
		OnMapReadyCallback {
	/**
	 * Zoom level for every camera move this class makes, since onMoveCamera is only called with
	 * this value.
	 */
	public static int DEFAULT_ZOOM_LEVEL = 17;

	/**
	 * True once the shared location has non-empty address text; onMapReady checks it to centre the
	 * map once the map exists.
	 */
	public Boolean mAddressFind = false;

	/**
	 * Latest address text read from the shared location in onSetLocateData.
	 */
	String mAddress;

	QAppMgr mApp;
	QObjMgr mData;
	TextView mTvDMemo, mTvCallCount;

	MapView mMapView;

	QHttpManager m_http;
	/**
	 * Riders from the latest search reply; RevFindRider clears and refills it, and onDrawRiderPos
	 * reads it.
	 */
	Vector<objRider> ListRider = new Vector<QObjMgr.objRider>(10);
	/**
	 * Ids of the managed dialogs built in onCreateDialog: DLG_PROGRESS covers the rider search and
	 * DLG_ADDRESS_PROGRESS covers the wait for an address.
	 */
	public static final int DLG_PROGRESS = 1;
	public static final int DLG_ADDRESS_PROGRESS = 2;

	private MapFragment m_order_map = null;
	GoogleMap m_google_map;
	/**
	 * The current polling thread, or null before the first poll; kept so that a newer poll or
	 * onPause can interrupt it.
	 */
	AddressThread m_address_thread = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before setContentView, which Android enforces by
		// throwing.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_mapview);

		onInit();
	}

	public void onInit() {
		// Data comes first because onInitView writes the call count into mApp.
		onInitData();
		onInitView();
	}

	public void onInitData() {
		mApp = QAppMgr.getInstance();
		mData = QObjMgr.getInstance();
		m_http = new QHttpManager();
	}

	public void onInitView() {
		findViewById(R.id.ibtn_mapview_back).setOnClickListener(this);
		findViewById(R.id.ibtn_mapview_call).setOnClickListener(this);
		findViewById(R.id.tv_map_init).setOnClickListener(this);
		findViewById(R.id.tv_map_sear).setOnClickListener(this);
		findViewById(R.id.linearLayout3).setOnClickListener(this);
		findViewById(R.id.lly_mapview_callcount).setOnClickListener(this);
		findViewById(R.id.btn_map_request).setOnClickListener(this);

		mTvDMemo = (TextView) findViewById(R.id.tv_mapview_addr);
		mTvCallCount = (TextView) findViewById(R.id.tv_mapview_callcount);
		// Each visit to this screen resets the shared call count to 1, which is the first entry of
		// CallCountDlg (index 0 + 1).
		mApp.m_strCallCount = "1";
		mTvCallCount.setText(mApp.m_strCallCount);

		m_order_map = (MapFragment) getFragmentManager().findFragmentById(
				R.id.map_shop);
		// The map is delivered later through onMapReady; until then m_google_map is null and
		// camera moves are skipped.
		m_order_map.getMapAsync(this);

	}

	@Override
	protected void onResume() {
		// SetDMemo sets this flag before it opens the address finder. On return the searched
		// location is copied field by field into the destination address, and the search object is
		// replaced so the next search starts empty.
		if (mApp.m_bCallAddrState) {
			mApp.m_bCallAddrState = false;
			mApp.mDAddr.m_nID = mApp.mObj.mSearch.m_nID;
			mApp.mDAddr.m_strXPOS = mApp.mObj.mSearch.m_strXPOS;
			mApp.mDAddr.m_strYPOS = mApp.mObj.mSearch.m_strYPOS;
			mApp.mDAddr.m_strAddr = mApp.mObj.mSearch.m_strAddr;
			mTvDMemo.setText(mApp.mDAddr.m_strAddr);

			mApp.mObj.mSearch = null;
			mApp.mObj.mSearch = new objLocation();
		}
		// This flag is set outside this class and makes the screen close as soon as it is back in
		// front.
		if (mApp.m_bCallState) {
			mApp.m_bCallState = false;
			finish();
		}

		// Centres again on every resume, which also restarts the address polling that onPause
		// stopped.
		onSetLocateData();

		super.onResume();
	}

	@Override
	protected void onPause() {
		if (m_address_thread != null)
			m_address_thread.interrupt();
		super.onPause();
	}

	public void onSetLocateData() {

		mAddressFind = true;
		// Empty address text is taken to mean that no location fix has arrived yet.
		mAddress = mData.Locate.getLocation().getText();

		if (mAddress.equals("")) {
			mAddressFind = false;
		}

		double lat, lng;
		if (mAddressFind) {

			lat = mData.Locate.getLocation().getLocation().getLatitude();
			lng = mData.Locate.getLocation().getLocation().getLongitude();

		} else {
			// With GPS on, the address is awaited in the background; with GPS off, the user is
			// told and offered the location settings instead.
			if (Utils.isGps(this)) {
				showDialog(DLG_ADDRESS_PROGRESS);
				// The thread looks for an address every second; once there is one it calls this
				// method again on the UI thread and dismisses DLG_ADDRESS_PROGRESS. Only one
				// thread polls.
				if (m_address_thread != null)
					m_address_thread.interrupt();
				m_address_thread = new AddressThread();
				m_address_thread.start();
			} else {
				Toast.makeText(this, "위치를 불러 올 수 없습니다.", Toast.LENGTH_LONG).show();
				showGpsDlg();
			}

			// default position while the current location is unknown
			lat = 35.866146;
			lng = 128.594319;
		}

		onMoveCamera(new LatLng(lat, lng), DEFAULT_ZOOM_LEVEL);

	}

	private void onMoveCamera(LatLng location, float zoom) {
		// Returns without moving when the map is not ready or when either coordinate is negative.
		if (m_google_map == null || location.latitude < 0.0
				|| location.longitude < 0.0)
			return;

		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(location).zoom(zoom).build();

		m_google_map.animateCamera(CameraUpdateFactory
				.newCameraPosition(cameraPosition));
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.ibtn_mapview_back:
			finish();
			break;
		case R.id.ibtn_mapview_call:
			ActionCall();
			break;
		case R.id.linearLayout3:
			SetDMemo();
			break;
		case R.id.btn_map_request:
			SendReq();
			break;
		case R.id.lly_mapview_callcount:
			CallCountDlg();
			break;
		case R.id.tv_map_init:
			onSetLocateData();
			break;
		case R.id.tv_map_sear:
			sendFindArroundRider();
			break;
		}

	}

	public void ActionCall() {
		LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = factory.inflate(R.layout.popup_app_exit, null);
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(R.string.info);
		dlg.setMessage("콜센터로 연결하시겠습니까?");
		dlg.setView(view);
		dlg.setCancelable(false);
		dlg.setPositiveButton(R.string.link,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						SendCall();

						// ACTION_CALL places the call directly instead of opening the dialer,
						// which needs the CALL_PHONE permission.
						Intent intent = new Intent(Intent.ACTION_CALL,
								Uri.parse("tel:" + mApp.m_strCallNum));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}

				});
		dlg.setNegativeButton(R.string.cancel, null);
		dlg.create().show();
	}

	public void SetDMemo() {
		// Tells onResume to copy the chosen address back when the finder closes.
		mApp.m_bCallAddrState = true;
		startActivity(new Intent(QCallView.this, QAddrFindView.class));
	}

	public void SendReq() {
		startActivity(new Intent(QCallView.this, QOrderDetail.class));
	}

	public void CallCountDlg() {
		LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = factory.inflate(R.layout.popup_app_exit, null);
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle("원하시는 콜수를 선택하시면 됩니다.");
		dlg.setView(view);
		dlg.setItems(R.array.callcount,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The item index is zero-based, so picking the third entry (which = 2)
						// stores "3".
						mApp.m_strCallCount = String.valueOf(which + 1);
						mTvCallCount.setText(mApp.m_strCallCount);
					}

				});
		dlg.show();

	}

	public void SendCall() {
		String url = String.format("version_1/CallLog.aspx?phone=%s",
				mApp.m_strNum);
		// The call is logged on the server before the phone call starts; tag 0 has no case in
		// SendHandler, so its reply is dropped.
		m_http.send(SendHandler, url, 0);
	}

	public void sendFindArroundRider() {
		// The progress dialog is shown before the location check. RevFindRider dismisses it, or
		// the invalid-location branch below.
		showDialog(DLG_PROGRESS);

		// A search needs a valid fix because the server takes integer coordinates: getServerLng is
		// sent as xpos and getServerLat as ypos.
		if (mData.Locate.getLocation().isLocate()) {
			String url = String.format(
					"version_1/FindArroundRider.aspx?customerid=%d&xpos=%d&ypos=%d",
					mApp.m_iCustomerID, mData.Locate.getLocation()
							.getServerLng(), mData.Locate.getLocation()
							.getServerLat());
			m_http.send(SendHandler, url, 3005);
		} else {
			dismissDialog(DLG_PROGRESS);
			LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View view = factory.inflate(R.layout.popup_app_exit, null);
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle("안내");
			dlg.setMessage("현재 위치가 잘못되었습니다. 재탐색을 눌러주세요.");
			dlg.setView(view);
			dlg.setPositiveButton("재탐색",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onSetLocateData();
						}

					});
			dlg.setNegativeButton(R.string.cancel, null);
			dlg.show();
		}
	}

	Handler SendHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A reply that comes after the screen is gone has no dialog or map left to update.
			if (isDestroyed())
				return;
			switch (msg.what) {
			// response to the FindArroundRider request
			case 3005:
				RevFindRider(msg);
				break;
			}
		}

	};

	public void RevFindRider(Message msg) {
		// Dismissed first, so the dialog closes even when the reply is null or fails to parse.
		dismissDialog(DLG_PROGRESS);
		String strReturn = (String) msg.obj;
		if (strReturn != null) {

			try {
				// Cleared before parsing, so a reply that fails part-way leaves only the riders
				// read before the error, and nothing is drawn for it.
				ListRider.clear();

				JSONObject jsonObj = new JSONObject(strReturn);
				JSONArray json = jsonObj.getJSONArray("Table");

				int iSize = json.length();
				for (int i = 0; i < json.length(); i++) {
					JSONObject dataObj = json.getJSONObject(i);
					objRider data = new objRider();
					data.m_strId = dataObj.getString("riderid");
					data.m_iXpos = dataObj.getInt("xpos");
					data.m_iYpos = dataObj.getInt("ypos");
					ListRider.add(data);
				}

				// An empty Table shows a toast and leaves the old markers on the map, although
				// ListRider is by then empty.
				if (iSize != 0) {
					onDrawRiderPos();
				} else {
					Toast.makeText(this, "현재 주변에 기사가 없습니다.", Toast.LENGTH_LONG)
							.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each call replaces the markers with one for every rider in the list.
	 */
	private void onDrawRiderPos() {

		// clear() removes every marker and shape on the map, not only rider markers.
		m_google_map.clear();
		for (int i = 0; i < ListRider.size(); i++) {
			// Server positions are integers; Utils turns ypos into a latitude and xpos into a
			// longitude.
			double lat = Utils.getLatitude(ListRider.get(i).m_iYpos);
			double lon = Utils.getLongitude(ListRider.get(i).m_iXpos);
			onCustomerMarkerAdd(new LatLng(lat, lon), "");
		}

	}

	private void onCustomerMarkerAdd(LatLng position, String addr) {

		MarkerOptions options = new MarkerOptions();
		options.position(position);
		options.title(addr);
		options.icon(BitmapDescriptorFactory
				.fromResource(R.drawable.rider_point));
		m_google_map.addMarker(options);
	}

	@Override
	public void onMapReady(GoogleMap map) {
		m_google_map = map;

		onInitControl();
		// The map arrives after onResume, whose camera move was skipped while it was null.
		if (mAddressFind)
			onSetLocateData();
	}

	private void onInitControl() {
		// The map is fixed in place: no zoom, no scroll, no toolbar and no my-location layer, so
		// the view changes only through onMoveCamera and the markers.
		m_google_map.getUiSettings().setZoomGesturesEnabled(false);
		m_google_map.getUiSettings().setScrollGesturesEnabled(false);
		m_google_map.getUiSettings().setMapToolbarEnabled(false);
		m_google_map.setMyLocationEnabled(false);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DLG_PROGRESS: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.call_loading));
			dialog.setIndeterminate(true);
			// Both progress dialogs can be cancelled with Back, and a search whose dialog was
			// cancelled still has its reply handled.
			dialog.setCancelable(true);
			return dialog;
		}
		case DLG_ADDRESS_PROGRESS: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.address_loading));
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			return dialog;
		}

		}
		return super.onCreateDialog(id);
	}

	/**
	 * Polls once per second until the location has an address, then hands over to the UI thread.
	 * An interrupt (a newer poll, or the screen pausing) ends it; onResume polls again.
	 */
	class AddressThread extends Thread {

		@Override
		public void run() {
			while (true) {
				try {
					Thread.sleep(1000);
					// Checked after each sleep, so the first check comes one second after the
					// thread starts.
					if (!mData.Locate.getLocation().getText().equals("")) {
						break;
					}
				} catch (InterruptedException e) {
					return;
				}
			}
			// onSetLocateData shows dialogs and moves the camera, so it has to run on the UI
			// thread. By then the address is set, so it moves the camera and starts no new poll.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onSetLocateData();
					dismissDialog(DLG_ADDRESS_PROGRESS);
				}
			});
		}
	}

	public void showGpsDlg() {
		LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = factory.inflate(R.layout.popup_app_exit, null);
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle("위치설정");
		dlg.setMessage("Google 지도에서 내 위치에 액세스해야 합니다. 위치 서비스를 켜세요");
		dlg.setView(view);
		dlg.setCancelable(false);
		dlg.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Utils.settingGps(QCallView.this);

					}
				});
		// Closing leaves the map on the default position, and no poll is started.
		dlg.setNegativeButton("닫기", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}

		});
		dlg.show();
	}

	public void MapSear() {
	}
	
}
