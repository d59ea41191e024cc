/*
 * Tests the order request screen against the in-memory backend. Each test opens OrderRequest from
 * the main screen's call button after a GPS location at Phone.LAT/LNG, then works its destination
 * spinners, call count and map start picker, and reads back the order the backend stored. The
 * `request` field keeps the screen's controller, so the map tests can pause it while MapSMemo is
 * on top, resume it afterwards and hand it the map's result. Spinner lists and map readiness
 * arrive asynchronously, so the tests wait with Phone.waitFor before reading them.
 */
package qtec.Boss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import qtec.backend.Phone;
import qtec.backend.PhoneGeocoder;
import qtec.service.OrderCheckService;

/** The order request and the start picked on the map. */
public class OrderRequestTest extends AppTest {

	/**
	 * Controller of the most recently opened OrderRequest, set by openOrderRequest; the map tests
	 * pause and resume it and read the activities it started.
	 */
	ActivityController<OrderRequest> request;

	ActivityController<OrderRequest> openOrderRequest() {
		ActivityController<QMainView> main = toMain();
		// The location goes in before the call button because PhoneGeocoder knows this point as 대구
		// 동인동 1, which the request screen later shows as its start.
		phone.fix(Phone.LAT, Phone.LNG);
		main.get().findViewById(R.id.ibtn_callview).performClick();
		// Main is paused before the next activity opens, as when another activity covers it;
		// openNext fails unless the started activity is OrderRequest.
		main.pause();
		request = phone.openNext(OrderRequest.class);
		return request;
	}

	static List<String> items(Spinner sp) {
		List<String> list = new ArrayList<>();
		// Casts each item to String, so this only works for spinners whose adapters hold strings.
		for (int i = 0; i < sp.getCount(); i++) list.add((String) sp.getItemAtPosition(i));
		return list;
	}

	/** Picks a spinner item and waits for the next level's list to arrive. */
	static void pick(Spinner sp, int position, Spinner next, String firstOfNext) {
		sp.setSelection(position);
		// Waits for the next spinner's item 1, not just a count above the placeholder, so a list
		// left over from an earlier choice does not satisfy the wait.
		Phone.waitFor(() -> next.getCount() > 1 && firstOfNext.equals(next.getItemAtPosition(1)), "the next level after " + sp.getSelectedItem());
		settle();
	}

	/** Taps request, confirms, and returns the order as the backend stored it. */
	Map<String, String> request(OrderRequest a) {
		// The request button first asks for confirmation; the order only reaches the backend after
		// OK is pressed.
		a.findViewById(R.id.ib_detail_request).performClick();
		press(alert("대리운전을 요청하시겠습니까?"), OK);
		Phone.waitFor(() -> !phone.backend.orders.isEmpty(), "the order to be stored");
		// Returns the last stored order, which is the one from this tap only if the test stored no
		// other order before it.
		return phone.backend.orders.get(phone.backend.orders.size() - 1);
	}

	@Test
	public void requestSendsStartDestinationAndCountThenWatchesTheOrder() {
		OrderRequest a = openOrderRequest().get();
		// The screen shows the start as the geocoded address plus 부근; the stored smemo below has
		// no suffix, so the suffix is display only.
		assertEquals("대구 동인동 1 부근", text(a, R.id.tv_smemo));

		Spinner city = a.findViewById(R.id.sp_dmemo1), gu = a.findViewById(R.id.sp_dmemo2), dong = a.findViewById(R.id.sp_dmemo3);
		// Gu holds the placeholder plus two districts of the first city; dong holds only the
		// placeholder until a gu is picked.
		Phone.waitFor(() -> gu.getCount() == 3 && dong.getCount() == 1, "the cascade of the first city");
		assertEquals(List.of("대구", "경산"), items(city));
		assertEquals(List.of("<선택>", "중구", "수성구"), items(gu));
		pick(gu, 1, dong, "동인동");
		assertEquals(List.of("<선택>", "동인동", "삼덕동"), items(dong));
		// With city, gu and dong all picked, dmemo is the three names joined with spaces, as
		// checked below.
		dong.setSelection(1);

		// The count starts at 1, so two taps send callcount "3".
		a.findViewById(R.id.btn_callcount_plus).performClick();
		a.findViewById(R.id.btn_callcount_plus).performClick();

		Map<String, String> o = request(a);
		assertEquals("대구 동인동 1", o.get("smemo"));
		assertEquals("대구 중구 동인동", o.get("dmemo"));
		assertEquals("3", o.get("callcount"));
		// xpos is the longitude and ypos the latitude, each times 1e6 as an integer: 128.603 gives
		// 128603000 and 35.872 gives 35872000.
		assertEquals("128603000", o.get("xpos"));
		assertEquals("35872000", o.get("ypos"));
		assertEquals("1001", o.get("customerid"));

		// Once the order is stored, the app starts OrderCheckService to watch it.
		Phone.waitFor(() -> shadowOf(phone.app).getAllStartedServices().stream()
				.anyMatch(i -> i.getComponent().getClassName().equals(OrderCheckService.class.getName())), "the order watch to start");
		// The app vibrates for 1000 ms after a successful request.
		assertEquals(1000, shadowOf(phone.app.getSystemService(android.os.Vibrator.class)).getMilliseconds());
		// idleFor moves the looper clock forward. At 2900 ms the screen is still open, and after
		// another 100 ms (3000 ms in all) it is finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertTrue(!a.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(a.isFinishing());
	}

	@Test
	public void destinationLeavesOutUnpickedLevels() {
		OrderRequest a = openOrderRequest().get();
		Spinner gu = a.findViewById(R.id.sp_dmemo2), dong = a.findViewById(R.id.sp_dmemo3);
		Phone.waitFor(() -> gu.getCount() == 3 && dong.getCount() == 1, "the cascade of the first city");
		settle();
		// With gu left on its placeholder, only the city is sent; unpicked levels are left out,
		// not sent as the placeholder text.
		assertEquals("대구", request(a).get("dmemo"));
	}

	@Test
	public void noStartAddressAsksToPickOnTheMap() {
		// With no known places, geocoding the GPS location gives no address, so the start field
		// stays empty.
		PhoneGeocoder.places.clear();
		OrderRequest a = openOrderRequest().get();
		assertEquals("", text(a, R.id.tv_smemo));
		a.findViewById(R.id.ib_detail_request).performClick();
		AlertDialog d = alert("출발지가 없습니다\n지도에서 출발지를 선택하신 후 다시 시도해주세요.");
		press(d, OK);
		// Confirming the notice opens MapSMemo for a result, so the user can pick the start there.
		assertEquals(MapSMemo.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void callCountStaysWithinOneToTen() {
		OrderRequest a = openOrderRequest().get();
		// Minus at 1 keeps the count at 1, and twelve plus taps stop at 10.
		a.findViewById(R.id.btn_callcount_minus).performClick();
		assertEquals("1콜", text(a, R.id.tv_callcount));
		for (int i = 0; i < 12; i++) a.findViewById(R.id.btn_callcount_plus).performClick();
		assertEquals("10콜", text(a, R.id.tv_callcount));

		a.findViewById(R.id.lly_callcount).performClick();
		// The dialog's items are zero-based, so item 4 is the fifth entry and sets the count to 5.
		shadowOf(alert("원하시는 콜수를 선택하시면 됩니다.")).clickOnItem(4);
		assertEquals("5콜", text(a, R.id.tv_callcount));
	}

	@Test
	public void locationAddressUpdateRefreshesTheStart() {
		// The seeded places are copied so they can be restored after the screen opens with none.
		List<android.location.Address> known = new ArrayList<>(PhoneGeocoder.places);
		PhoneGeocoder.places.clear();
		OrderRequest a = openOrderRequest().get();
		assertEquals("", text(a, R.id.tv_smemo));
		PhoneGeocoder.places.addAll(known);
		// A second location at the same point lets the screen geocode again, now with a known
		// place, and it updates the start it shows.
		phone.fix(Phone.LAT, Phone.LNG);
		assertEquals("대구 동인동 1 부근", text(a, R.id.tv_smemo));
	}

	@Test
	public void startPickedOnTheMapIsShownAndSent() {
		OrderRequest a = openOrderRequest().get();
		a.findViewById(R.id.iv_smemo).performClick();
		// The intent is kept so the map's result can later be delivered to this same screen with
		// receiveResult.
		Intent pickIntent = shadowOf(a).getNextStartedActivityForResult().intent;
		request.pause();
		MapSMemo map = (MapSMemo) phone.open(pickIntent).get();
		// mMap is only assigned once the map is ready, which happens asynchronously after the
		// activity opens.
		Phone.waitFor(() -> map.mMap != null, "the map");
		// The map opens centred on the current GPS location, and its popup shows that point's
		// address.
		assertEquals(Phone.LAT, map.mMap.getCameraPosition().target.latitude, 1e-9);
		assertEquals("대구 동인동 1", text(map, R.id.tv_popup_smemo));

		// the user drags the map to another place and lets go
		map.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The camera moves between touch down and touch up. The popup address only refreshes on
		// release, for the new target 35.86, 128.625, which the geocoder knows as 대구 범어동 3.
		map.mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(35.860000, 128.625000), 17)));
		map.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals("대구 범어동 3", text(map, R.id.tv_popup_smemo));

		map.findViewById(R.id.iv_set_smemo).performClick();
		press(alert("출발지를 대구 범어동 3로 확정하시겠습니까?"), OK);
		// Confirming finishes the map with a result code and data, which the next line hands back
		// to the request screen.
		assertTrue(map.isFinishing());
		shadowOf(a).receiveResult(pickIntent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		request.resume();
		// The picked point replaces the GPS start on screen, again with the 부근 suffix.
		assertEquals("대구 범어동 3 부근", text(a, R.id.tv_smemo));

		Spinner gu = a.findViewById(R.id.sp_dmemo2);
		// Waits for the gu list so the destination spinners have loaded before the request is
		// sent.
		Phone.waitFor(() -> gu.getCount() == 3, "the gu list");
		Map<String, String> o = request(a);
		assertEquals("대구 범어동 3", o.get("smemo"));
		// The coordinates are those of the picked point, not of the GPS location: 128.625 gives
		// 128625000 and 35.86 gives 35860000.
		assertEquals("128625000", o.get("xpos"));
		assertEquals("35860000", o.get("ypos"));
	}

	@Test
	public void touchBeforeTheMapIsReadyIsLeftAlone() {
		openOrderRequest().get().findViewById(R.id.iv_smemo).performClick();
		Intent pickIntent = shadowOf(request.get()).getNextStartedActivityForResult().intent;
		// Only create() runs here, not the full setup, so the map is not ready yet and mMap is
		// still null.
		MapSMemo map = org.robolectric.Robolectric.buildActivity(MapSMemo.class, pickIntent).create().get();
		assertEquals(null, map.mMap);
		// Touches while mMap is null must not fail. Once the map is ready, the popup still shows
		// the GPS location's address.
		map.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
		Phone.waitFor(() -> map.mMap != null, "the map");
		assertEquals("대구 동인동 1", text(map, R.id.tv_popup_smemo));
	}

	@Test
	public void mapRecentresAndSearchesRiders() {
		openOrderRequest().get().findViewById(R.id.iv_smemo).performClick();
		MapSMemo map = (MapSMemo) phone.open(shadowOf(request.get()).getNextStartedActivityForResult().intent).get();
		Phone.waitFor(() -> map.mMap != null, "the map");

		map.mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(35.0, 128.0), 17)));
		// tv_map_init moves the camera back to the GPS location after it was moved away to 35.0,
		// 128.0.
		map.findViewById(R.id.tv_map_init).performClick();
		assertEquals(Phone.LNG, map.mMap.getCameraPosition().target.longitude, 1e-9);

		// The rider search asks the backend for riders near the point, and each rider it returns
		// gets one marker at its stored coordinates divided by 1e6.
		map.findViewById(R.id.tv_map_sear).performClick();
		Phone.waitFor(() -> map.mMap.markers.size() == 2, "a marker for each rider near");
		Marker first = map.mMap.markers.get(0);
		assertEquals(35.8725, first.getPosition().latitude, 1e-9);
		assertEquals(128.602, first.getPosition().longitude, 1e-9);

		// With the GPS location moved to 37.5, 127.0, the next search finds no rider within the
		// backend's radius, and the app shows the no-driver toast.
		phone.fix(37.5, 127.0);
		map.findViewById(R.id.tv_map_sear).performClick();
		Phone.waitFor(() -> "현재 주변에 기사가 없습니다.".equals(ShadowToast.getTextOfLatestToast()), "the no-driver toast");
	}
}
