/*
 * Tests of the fare screen and the address finder. openFare goes from the main screen to
 * QCostView, and pick taps a start or destination field and then walks the finder's three levels
 * through tap. Before reading names, grid waits until nListLevel and a non-empty adapter show that
 * the level's list has arrived. fare presses the lookup button and waits until the shown fare
 * leaves its starting text. The tests cover fares with and without a thousands separator, the
 * toast for a missing address and the call-centre offer when no fare exists. They also cover the
 * finder's back, exit and restart behaviour.
 */
package qtec.Boss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import qtec.backend.Phone;

/** Fare lookup and the address finder. */
public class FareTest extends AppTest {

	ActivityController<QCostView> cost;

	QCostView openFare() {
		ActivityController<QMainView> main = toMain();
		main.get().findViewById(R.id.ibtn_main_cost).performClick();
		main.pause();
		cost = phone.openNext(QCostView.class);
		return cost.get();
	}

	/** The names that the finder's grid shows, once a level's list is in. */
	static List<String> grid(QAddrFindView finder, int level) {
		GridView g = finder.findViewById(R.id.gv_addrfind);
		// Waiting for both the level and rows makes sure the names read belong to the requested
		// level and not to an empty grid.
		Phone.waitFor(() -> finder.nListLevel == level && g.getAdapter().getCount() > 0, "level " + level);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < g.getAdapter().getCount(); i++)
			names.add(((Button) g.getAdapter().getView(i, null, g).findViewById(R.id.btn_addr_value)).getText().toString());
		return names;
	}

	static void tap(QAddrFindView finder, String name, int level) {
		GridView g = finder.findViewById(R.id.gv_addrfind);
		// Builds a fresh row view from the adapter and clicks it, so the row does not need to be
		// laid out on screen.
		int i = grid(finder, level).indexOf(name);
		g.getAdapter().getView(i, null, g).findViewById(R.id.btn_addr_value).performClick();
	}

	/** Taps an address field of the fare screen and picks city, gu and dong in the finder. */
	void pick(int field, String city, String gu, String dong) {
		cost.get().findViewById(field).performClick();
		// The fare screen is paused before the finder opens and resumed after it finishes, and on
		// resume it shows the picked address.
		cost.pause();
		QAddrFindView finder = (QAddrFindView) phone.openNext(QAddrFindView.class).get();
		tap(finder, city, 1);
		tap(finder, gu, 2);
		tap(finder, dong, 3);
		// A tap at the third level closes the finder.
		assertTrue(finder.isFinishing());
		cost.resume();
	}

	String fare() {
		cost.get().findViewById(R.id.btn_cost_inq).performClick();
		TextView shown = cost.get().findViewById(R.id.tv_cost_cost);
		// The fare field starts as 0원, so any other text means the reply has come in; a fare of
		// zero would leave this wait to time out.
		Phone.waitFor(() -> !"0원".equals(shown.getText().toString()), "the fare");
		return shown.getText().toString();
	}

	@Test
	public void fareBetweenTwoPickedAddresses() {
		QCostView a = openFare();
		pick(R.id.tv_cost_addr, "대구", "중구", "동인동");
		pick(R.id.tv_cost_daddr, "대구", "수성구", "범어동");
		assertEquals("대구 중구 동인동", ((TextView) a.findViewById(R.id.tv_cost_addr)).getText().toString());
		assertEquals("대구 수성구 범어동", ((TextView) a.findViewById(R.id.tv_cost_daddr)).getText().toString());
		// The five-digit fare gets a thousands comma, while the four-digit 1234 in the next test
		// gets none.
		assertEquals("12,000원", fare());
	}

	@Test
	public void shortFareHasNoSeparator() {
		openFare();
		pick(R.id.tv_cost_addr, "대구", "수성구", "범어동");
		pick(R.id.tv_cost_daddr, "대구", "수성구", "만촌동");
		assertEquals("1234원", fare());
	}

	@Test
	public void missingAddressAsksToFillIn() {
		QCostView a = openFare();
		pick(R.id.tv_cost_addr, "대구", "중구", "동인동");
		a.findViewById(R.id.btn_cost_inq).performClick();
		// With only the start field filled, the lookup stops at a toast and FindCostTable is never
		// requested.
		assertEquals("출발지와 도착지를 채워주세요.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, asked("FindCostTable"));
	}

	@Test
	public void noFareOffersTheCallCentre() {
		openFare();
		pick(R.id.tv_cost_addr, "대구", "중구", "동인동");
		pick(R.id.tv_cost_daddr, "경산", "경산시", "중방동");
		cost.get().findViewById(R.id.btn_cost_inq).performClick();
		// No fare exists for this pair, so a dialog appears, and its OK starts an ACTION_CALL to
		// the call centre.
		press(alert("현재 요금조회를 확인 할수 없습니다. 문의 하실려면 콜센터로 연결해주세요."), OK);
		Intent call = phone.nextActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0531234567", call.getDataString());
	}

	@Test
	public void finderStartsAtTheTopAgainAfterLeavingAndComingBack() {
		openFare();
		cost.get().findViewById(R.id.tv_cost_addr).performClick();
		ActivityController<QAddrFindView> f = phone.openNext(QAddrFindView.class);
		tap(f.get(), "대구", 1);
		assertEquals(List.of("중구", "수성구"), grid(f.get(), 2));
		// After pausing and resuming, the finder is back at level 1, so the city is tapped at
		// level 1 again and level 2 shows the same list.
		f.pause().resume();
		tap(f.get(), "대구", 1);
		assertEquals(List.of("중구", "수성구"), grid(f.get(), 2));
	}

	@Test
	public void finderStepsBackALevelAndExitLeaves() {
		openFare();
		cost.get().findViewById(R.id.tv_cost_addr).performClick();
		QAddrFindView finder = (QAddrFindView) phone.openNext(QAddrFindView.class).get();
		assertEquals(List.of("대구", "경산"), grid(finder, 1));
		tap(finder, "대구", 1);
		tap(finder, "수성구", 2);
		assertEquals(List.of("범어동", "만촌동"), grid(finder, 3));

		// Each press of back moves up one level and reloads that level's list.
		finder.findViewById(R.id.ibtn_addrfind_back).performClick();
		assertEquals(List.of("중구", "수성구"), grid(finder, 2));
		finder.findViewById(R.id.ibtn_addrfind_back).performClick();
		assertEquals(List.of("대구", "경산"), grid(finder, 1));

		finder.findViewById(R.id.ibtn_addrfind_exit).performClick();
		assertTrue(finder.isFinishing());
		cost.resume();
		// Leaving through exit picks nothing, so the field keeps its placeholder text.
		assertEquals("출발지 선택", ((TextView) cost.get().findViewById(R.id.tv_cost_addr)).getText().toString());
	}
}
