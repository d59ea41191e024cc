/*
 * Tests of the call map screen and the order detail screen. openCallMap reaches the main screen,
 * gives the phone a fix and waits for the map. openDetail then picks three calls from the count
 * dialog and opens the detail screen. The tests check the order sent to OrderInsert and that one
 * AddressThread polls only while the screen is shown without an address. They also check that
 * nearby riders get markers, and that an order made without a location waits for a fix and is then
 * retried.
 */
package qtec.Boss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Map;

import qtec.backend.Phone;
import qtec.service.OrderCheckService;

/** The call map (QCallView) and the order detail (QOrderDetail). */
public class CallMapTest extends AppTest {

	ActivityController<? extends android.app.Activity> call;

	QCallView openCallMap() {
		toMain().pause();
		phone.fix(Phone.LAT, Phone.LNG);
		call = phone.open(new Intent(phone.app, QCallView.class));
		QCallView a = (QCallView) call.get();
		Phone.waitFor(() -> a.m_google_map != null, "the map");
		return a;
	}

	QOrderDetail openDetail(QCallView a) {
		a.findViewById(R.id.lly_mapview_callcount).performClick();
		// Item index 2 is the third entry, which the next line expects to show as 3.
		shadowOf(alert("원하시는 콜수를 선택하시면 됩니다.")).clickOnItem(2);
		assertEquals("3", text(a, R.id.tv_mapview_callcount));
		a.findViewById(R.id.btn_map_request).performClick();
		// Pausing the map screen before openNext follows Android's order of pausing one screen
		// before the next is created.
		call.pause();
		return (QOrderDetail) phone.openNext(QOrderDetail.class).get();
	}

	@Test
	public void orderFromTheCallMapIsSentAndWatched() {
		QCallView a = openCallMap();
		// The camera starts on the fix given in openCallMap, within 1e-9 degrees.
		assertEquals(Phone.LAT, a.m_google_map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(Phone.LNG, a.m_google_map.getCameraPosition().target.longitude, 1e-9);

		a.findViewById(R.id.linearLayout3).performClick();
		call.pause();
		QAddrFindView finder = (QAddrFindView) phone.openNext(QAddrFindView.class).get();
		FareTest.tap(finder, "대구", 1);
		FareTest.tap(finder, "수성구", 2);
		FareTest.tap(finder, "범어동", 3);
		// Resuming lets the map screen show the address picked in the finder.
		call.resume();
		assertEquals("대구 수성구 범어동", text(a, R.id.tv_mapview_addr));

		QOrderDetail d = openDetail(a);
		assertEquals("대구 동인동 1", text(d, R.id.tv_detail_addr));
		assertEquals("대구 수성구 범어동", text(d, R.id.tv_detail_daddr));
		assertEquals("3콜", text(d, R.id.tv_detail_callcount));

		d.findViewById(R.id.ibtn_detail_request).performClick();
		Phone.waitFor(() -> !phone.backend.orders.isEmpty(), "the order");
		Map<String, String> o = phone.backend.orders.get(0);
		assertEquals("대구 동인동 1", o.get("smemo"));
		assertEquals("대구 수성구 범어동", o.get("dmemo"));
		assertEquals("3", o.get("callcount"));
		// xpos and ypos are the fix in microdegrees, so Phone.LNG and Phone.LAT arrive as
		// 128603000 and 35872000.
		assertEquals("128603000", o.get("xpos"));
		assertEquals("35872000", o.get("ypos"));

		phone.startService(OrderCheckService.class);
		// Starting OrderCheckService makes the phone vibrate for 1000 ms. The detail screen
		// finishes only after three seconds of looper time, and the map screen finishes once it
		// resumes.
		assertEquals(1000, shadowOf(phone.app.getSystemService(android.os.Vibrator.class)).getMilliseconds());
		assertFalse(d.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(d.isFinishing());
		call.resume();
		assertTrue(a.isFinishing());
	}

	static long pollers() {
		// Counts every live AddressThread in the process, so a thread still running from another
		// test would count as well.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof QCallView.AddressThread && t.isAlive()).count();
	}

	@Test
	public void withoutAnAddressOneThreadPollsWhileTheScreenIsShown() {
		toMain().pause();
		call = phone.open(new Intent(phone.app, QCallView.class));
		QCallView a = (QCallView) call.get();
		// Two and a half seconds of looper time without a fix, during which only one polling
		// thread may exist.
		for (int i = 0; i < 5; i++) settle();
		assertEquals(1, pollers());
		call.pause();
		// Pausing ends the polling, and resuming starts exactly one thread again.
		Phone.waitFor(() -> pollers() == 0, "the polling to end");
		call.resume();
		assertEquals(1, pollers());

		phone.fix(Phone.LAT, Phone.LNG);
		// Once the fix arrives, the map centres on it, no dialog of this screen is showing and the
		// polling thread ends.
		Phone.waitFor(() -> a.m_google_map.getCameraPosition().target.latitude == Phone.LAT, "the map to centre on the fix");
		assertTrue(org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.getOwnerActivity() == a && d.isShowing()));
		Phone.waitFor(() -> pollers() == 0, "the polling to end");
	}

	@Test
	public void ridersAreMarkedWhereTheyAre() {
		QCallView a = openCallMap();
		a.findViewById(R.id.tv_map_sear).performClick();
		// The backend reports two riders near the fix, and the first marker sits at that rider's
		// coordinates, 35.8725 and 128.602.
		Phone.waitFor(() -> a.m_google_map.markers.size() == 2, "a marker for each rider near");
		assertEquals(35.8725, a.m_google_map.markers.get(0).getPosition().latitude, 1e-9);
		assertEquals(128.602, a.m_google_map.markers.get(0).getPosition().longitude, 1e-9);
	}

	@Test
	public void orderDetailWithoutALocationGivesTheNoticeThenRetries() {
		toMain().pause();
		// With GPS off, the map screen asks for location to be turned on; CANCEL dismisses the
		// request and stays on the screen.
		shadowOf(phone.lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		call = phone.open(new Intent(phone.app, QCallView.class));
		press(alert("Google 지도에서 내 위치에 액세스해야 합니다. 위치 서비스를 켜세요"), CANCEL);
		QOrderDetail d = openDetail((QCallView) call.get());

		d.findViewById(R.id.ibtn_detail_request).performClick();
		// A request made without a location shows the order_msg notice, and no OrderInsert is sent
		// even after a fix arrives.
		alert(d.getString(R.string.order_msg));
		shadowOf(phone.lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		phone.fix(Phone.LAT, Phone.LNG);
		assertEquals(0, asked("OrderInsert"));

		// Three seconds of looper time let the detail screen retry, now with the fix, so xpos
		// becomes 128603000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Phone.waitFor(() -> !phone.backend.orders.isEmpty(), "the retried order");
		assertEquals("128603000", phone.backend.orders.get(0).get("xpos"));
	}
}
