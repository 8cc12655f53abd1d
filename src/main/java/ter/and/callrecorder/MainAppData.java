/*
 * Stores a premium flag in the private "voice_recorder_preference" preferences, read by isPremium
 * and written by setPremium. One shared instance serves every caller and holds the Context it was
 * last given, so getInstance must be called before either accessor.
 */
package ter.and.callrecorder;

import android.content.Context;
import android.content.SharedPreferences;

public class MainAppData {
	private static MainAppData instance = null;
	
	//This object should be used for Holding Global Data in the Application.
	private Context context;
	
	MainAppData(){
		
	}
	
	public static MainAppData getInstance(Context ctx){
		if(instance==null)
			instance = new MainAppData();
		// The context is replaced on every call, so both accessors use whichever Context was
		// passed most recently.
		instance.setContext(ctx);
		return instance;
	}
	
	private void setContext(Context c){
		context = c;
	}
	
	public boolean isPremium(){
		SharedPreferences prefs = context.getSharedPreferences("voice_recorder_preference", Context.MODE_PRIVATE);
		// Reads false until setPremium has stored a value.
		return prefs.getBoolean("PREF_IS_PREMIUM", false);
	}
	
	public void setPremium(boolean premium){
		SharedPreferences prefs = context.getSharedPreferences("voice_recorder_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = prefs.edit();
		spe.putBoolean("PREF_IS_PREMIUM", premium);
		// commit writes synchronously and returns only after the flag is stored.
		spe.commit();
	}
}
