/*
 * Tests the keep-alive QService, which QAppMgr starts and keeps, and the order sound of QSoundMgr.
 * Start-up goes through QAppMgr.doStartService, then Phone builds the started service. The tests
 * check the restart alarm in Robolectric's AlarmManager shadow: it is set on start and cancelled
 * only when the app is exiting.
 */
package qtec.Boss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.media.SoundPool;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import qtec.manager.QAppMgr;
import qtec.service.QService;
import qtec.sound.QSoundMgr;

/** The keep-alive service and the sound. */
public class ServicesTest extends AppTest {

	QService startKeepAlive() {
		// doStartService returns true when it starts the service, and false while one is already
		// running, as checked below.
		assertTrue(QAppMgr.getInstance().doStartService(phone.app));
		return phone.startService(QService.class);
	}

	ShadowAlarmManager alarms() {
		return shadowOf(phone.app.getSystemService(AlarmManager.class));
	}

	@Test
	public void eachStartSetsTheRestartAlarmTenMinutesAhead() {
		long before = System.currentTimeMillis();
		startKeepAlive();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// 600000 ms is ten minutes, bounded between the time before the start and the time after
		// it.
		assertTrue(alarm.getTriggerAtMs() >= before + 600000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 600000);
		assertEquals(QService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void stoppingCancelsTheAlarmOnlyWhenExiting() {
		QService service = startKeepAlive();
		assertSame(service, QAppMgr.getInstance().getSerivce());
		assertFalse(QAppMgr.getInstance().doStartService(phone.app));
		// A plain stop leaves the restart alarm set. Only after setExit(true) does stopping cancel
		// it.
		QAppMgr.getInstance().doStopService(phone.app);
		assertEquals(QService.class.getName(), shadowOf(phone.app).getNextStoppedService().getComponent().getClassName());
		service.onDestroy();
		assertEquals(1, alarms().getScheduledAlarms().size());

		service = startKeepAlive();
		QAppMgr.getInstance().setExit(true);
		QAppMgr.getInstance().doStopService(phone.app);
		service.onDestroy();
		assertEquals(0, alarms().getScheduledAlarms().size());
	}

	@Test
	public void soundManagerPlaysTheOrderSound() throws Exception {
		QSoundMgr sound = new QSoundMgr();
		sound.init(phone.app);
		sound.play(QSoundMgr.SOUND_ORDER_OK);
		// m_SoundPool is private, so reflection is needed to reach the SoundPool and check which
		// resource it played.
		java.lang.reflect.Field pool = QSoundMgr.class.getDeclaredField("m_SoundPool");
		pool.setAccessible(true);
		assertTrue(shadowOf((SoundPool) pool.get(sound)).wasResourcePlayed(R.raw.sound_order_ok));
	}
}
