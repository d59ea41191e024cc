/*
 * Tests the order status list QRecView and OrderCheckService, which polls GetOrderStateAll on a 10
 * s period. The service posts a notification when an order becomes assigned (state 4) or cancelled
 * (state 7), and stops itself on cancel. Orders are placed through the app, and their states are
 * then changed through the backend's SetOrderState page. Polls are driven by moving the main
 * looper clock forward, then waiting until the asked count for the page rises, because replies
 * come back from the network on another thread.
 */
package qtec.Boss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import qtec.backend.Phone;
import qtec.service.OrderCheckService;

/** The order status list, the order watch and the notification tap. */
public class OrderWatchTest extends AppTest {

	OrderCheckService watch() {
		// The service is built directly with Robolectric, not through the app. Waiting for its
		// first snapshot ensures that later state changes are compared against a known starting
		// state.
		OrderCheckService s = Robolectric.buildService(OrderCheckService.class, new Intent(phone.app, OrderCheckService.class))
				.create().startCommand(0, 1).get();
		Phone.waitFor(() -> asked("GetOrderStateAll") > 0, "the first state snapshot");
		settle();
		return s;
	}

	void dispatch(int order, int state) throws Exception {
		// The backend numbers orders from 1 in the order they are stored, so the first order
		// placed in a test has id 1.
		serve("SetOrderState.aspx?orderid=" + order + "&state=" + state);
	}

	/** One poll of the watch, 10 s on. */
	void poll() {
		int before = asked("GetOrderStateAll");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// Records the count before advancing 10 s, so this waits for a new poll, not one that was
		// already counted.
		Phone.waitFor(() -> asked("GetOrderStateAll") > before, "a poll");
		settle();
	}

	Notification alert() {
		// Returns the notification posted with id 0; the no-alert test relies on this being null
		// when none was posted.
		return shadowOf(phone.app.getSystemService(NotificationManager.class)).getNotification(0);
	}

	@Test
	public void listShowsEachOrderWithItsStateAndTime() throws Exception {
		// State codes and the labels the list shows for them, index by index: 2, 4, 6 and 7. Order
		// i gets id i+1.
		String[] states = {"2", "4", "6", "7"}, labels = {"요청대기", "기사배정", "운행완료", "요청취소"};
		for (int i = 0; i < states.length; i++) {
			order("대구 동인동 " + i, "대구 수성구 범어동");
			dispatch(i + 1, Integer.parseInt(states[i]));
		}
		toMain();
		ActivityController<QRecView> rec = phone.openNext(QRecView.class);
		ListView list = rec.get().findViewById(R.id.lv_rec);
		Phone.waitFor(() -> list.getAdapter().getCount() == 4, "the four orders");
		// The list shows HH:mm with a leading space, taken from the stored HH:mm:ss time; for
		// example, 14:05:33 becomes " 14:05".
		String time = " " + phone.backend.orders.get(0).get("time").substring(0, 5);
		for (int i = 0; i < states.length; i++) {
			assertEquals("대구 동인동 " + i, row(list, i, R.id.tv_toorder_saddr));
			assertEquals("대구 수성구 범어동", row(list, i, R.id.tv_toorder_daddr));
			assertEquals(labels[i], row(list, i, R.id.tv_toorder_state));
		}
		assertEquals(time, row(list, 0, R.id.tv_toorder_time));
	}

	@Test
	public void aReusedRowShowsNothingOfAnEarlierOrder() throws Exception {
		order("대구 동인동 1", "대구 수성구 범어동");
		order("", "");
		order("대구 동인동 3", "대구 수성구 범어동");
		// State 9 is given no label in the list, so the state field of that row must come out
		// empty.
		dispatch(3, 9);
		toMain();
		ListView list = phone.openNext(QRecView.class).get().findViewById(R.id.lv_rec);
		Phone.waitFor(() -> list.getAdapter().getCount() == 3, "the three orders");
		View v = list.getAdapter().getView(0, null, list);
		// Row 0's view is reused for row 1, whose addresses are empty. Phone.texts returns "" only
		// if no visible TextView still holds text from row 0.
		list.getAdapter().getView(1, v, list);
		assertEquals("", Phone.texts(v));
		list.getAdapter().getView(2, v, list);
		assertEquals("대구 동인동 3", ((TextView) v.findViewById(R.id.tv_toorder_saddr)).getText().toString());
		assertEquals("", ((TextView) v.findViewById(R.id.tv_toorder_state)).getText().toString());
	}

	@Test
	public void noOrdersGiveTheNotice() {
		toMain();
		// Opened directly, not through openNext, because no app navigation is needed to reach an
		// empty list.
		ActivityController<? extends android.app.Activity> rec = phone.open(new Intent(phone.app, QRecView.class));
		press(alert("현재 접수된 현황이 없습니다."), OK);
		assertEquals(true, rec.get().isFinishing());
	}

	@Test
	public void watchAlertsOnAssignAndCancelRefreshesTheListAndStops() throws Exception {
		order("대구 동인동 1", "대구 수성구 범어동");
		toMain();
		ActivityController<QRecView> rec = phone.openNext(QRecView.class);
		Phone.waitFor(() -> asked("OrderList") == 2, "the list");
		OrderCheckService s = watch();

		// State 4 causes a notification and a refresh of the open list, while the service keeps
		// running.
		dispatch(1, 4);
		poll();
		assertEquals("기사가 배정되었습니다.", shadowOf(alert()).getContentText());
		Phone.waitFor(() -> asked("OrderList") == 3, "the list to refresh");
		ListView list = rec.get().findViewById(R.id.lv_rec);
		Phone.waitFor(() -> "기사배정".equals(row(list, 0, R.id.tv_toorder_state)), "the new state in the list");
		assertNull(shadowOf(phone.app).getNextStoppedService());

		// State 7 causes the cancel notification, and the service stops itself.
		dispatch(1, 7);
		poll();
		assertEquals("요청이 취소 되었습니다.", shadowOf(alert()).getContentText());
		assertEquals(OrderCheckService.class.getName(), shadowOf(phone.app).getNextStoppedService().getComponent().getClassName());

		// After onDestroy, another 10 s passes with no poll, so the service's repeating check ends
		// with it.
		s.onDestroy();
		int polls = asked("GetOrderStateAll");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		settle();
		assertEquals(polls, asked("GetOrderStateAll"));
	}

	@Test
	public void aFailedPollIsAskedAgainAtTheNextCheck() throws Exception {
		order("대구 동인동 1", "대구 수성구 범어동");
		toMain();
		watch();
		// With the server down, the poll that comes due fails. The server is then restarted on a
		// new port and the address property updated, and the next poll still reports the
		// assignment.
		phone.backend.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Phone.waitFor(() -> requests().getActiveCount() > 0, "the check to the stopped server");
		requestsDone();
		System.setProperty(qtec.network.QHttpManager.KEY_SERVER, phone.backend.start());
		dispatch(1, 4);
		poll();
		assertEquals("기사가 배정되었습니다.", shadowOf(alert()).getContentText());
	}

	@Test
	public void otherStateChangesRaiseNoAlert() throws Exception {
		order("대구 동인동 1", "대구 수성구 범어동");
		toMain();
		watch();
		// States 3 and 6 post nothing; only 4 and 7 raise an alert.
		dispatch(1, 3);
		poll();
		dispatch(1, 6);
		poll();
		assertNull(alert());
		poll();
	}

	@Test
	public void tappingTheAlertOpensTheOrderList() throws Exception {
		order("대구 동인동 1", "대구 수성구 범어동");
		toMain().pause();
		// Takes the activity that was already started out of the queue, so the later nextActivity
		// returns the one started by the tap.
		phone.nextActivity();
		watch();
		dispatch(1, 4);
		poll();
		phone.open(shadowOf(alert().contentIntent).getSavedIntent());
		assertEquals(QRecView.class.getName(), phone.nextActivity().getComponent().getClassName());
	}

	@Test
	public void tappingTheAlertBeforeStartUpOpensStartUp() throws Exception {
		order("대구 동인동 1", "대구 수성구 범어동");
		toMain();
		watch();
		// Clears the app's singletons as in a restarted process. After the restart, tapping the
		// alert opens QLoading instead of the list.
		Phone.newProcess();
		watch();
		dispatch(1, 4);
		poll();
		phone.open(shadowOf(alert().contentIntent).getSavedIntent());
		assertEquals(QLoading.class.getName(), phone.nextActivity().getComponent().getClassName());
	}
}
