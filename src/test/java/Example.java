/*
 * Plays the host's part through reflection. start() readies an activity, the billing service
 * binding and the local server. Each call line is class|method|args, with string arguments.
 * Objects made with "new" are kept by class name, so later lines act on that instance. After every
 * call the main looper runs and any activities started are built, the last one being kept in
 * launched for tests.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.lang.reflect.Method;
import java.nio.file.*;
import java.util.*;

// Does Unity's part with Robolectric as Android: the calls in the file -Dcalls, external storage at -Dstorage
@RunWith(RobolectricTestRunner.class)
public class Example {
	static Map<String, Object> objects = new HashMap<>();
	static Activity launched;

	static void start() throws Exception {
		// AsyncTask background work now runs inline; its onPostExecute still waits for the looper
		// idle in call().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
		// Any bindService call connects to a billing service with the default answers.
		shadowOf(UnityPlayer.currentActivity.getApplication()).setComponentNameAndServiceForBindService(null, new IInAppBillingService.Stub());
		// The server's URL is read from this property when a DalveVio request is built.
		System.setProperty("dalvevio.server", server.DalveVioServer.start());
		Settings.Secure.putString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID, "device");
	}

	static void call(String line) throws Exception {
		// The -1 limit keeps trailing empty fields, so "mission3|" passes an empty security key
		// instead of dropping it.
		String[] f = line.split("\\|", -1);
		Object[] args = Arrays.copyOfRange(f, 2, f.length);
		Class<?> c = Class.forName(f[0]);
		// With "new", the first public constructor gets all arguments as strings.
		if (f[1].equals("new")) objects.put(f[0], c.getConstructors()[0].newInstance(args));
		for (Method m : c.getMethods()) {
			// Every public method with that name and argument count is invoked; objects.get gives
			// null when no instance exists, which only suits static methods.
			if (m.getName().equals(f[1]) && m.getParameterCount() == args.length) m.invoke(objects.get(f[0]), args);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Each activity the current activity started is created through setup(), so its onCreate
		// runs; the looper is idled again to finish what onCreate posted.
		for (Intent i; (i = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity()) != null;) {
			launched = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		start();
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("storage")));
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) call(line);
	}
}
