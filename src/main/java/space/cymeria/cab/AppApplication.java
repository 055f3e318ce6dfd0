/*
 * Sets up the app when the process starts: it turns on static debug logging, starts the image
 * loader with the launcher icon as its image, and starts text-to-speech.
 */
package space.cymeria.cab;

import space.cymeria.cab.util.TTSUtil;
import space.cymeria.cabdriver.R;
import space.cymeria.clib.common.CApplication;
import space.cymeria.clib.util.CLogger;

public class AppApplication extends CApplication{
	@Override
	public void onCreate() {
		super.onCreate();
		
		CLogger.setStaticDebugging(true);
		
		// initialize image loader.
		initImageLoader(R.mipmap.ic_launcher);
		
		// initialize tts
		TTSUtil.getUtil().init(getApplicationContext());
	}
}
