/*
 * Keeps a static reference to the application object, set in onCreate, so code without a Context
 * can reach it.
 */
package ter.and.callrecorder;

import android.app.Application;

public class CallRecorderApp extends Application {
	
	private static CallRecorderApp instance = null;
	
	@Override
	public void onCreate(){
		super.onCreate();
		instance = this;
	}
	
	public static CallRecorderApp getInstance(){
		return instance;
	}
}
