/*
 * Tests of the main screen, QMainView, reached through toMain. They check that a customer with an
 * order today is sent on to the order list, and that OrderList is asked on each resume only until
 * an order is found. They also check that the order request waits for a location fix, that the
 * buttons open fare, history and order status, and that the logo swaps every ten seconds and stops
 * on destroy. The last tests cover asking over Wi-Fi without mobile data, and exiting through
 * back, which finishes the loading screen and stops LocationService.
 */
package qtec.Boss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import qtec.backend.Phone;
import qtec.service.LocationService;

/** The main screen. */
public class MainViewTest extends AppTest {

	@Test
	public void ordersOfTheDayOpenTheOrderList() throws Exception {
		order("대구 동인동 1", "대구 수성구 범어동");
		ActivityController<QMainView> main = toMain();
		// An order made today before start-up sends the main screen straight on to the order list
		// and makes its button visible.
		assertEquals(QRecView.class.getName(), phone.nextActivity().getComponent().getClassName());
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.ibtn_main_rec).getVisibility());
	}

	@Test
	public void asksForOrdersOnEveryResumeUntilOneIsFound() throws Exception {
		ActivityController<QMainView> main = toMain();
		Phone.waitFor(() -> asked("OrderList") == 1, "the order list");
		assertEquals(View.GONE, main.get().findViewById(R.id.ibtn_main_rec).getVisibility());
		main.pause().resume();
		// Without an order, every resume asks again.
		Phone.waitFor(() -> asked("OrderList") == 2, "the order list again");

		order("대구 동인동 1", "대구 수성구 범어동");
		main.pause().resume();
		phone.nextActivity();
		main.pause().resume();
		Phone.idle();
		// Only the resume after the order was placed asks again and finds the order, which opens
		// the order list; the next resume asks nothing, so the count stays at 3.
		assertEquals(3, asked("OrderList"));
	}

	@Test
	public void orderRequestOpensOnlyOnceThereIsALocationFix() {
		ActivityController<QMainView> main = toMain();
		main.get().findViewById(R.id.ibtn_callview).performClick();
		// Without a fix the button only shows a toast and starts no screen.
		assertEquals("위치 갱신중입니다.", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(phone.app).peekNextStartedActivity() == null);

		phone.fix(Phone.LAT, Phone.LNG);
		main.get().findViewById(R.id.ibtn_callview).performClick();
		assertEquals(OrderRequest.class.getName(), phone.nextActivity().getComponent().getClassName());
	}

	@Test
	public void buttonsOpenFareHistoryAndOrderStatus() {
		ActivityController<QMainView> main = toMain();
		int[] buttons = {R.id.ibtn_main_cost, R.id.ibtn_main_list, R.id.ibtn_main_rec};
		Class<?>[] screens = {QCostView.class, QMilageView.class, QRecView.class};
		for (int i = 0; i < buttons.length; i++) {
			main.get().findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), phone.nextActivity().getComponent().getClassName());
		}
	}

	@Test
	public void logoAlternatesEveryTenSeconds() {
		ActivityController<QMainView> main = toMain();
		View logo = main.get().findViewById(R.id.tv_main_logo);
		// After ten seconds the logo is main_logo_s, and after twenty it is main_logo again.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(R.drawable.main_logo_s, shadowOf(logo.getBackground()).getCreatedFromResId());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(R.drawable.main_logo, shadowOf(logo.getBackground()).getCreatedFromResId());

		main.pause().stop().destroy();
		// Destroying the screen leaves neither logo message pending, so the swapping stops.
		assertFalse(main.get().logoChangeHandler.hasMessages(QMainView.LOGOSTART) || main.get().logoChangeHandler.hasMessages(QMainView.LOGOSTOP));
	}

	@Test
	public void deviceWithoutMobileDataAsksOverWifi() {
		android.net.ConnectivityManager cm = phone.app.getSystemService(android.net.ConnectivityManager.class);
		// Mobile data is absent and only Wi-Fi is connected, and the order list is still
		// requested.
		shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
		toMain();
		Phone.waitFor(() -> asked("OrderList") == 1, "the order list");
	}

	@Test
	public void backAsksToExitAndYesClosesTheApp() {
		ActivityController<QMainView> main = toMain();
		main.get().onBackPressed();
		press(alert("종료 하시겠습니까?"), OK);
		// Confirming sets m_bAppExit and sends an intent to the loading screen.
		assertTrue(main.get().mApp.m_bAppExit);

		// Delivering that intent to the loading screen stops LocationService, finishes the loading
		// screen and clears m_bAppExit.
		loading.newIntent(phone.nextActivity()).resume();
		assertEquals(LocationService.class.getName(), shadowOf(phone.app).getNextStoppedService().getComponent().getClassName());
		assertTrue(loading.get().isFinishing());
		assertFalse(main.get().mApp.m_bAppExit);
	}
}
