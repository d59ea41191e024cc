/*
 * Tests of the usage history screen, QMilageView, opened from the main screen. The backend holds
 * 12 rows for the test phone. The first page fills 10 rows and shows the footer button, and
 * pressing that button loads page 2 with the last 2 rows and removes the footer. Other tests check
 * that pausing and resuming reloads the list from empty, that a phone with no history gets a
 * notice and returns to the main screen without asking for the list, and that the back button
 * returns to the main screen.
 */
package qtec.Boss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import qtec.backend.Phone;

/** Usage history. */
public class HistoryTest extends AppTest {

	ActivityController<QMilageView> history;

	QMilageView openHistory() {
		ActivityController<QMainView> main = toMain();
		main.get().findViewById(R.id.ibtn_main_list).performClick();
		main.pause();
		history = phone.openNext(QMilageView.class);
		return history.get();
	}

	@Test
	public void pagesOfTenWithTheFooterUntilAllRowsAreIn() {
		QMilageView a = openHistory();
		ListView list = a.findViewById(R.id.lv_milage);
		Phone.waitFor(() -> a.ListMilage.size() == 10, "the first page");
		assertEquals(12, a.m_iTotalCount);
		assertEquals(1, list.getFooterViewsCount());
		// A row shows the date with a fare carrying a thousands comma, the time with a leading
		// space, and a status text.
		assertEquals("2026-11-29  ( 8,000 원 )", row(list, 0, R.id.tv_item_milage_date));
		assertEquals(" 20:40", row(list, 0, R.id.tv_item_milage_time));
		assertEquals("운행완료", row(list, 0, R.id.tv_item_milage_memo));

		a.m_footer.findViewById(R.id.btnFooter).performClick();
		Phone.waitFor(() -> a.ListMilage.size() == 12, "the second page");
		assertEquals("2026-11-02  ( 12,000 원 )", row(list, 11, R.id.tv_item_milage_date));
		assertEquals(0, list.getFooterViewsCount());
		// The last request made is the second page's, sent with page=2.
		assertEquals("2", phone.backend.requests.get(phone.backend.requests.size() - 1).get("page"));
	}

	@Test
	public void comingBackClearsTheRowsWithTheListToldBeforeItsNextLayout() {
		QMilageView a = openHistory();
		ListView list = a.findViewById(R.id.lv_milage);
		Phone.waitFor(() -> a.ListMilage.size() == 10, "the first page");
		history.pause().resume();
		// A layout pass after the resume would fail if the rows had been cleared without telling
		// the list's adapter; after it, the first page must load again.
		list.layout(0, 0, list.getWidth() + 1, list.getHeight() + 1);
		Phone.waitFor(() -> a.ListMilage.size() == 10, "the first page again");
	}

	@Test
	public void noHistoryGivesTheNoticeAndReturns() {
		// Another line number gives a phone with no history.
		shadowOf(phone.app.getSystemService(android.telephony.TelephonyManager.class)).setLine1Number("01098765432");
		QMilageView a = openHistory();
		press(alert("현재 이용내역이 없습니다."), OK);
		assertTrue(a.isFinishing());
		assertEquals(QMainView.class.getName(), phone.nextActivity().getComponent().getClassName());
		// With no history, the list page ie_FindMileListNID is never requested.
		assertEquals(0, asked("ie_FindMileListNID"));
	}

	@Test
	public void backReturnsToThePreviousScreen() {
		QMilageView a = openHistory();
		Phone.waitFor(() -> a.ListMilage.size() == 10, "the first page");
		a.findViewById(R.id.ibtn_milage_back).performClick();
		assertTrue(a.isFinishing());
		assertEquals(QMainView.class.getName(), phone.nextActivity().getComponent().getClassName());
	}
}
