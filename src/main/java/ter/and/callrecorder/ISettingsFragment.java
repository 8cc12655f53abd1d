package ter.and.callrecorder;

import android.content.Intent;

/**
 * Contract for settings screens. The constants are the request code and the intent extra keys
 * these screens share.
 */
public interface ISettingsFragment {

	public static final int SETTINGS_REQUEST_CODE = 10001;
	public static final String FRAGMENT_KEY = "fragment_key";
	public static final String DESTINATION_FRAGMENT= "destination_fragment_key";
	public static final String DESTINATION_CARD_TAG= "destination_card_tag_key";
	
	/**
	 * Saves user defined data. 
	 */
	public boolean saveData();
	/**
	 * 
	 * @return Returns Actual Fragment id
	 */	
	public int[] getDestinationFragment();
	/**
	 * 
	 * @return Returns the Destination Card Tag
	 */
	public String getDestinationCardTag();
	
	public void putExtraData(Intent data);
}
