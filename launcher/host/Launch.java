/*
 * The start command's host: the device part that Robolectric leaves to its caller. It installs the
 * app from the manifest, grants the manifest's permissions as an install would, starts one
 * activity, service or receiver of the manifest by name, runs the services that the app starts,
 * drives the main looper until the app's threads have answered, prints what the screen shows and
 * saves a screenshot drawn with Robolectric's native graphics to target/screens/NAME.png.
 *
 *   mvn -q -Plaunch process-test-classes -Dlaunch=NAME[,NAME] [-Dextras=k=v,k=v] [-Dclick=Text,Text]
 *
 * Several NAMEs start in turn in one process. NAME is a manifest component (simple or full class
 * name), "stub:SWITCH" (an admin switch of the stand-in servers, stubs/server/StubServer.java),
 * "offline" (the network turned off) or a host call: UpdateChecker (new
 * UpdateChecker(MainActivity).checkUpdate()), saveEvent (SessionTracker.saveEvent with the extras
 * key, type and value), emotions (Util.downloadEmotions of Util.getEmotions()), crash (an
 * uncaught exception on an app thread). Each -Dclick text (or #id) is tapped in turn on the screen
 * or the dialog in front, and an activity of the app that a tap starts is started too (another
 * app's is only printed); "Label=value" fills in the field under that label, "menu:TITLE" selects
 * that options menu item, "touch" touches the screen, "offline" and "stub:SWITCH" do as above.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calnera.api.EnhancedAgent;
import com.calnera.api.stat.SessionTracker;
import com.calnera.api.update.UpdateChecker;
import com.ixmevex.yulu.MainActivity;
import com.ixmevex.yulu.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	static final String ANDROID = "http://schemas.android.com/apk/res/android";
	static int shownToasts;

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Launch.class);
		result.getFailures().forEach(f -> f.getException().printStackTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		Intent extras = new Intent();
		for (String pair : System.getProperty("extras", "").split(",")) {
			if (pair.contains("=")) {
				extras.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			}
		}
		install();
		Application app = RuntimeEnvironment.getApplication();
		// a device with a card; and what a host app has done before it shows one of the SDK's screens
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		EnhancedAgent.verify(app);
		Activity front = null;
		String shown = "";
		for (String name : System.getProperty("launch", "MainActivity").split(",")) {
			Activity started = start(name, extras);
			front = started != null ? started : front;
			settle(Long.getLong("wait", 4000));
			shown += (shown.isEmpty() ? "" : "-") + name;
			show(front, shown);
		}
		for (String text : System.getProperty("click", "").split(",")) {
			if (text.isEmpty()) {
				continue;
			}
			System.out.println("== click " + text);
			if (text.startsWith("stub:") || "offline".equals(text)) {
				start(text, extras);
				continue;
			} else if ("touch".equals(text)) {
				long now = SystemClock.uptimeMillis();
				front.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
				show(front, shown + "-" + text);
				continue;
			}
			if (text.startsWith("menu:")) {
				if (!menu(front, text.substring(5))) {
					System.out.println("(no menu item " + text.substring(5) + ")");
					continue;
				}
			} else if (text.contains("=")) {
				String label = text.substring(0, text.indexOf('='));
				View field = field(frontView(front), label);
				if (field == null) {
					System.out.println("(no field under " + label + ")");
					continue;
				}
				fill(field, text.substring(label.length() + 1));
			} else {
				View target = find(frontView(front), text);
				if (target == null) {
					System.out.println("(nothing shows " + text + ")");
					continue;
				}
				tap(target);
			}
			settle(Long.getLong("wait", 4000));
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null && (started.getComponent() == null
					|| !started.getComponent().getPackageName().equals(app.getPackageName()))) {
				// another app's activity, or the chooser among them: only what was asked shows
				Intent asked = Intent.ACTION_CHOOSER.equals(started.getAction())
						? (Intent) started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
				System.out.println("asked of another app: " + asked.getAction() + " " + asked.getData() + " "
						+ (asked.getExtras() == null ? "{}" : asked.getExtras().keySet().stream()
								.map(key -> key + "=" + asked.getExtras().get(key)).collect(Collectors.joining(", ", "{", "}"))));
			} else if (started != null) {
				front = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
						.asSubclass(Activity.class), started).setup().get();
				settle(Long.getLong("wait", 4000));
			}
			show(front, shown + "-" + text);
		}
	}

	/** Starts one component or host call by name; answers the activity it shows, if any. */
	static Activity start(String name, Intent extras) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		if (name.startsWith("stub:")) {
			// a person switching the stand-in, e.g. stub:add_statuses?count=3
			new URL("http://api.t.sina.com.cn/admin/" + name.substring(5)).openStream().close();
		} else if ("offline".equals(name)) {
			offline(app);
		} else if ("UpdateChecker".equals(name)) {
			Activity host = Robolectric.buildActivity(MainActivity.class).setup().get();
			settle(2000);
			new UpdateChecker(host).checkUpdate();
			return host;
		} else if ("saveEvent".equals(name)) {
			new SessionTracker().saveEvent(app, extras.getStringExtra("key"),
					extras.getStringExtra("type"), extras.getStringExtra("value"));
		} else if ("emotions".equals(name)) {
			Util.downloadEmotions(app, Util.getEmotions());
			settle(Long.getLong("wait", 4000));
			for (String face : app.getCacheDir().list()) {
				System.out.println("saved: " + new File(app.getCacheDir(), face));
			}
		} else if ("crash".equals(name)) {
			Thread thread = new Thread(() -> { throw new IllegalStateException("crash from the start command"); });
			thread.start();
			thread.join();
		} else {
			Element component = component(name);
			Class<?> type = Class.forName(component.getAttributeNS(ANDROID, "name"));
			Intent intent = new Intent(extras).setClass(app, type);
			if (Activity.class.isAssignableFrom(type)) {
				return Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
			} else if (Service.class.isAssignableFrom(type)) {
				app.startService(intent);
			} else {
				NodeList actions = component.getElementsByTagName("action");
				if (intent.getAction() == null && actions.getLength() > 0) {
					intent.setAction(((Element) actions.item(0)).getAttributeNS(ANDROID, "name"));
				}
				((BroadcastReceiver) type.getDeclaredConstructor().newInstance()).onReceive(app, intent);
			}
		}
		return null;
	}

	/** Waits for the stand-in servers and grants what the manifest asks for, as an install would. */
	public static void install() throws Exception {
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket("127.0.0.1", 443)) {
				break;
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
		Application app = RuntimeEnvironment.getApplication();
		String[] wanted = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(wanted);
	}

	/** Turns every network off, as airplane mode would. */
	public static void offline(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
			shadowOf(connectivity).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED,
					info.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
		}
	}

	/**
	 * Drives the main looper for the given time, as a device's would run, and runs each service
	 * that the app starts meanwhile.
	 */
	public static void settle(long millis) throws InterruptedException {
		settle(millis, () -> false);
	}

	/** Like settle, but ends as soon as done answers true; answers whether it did. */
	public static boolean settle(long millis, BooleanSupplier done) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent service;
			while ((service = shadowOf(app).getNextStartedService()) != null) {
				try {
					Class<? extends Service> type = Class.forName(service.getComponent().getClassName())
							.asSubclass(Service.class);
					Robolectric.buildService(type, service).create().startCommand(0, 1);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** The manifest element of an activity, service or receiver named by its full or simple name. */
	static Element component(String name) throws Exception {
		NodeList all = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
				.parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			String cls = e.getAttributeNS(ANDROID, "name");
			if (List.of("activity", "service", "receiver").contains(e.getTagName())
					&& (cls.equals(name) || cls.endsWith("." + name))) {
				return e;
			}
		}
		throw new IllegalArgumentException("no activity, service or receiver " + name + " in the manifest");
	}

	static View frontView(Activity front) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			return dialog.getWindow().getDecorView();
		}
		return front == null ? null : front.getWindow().getDecorView();
	}

	/** The view that shows text (or has the id #name); a list is scrolled to its end when text is not in sight. */
	static View find(View view, String text) throws InterruptedException {
		if (text.startsWith("#") && view != null) {
			return view.findViewById(view.getResources().getIdentifier(text.substring(1), "id", view.getContext().getPackageName()));
		}
		View found = shows(view, text);
		if (found == null && view != null) {
			ListView list = (ListView) view.findViewById(android.R.id.list);
			if (list != null) {
				list.setSelection(list.getCount() - 1);
				settle(500);
			}
			found = shows(view, text);
		}
		return found;
	}

	/** Selects the options menu item with that title, through the activity's own menu calls. */
	static boolean menu(Activity front, String title) {
		RoboMenu menu = new RoboMenu(front);
		front.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				front.onOptionsItemSelected(menu.getItem(i));
				return true;
			}
		}
		return false;
	}

	/** The first text field, list to choose from or rating bar after the text label, in screen order. */
	static View field(View root, String label) {
		List<View> all = new ArrayList<View>();
		inOrder(root, all);
		boolean under = false;
		for (View view : all) {
			if (under && (view instanceof EditText || view instanceof Spinner || view instanceof RatingBar)) {
				return view;
			}
			under |= view instanceof TextView && label.equals(((TextView) view).getText().toString());
		}
		return null;
	}

	static void inOrder(View view, List<View> all) {
		all.add(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			inOrder(((ViewGroup) view).getChildAt(i), all);
		}
	}

	/** Types the text, picks the option that shows it, or sets the rating, as a person would. */
	static void fill(View field, String value) {
		if (field instanceof EditText) {
			((EditText) field).setText(value);
		} else if (field instanceof RatingBar) {
			((RatingBar) field).setRating(Float.parseFloat(value));
		} else {
			Spinner spinner = (Spinner) field;
			for (int i = 0; i < spinner.getCount(); i++) {
				if (value.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
					spinner.setSelection(i);
					return;
				}
			}
			System.out.println("(no option " + value + ")");
		}
	}

	/** Taps a view as a finger would: its clickable ancestor, or the list row it lies in. */
	static void tap(View view) {
		while (!view.isClickable() && view.getParent() instanceof View) {
			if (view.getParent() instanceof ListView) {
				ListView list = (ListView) view.getParent();
				int position = list.getPositionForView(view);
				list.performItemClick(view, position, list.getItemIdAtPosition(position));
				return;
			}
			view = (View) view.getParent();
		}
		view.performClick();
	}

	static View shows(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = shows(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Prints the screen and what else a person would see, and saves the screenshot. */
	static void show(Activity front, String name) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		View view = frontView(front);
		if (front != null) {
			System.out.println("== " + front.getClass().getSimpleName() + (front.isFinishing() ? " (closed)" : ""));
		}
		if (view != null) {
			List<String> lines = new ArrayList<String>();
			texts(view, lines);
			// read again: the first pass had the web views finish their pages
			lines.clear();
			texts(view, lines);
			lines.forEach(System.out::println);
			Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
					Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			File file = new File("target/screens/" + name.replaceAll("[^\\w#.,-]", "_") + ".png");
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: " + file);
		}
		List<Toast> toasts = shadowOf(app).getShownToasts();
		for (Toast toast : toasts.subList(shownToasts, toasts.size())) {
			View toastView = toast.getView();
			System.out.println("toast: " + (toastView instanceof TextView ? ((TextView) toastView).getText()
					: ShadowToast.getTextOfLatestToast()));
		}
		shownToasts = toasts.size();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(notifications).getAllNotifications()) {
			List<String> lines = new ArrayList<String>();
			if (n.contentView != null) {
				texts(n.contentView.apply(app, null), lines);
			}
			System.out.println("notification: " + (lines.isEmpty() ? n.tickerText + " " + n.extras.get(Notification.EXTRA_TITLE) : lines));
		}
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			ShadowPendingIntent operation = shadowOf(alarm.operation);
			long first = alarm.getTriggerAtMs();
			System.out.println("alarm: " + new String[] {"RTC_WAKEUP", "RTC", "ELAPSED_REALTIME_WAKEUP", "ELAPSED_REALTIME"}[alarm.getType()]
					+ ", first " + (alarm.getType() >= AlarmManager.ELAPSED_REALTIME_WAKEUP ? "at " + first + " ms since boot"
							: "at " + new Date(first)) + ", every " + alarm.getIntervalMs() + " ms, "
					+ (operation.isBroadcast() ? "broadcast to " : operation.isService() ? "service " : "activity ")
					+ operation.getSavedIntent().getComponent());
		}
	}

	/** Visible texts top to bottom; a web view's page counts as loaded and shows its address. */
	static void texts(View view, List<String> lines) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof WebView) {
			WebView web = (WebView) view;
			if (shadowOf(web).getWebViewClient() != null) {
				shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
			}
			lines.add("web: " + (shadowOf(web).getLastLoadedUrl() != null ? shadowOf(web).getLastLoadedUrl()
					: shadowOf(web).getLastLoadDataWithBaseURL() != null ? shadowOf(web).getLastLoadDataWithBaseURL().data : ""));
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			lines.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), lines);
			}
		}
	}
}
