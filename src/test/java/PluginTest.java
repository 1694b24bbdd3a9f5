/*
 * Runs the billing and DalveVio code end to end through Example. Each test starts a fresh host and
 * a new RSA key pair, then compares what UnityPlayer prints to the captured System.out.
 * setUpPaidStore swaps in a billing service that owns gems and coins, sells through a broadcast
 * PendingIntent and consumes only token t1. It then builds IabManager with the matching public
 * key.
 */
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.*;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.io.*;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
	static final String IAB = "com.bt.iab.IabManager|";
	/**
	 * A purchase record for SKU gems with token t1.
	 */
	static final String GEMS = "{\"productId\":\"gems\",\"purchaseToken\":\"t1\"}";
	KeyPair keys;
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	ShadowApplication app;

	@Before
	public void setUp() throws Exception {
		Example.start();
		app = shadowOf(UnityPlayer.currentActivity.getApplication());
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// Output is captured only after start(), with autoflush, so each println reaches out at
		// once.
		System.setOut(new PrintStream(out, true));
	}

	String sign(String data) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(data.getBytes());
		// Standard Base64 output, which the helper's Base64.DEFAULT decoding accepts; the ASCII
		// JSON gives the same bytes as the helper's UTF-8.
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	void setUpPaidStore() throws Exception {
		String signature = sign(GEMS);
		app.setComponentNameAndServiceForBindService(null, new IInAppBillingService.Stub() {
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				Bundle owned = super.getPurchases(apiVersion, packageName, type, continuationToken);
				// The coins record reuses gems' signature, so it fails verification and only
				// gems/t1 reaches the inventory.
				owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").addAll(List.of(GEMS, GEMS.replace("gems", "coins")));
				owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").addAll(List.of(signature, signature));
				return owned;
			}

			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
				Bundle buy = new Bundle();
				// No RESPONSE_CODE is put, so the helper reads 0 and goes on to start this intent
				// sender.
				buy.putParcelable("BUY_INTENT", PendingIntent.getBroadcast(UnityPlayer.currentActivity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
				return buy;
			}

			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
				// Token t1 gives 0 (OK); any other gives 8 ("Item not owned").
				return purchaseToken.equals("t1") ? 0 : 8;
			}
		});
		Example.call(IAB + "new|" + Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()) + "|Game|gems,coins");
	}

	@Test
	public void setUpQueriesOwnedProductsWhoseSignatureVerifies() throws Exception {
		setUpPaidStore();
		// Only the verified gems/t1 shows in the setup answer; coins is dropped.
		assertEquals("-> Game JavaMsg QueryInventory2\n-> Game StartIABSetupSuccess gems/t1\n", out.toString());
	}

	@Test
	public void setUpFailsWithoutBillingService() throws Exception {
		// bindService now fails for this action, so setup is answered at once with code 3.
		app.declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		Example.call(IAB + "new|key|Game|gems");
		assertTrue(out.toString().startsWith("-> Game StartIABSetupFail"));
	}

	@Test
	public void purchaseAnswersBuySuccessAndClosesPurchaseActivity() throws Exception {
		setUpPaidStore();
		out.reset();
		Example.call(IAB + "OpenPurchaseActivity|gems|1001|payload");
		// 1001 matches the request code of the launched flow. RESULT_OK without RESPONSE_CODE
		// counts as 0, and the signature verifies, so the purchase succeeds.
		shadowOf(Example.launched).callOnActivityResult(1001, Activity.RESULT_OK,
				new Intent().putExtra("INAPP_PURCHASE_DATA", GEMS).putExtra("INAPP_DATA_SIGNATURE", sign(GEMS)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("-> Game BuySuccess gems/t1\n", out.toString());
		// PurchaseActivity finishes itself when it receives the ACTION_FINISH broadcast.
		assertTrue(Example.launched.isFinishing());
	}

	@Test
	public void consumeAnswersPerPurchaseAndNothingForUnevenLists() throws Exception {
		setUpPaidStore();
		out.reset();
		Example.call(IAB + "consume|gems,coins|t1,t2");
		Example.call(IAB + "consume|gems|t1,t2");
		// One line is expected: gems/t1 consumes (0), coins/t2 gets 8. The second call, one name
		// against two tokens, prints nothing.
		assertEquals("-> Game ConsumeCallBack true/gems,false/coins\n", out.toString());
	}

	@Test
	public void disposeLetsTheBillingServiceGo() throws Exception {
		Example.call(IAB + "new|key|Game|gems");
		Example.call(IAB + "dispose");
		// The connection made by setup is unbound exactly once.
		assertEquals(1, app.getUnboundServiceConnections().size());
	}

	@Test
	public void connectAnswersOnceWhereTheVerifyFileIs() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "DalveVio/data");
		dir.mkdirs();
		for (String missionKey : List.of("mission1", "mission3")) {
			// Same 40-digit SHA-1 hex that Utils.SHA1 produces, for the file name
			// "mission<hex>.dat".
			String sha1 = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(missionKey.getBytes())));
			Files.writeString(new File(dir, "mission" + sha1 + ".dat").toPath(), "member7");
		}
		for (String call : List.of("mission1|secret", "mission1|secret", "mission2|secret", "mission3|")) {
			Example.call("com.dalvevio.DalveVio_Unity|Unity_Connect_To_DalveVio|" + call + "|false|Game");
		}
		// Four calls give two answers: the repeated mission1 and mission2, which has no file,
		// print nothing. The local server answers NO to the empty SecurityKey sent for mission3.
		assertEquals("-> Game ConnectSuccess Success\n-> Game ConnectFailure Failure\n", out.toString());
		Example.call("com.dalvevio.DalveVio_Unity|testConnection");
		assertEquals("Connect to sdk", ShadowLog.getLogsForTag("DalveVioConnect").get(0).msg);
	}
}
