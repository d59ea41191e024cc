/*
 * Sets no layout. It first cancels the order service's notification and stops OrderCheckService
 * when the intent's "exit" extra is true, then routes onward. If mApp is null or m_bAppExitState
 * is false, it launches QLoading as a main/launcher intent. Otherwise it opens QRecView unless
 * that is already the current class, and finishes itself.
 */
package qtec.Boss;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import qtec.service.OrderCheckService;

public class QPupUpOrderMsg extends QBaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		stopOrderCheckService();
		NextLoadView();
	}
	
	public void NextLoadView(){
		Log.i("QBaseActivity" ,  " ==========> NextLoadView mApp STATE");
		if(mApp != null){
			Log.i("QBaseActivity" ,  " ==========> NextLoadView mApp !null");
			if(!mApp.m_bAppExitState){
				Log.i("QBaseActivity" ,  " ==========> NextLoadView mApp m_bOrderState true");
				Intent intent = new Intent(this, QLoading.class);
				intent.setAction(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				startActivity(intent);
			}
			else{
				if(!mApp.getCurrentClass().getSimpleName().equals("QRecView")){
					startActivity(new Intent(this, QRecView.class));
					finish();
				}else{
					finish();
				}
				
				Log.i("QBaseActivity" ,  " ==========> NextLoadView mApp m_bOrderState false");
			}
		}else{
			Log.i("QBaseActivity" ,  " ==========> NextLoadView mApp null");
			Intent intent = new Intent(this, QLoading.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			startActivity(intent);
		}
	}
	
	private void stopOrderCheckService(){
		mApp.m_OrderService.cancelNotification();

		// The extra defaults to false, so the service keeps running unless the sender sets "exit"
		// to true.
		if(getIntent().getBooleanExtra("exit", false)){
			stopService(new Intent(this, OrderCheckService.class));
			Log.i("QBaseActivity" ,  " ==========> OrderCheckService exit");
		}
	}
}
