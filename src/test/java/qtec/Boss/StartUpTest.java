/*
 * Tests start-up from the launcher activity QLoading. The terms dialog comes first, then any
 * permission request, then the server checks GetAppVersion, GetCustomerIDByHP and TermSignCheck in
 * turn, then the sign screen and finally the main screen. Each failure case ends start-up with a
 * notice that finishes QLoading, and the asked counts show how far the chain got.
 */
package qtec.Boss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import qtec.backend.Phone;
import qtec.manager.ConfigManager;
import qtec.service.LocationService;

/** Start-up and the sign screen. */
public class StartUpTest extends AppTest {

	@Test
	public void launcherShowsServiceTermsAndDecliningEndsTheApp() {
		loading = phone.launch();
		assertTrue(loading.get() instanceof QLoading);

		Dialog terms = Phone.dialog();
		assertEquals("서비스 이용약관", ((TextView) terms.findViewById(R.id.tv_dlg_title)).getText().toString());
		WebView page = terms.findViewById(R.id.wv_agree);
		// The terms page URL is the agreement address property plus "Service"; Phone sets that
		// property to the backend address plus "agree/".
		assertEquals(System.getProperty(DialogAgreeCheck.KEY_AGREE_URL) + "Service", shadowOf(page).getLastLoadedUrl());

		// Declining the terms finishes the launcher activity.
		terms.findViewById(R.id.btn_dlg_cancel).performClick();
		assertTrue(loading.get().isFinishing());
	}

	@Test
	public void unsignedCustomerSignsThenReachesMainScreen() {
		launchAndAgree();
		ActivityController<QSignBodyView> sign = phone.openNext(QSignBodyView.class);
		// The SIM number is stored encrypted under the phone number setting.
		assertEquals(QBaseActivity.EncryptTelNum(Phone.SIM), ConfigManager.getInstance(loading.get()).get(R.string.key_phone_number, ""));

		sign.get().findViewById(R.id.btn_ok).performClick();
		assertTrue(sign.get().isFinishing());
		sign.pause().stop().destroy();
		// Resuming the loading screen after the sign screen closes lets it continue, starting
		// LocationService and then the main screen.
		loading.pause().resume();

		assertEquals(LocationService.class.getName(), shadowOf(phone.app).getNextStartedService().getComponent().getClassName());
		Intent main = phone.nextActivity();
		assertEquals(QMainView.class.getName(), main.getComponent().getClassName());
		// Each server check is asked exactly once on the way to the main screen.
		for (String page : new String[]{"GetAppVersion", "GetCustomerIDByHP", "TermSignCheck"})
			assertEquals(page, 1, asked(page));
	}

	@Test
	public void missingPermissionIsAskedForAndTheChainGoesOnOnResume() {
		shadowOf(phone.app).denyPermissions(android.Manifest.permission.CALL_PHONE);
		loading = phone.launch();
		for (int i = 0; i < 2; i++)
			Phone.dialog().findViewById(R.id.btn_dlg_ok).performClick();
		assertEquals(QBaseActivity.PERMISSIONS_REQUEST_ACTION_CALL, shadowOf(loading.get()).getLastRequestedPermission().requestCode);
		// While CALL_PHONE is missing, the permission is requested and no server request has been
		// made.
		assertTrue(phone.backend.requests.isEmpty());

		shadowOf(phone.app).grantPermissions(android.Manifest.permission.CALL_PHONE);
		// After the permission is granted, resuming continues the chain through one more dialog
		// and on to the server checks.
		loading.pause().resume();
		Phone.dialog().findViewById(R.id.btn_dlg_ok).performClick();
		Phone.waitFor(() -> asked("GetAppVersion") == 1, "the server checks");
	}

	@Test
	public void newerServerVersionOffersUpdateAndCancelGoesOn() {
		// A server version of 1.1 is treated as newer, which triggers the update offer. Cancelling
		// continues start-up with the customer lookup and the sign check.
		phone.backend.version = "1.1";
		launchAndAgree();
		press(alert("최신 업데이트가 있습니다. 업데이트 하세요."), CANCEL);
		Phone.waitFor(() -> asked("TermSignCheck") == 1, "the start-up to go on");
		assertEquals(1, asked("GetCustomerIDByHP"));
	}

	@Test
	public void phoneThatIsNoCustomerOrNoNumberEndsStartUp() {
		// This number is not a known customer, so start-up ends after the lookup and TermSignCheck
		// is never asked.
		shadowOf(phone.app.getSystemService(android.telephony.TelephonyManager.class)).setLine1Number("010-9999-8888");
		launchAndAgree();
		press(alert("정보가 잘못되었습니다. 다시 시작해주세요."), OK);
		assertTrue(loading.get().isFinishing());
		assertEquals(0, asked("TermSignCheck"));
	}

	@Test
	public void unreadableSimNumberGivesTheNotice() {
		// The number 1234 is rejected before any server request is made.
		shadowOf(phone.app.getSystemService(android.telephony.TelephonyManager.class)).setLine1Number("1234");
		launchAndAgree();
		press(alert("현재 전화번호를 받아 올 수 없습니다. 핸드폰을 재시작 해주십시오."), OK);
		assertTrue(loading.get().isFinishing());
		assertEquals(0, asked("GetAppVersion"));
	}

	@Test
	public void serverDownGivesTheNetworkNoticeAndCloses() {
		// With the server stopped, the first check fails and start-up shows the network notice.
		phone.backend.stop();
		launchAndAgree();
		press(alert("현재 인터넷이 원활하지 않습니다."), OK);
		assertTrue(loading.get().isFinishing());
	}
}
