/*
 * Robolectric tests of the call button. Each screen's button asks for confirmation, then starts an
 * ACTION_CALL to the call centre's number and sends a CallLog request that carries the encrypted
 * SIM number. callFrom counts the CallLog requests before the click so that it can wait for
 * exactly one more. The first test shows that when the log request fails on a second main screen,
 * the network notice appears and closing it finishes that screen.
 */
package qtec.Boss;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import qtec.backend.Phone;

/** Every screen's call button logs the call and dials the call centre from start-up. */
public class CallCentreTest extends AppTest {

	void callFrom(Activity screen, int button) {
		int logged = asked("CallLog");
		screen.findViewById(button).performClick();
		press(alert("콜센터로 연결하시겠습니까?"), OK);
		Intent dial = phone.nextActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:0531234567", dial.getDataString());
		Phone.waitFor(() -> asked("CallLog") == logged + 1, "the call log");
		// The last recorded request is read as the call log, so no other request may land between
		// the click and this check.
		Map<String, String> log = phone.backend.requests.get(phone.backend.requests.size() - 1);
		assertEquals(QBaseActivity.EncryptTelNum(Phone.SIM), log.get("phone"));
	}

	@Test
	public void failedCallLogOnAMainScreenThatShowedNoProgressGivesTheNotice() throws Exception {
		order("대구 동인동 1", "대구 수성구 범어동");
		toMain().pause();
		// With an order today the main screen opens the order list; that started activity is taken
		// here so it is not mistaken for a later one.
		phone.nextActivity();
		Activity second = phone.open(new Intent(phone.app, QMainView.class)).get();
		// With the backend stopped, the CallLog request fails.
		phone.backend.stop();
		second.findViewById(R.id.ibtn_main_call).performClick();
		press(alert("콜센터로 연결하시겠습니까?"), OK);
		press(alert("현재 인터넷이 원활하지 않습니다. 인터넷을 확인해주세요."), OK);
		org.junit.Assert.assertTrue(second.isFinishing());
	}

	@Test
	public void callButtonsLogAndDial() {
		ActivityController<QMainView> main = toMain();
		phone.fix(Phone.LAT, Phone.LNG);
		callFrom(main.get(), R.id.ibtn_main_call);
		Class<?>[] screens = {QCostView.class, QMilageView.class, QRecView.class, OrderRequest.class, QCallView.class};
		int[] buttons = {R.id.ibtn_cost_call, R.id.ibtn_milage_call, R.id.ibtn_rec_call, R.id.ibtn_mapview_call, R.id.ibtn_mapview_call};
		for (int i = 0; i < screens.length; i++) {
			Activity screen = phone.open(new Intent(phone.app, screens[i])).get();
			// Gives each screen's own start-up requests time to finish, so none of them becomes
			// the last request that callFrom reads.
			settle();
			callFrom(screen, buttons[i]);
		}
	}
}
