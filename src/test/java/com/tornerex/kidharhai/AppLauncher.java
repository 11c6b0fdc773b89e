/*
 * Starts the app's launcher activity under Robolectric, lets it run, prints its visible views,
 * then performs the -Dsteps script one step at a time and prints the screen after each. launch
 * resolves the launcher and parses steps. settle advances time and follows activities the app
 * starts, replacing the current field. find locates the views that click and type act on. print
 * and printViews dump the activity, any showing dialog and the latest toast. Every step passes
 * through settle before print, so the printed screen belongs to the activity current holds after
 * started activities were followed.
 */
package com.tornerex.kidharhai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.KidharHaiServer;

/**
 * The start command: launches the manifest's launcher activity with the manifest's Application
 * against the stub server, lets it run and prints the screen it lands on. Steps given in
 * -Dsteps=... ("click:ID or text; type:ID=text; menu:ID; back; wait:MS; fix:LAT,LON;
 * sms:FROM=text; passkeysms:NUMBER" (the stub server's verification SMS to that number), separated by
 * ';') are then done as a user would, printing the screen after each.
 */
public class AppLauncher extends AppTestBase {

	/**
	 * The activity that steps act on; settle replaces it whenever the app starts one of its own
	 * activities.
	 */
	private Activity current;

	@Test
	public void launch() throws Exception {
		// The launcher is looked up from the manifest through the package manager instead of
		// naming a class; setClassName then makes the intent explicit, as the system would deliver
		// it.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
		main.setClassName(app, launcher.activityInfo.name);
		current = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
		settle(2000);
		print();

		// With no property, the empty script splits into one empty step, which is skipped.
		String steps = System.getProperty("steps", "");
		for (String step : steps.split(";")) {
			step = step.trim();
			if (step.length() == 0) {
				continue;
			}
			System.out.println("\n>>> " + step);
			// Only the text after the first ':' is taken, so "type:txt=a:b" keeps "txt=a:b";
			// "back" has no colon and gets "".
			String argument = step.indexOf(':') < 0 ? "" : step.substring(step.indexOf(':') + 1);
			if (step.startsWith("click:")) {
				find(argument).performClick();
			} else if (step.startsWith("type:")) {
				((EditText) find(argument.substring(0, argument.indexOf('=')))).setText(argument.substring(argument.indexOf('=') + 1));
			} else if (step.startsWith("menu:")) {
				// Menu names resolve as id resources; an unknown name resolves to 0.
				shadowOf(current).clickMenuItem(app.getResources().getIdentifier(argument, "id", app.getPackageName()));
			} else if (step.equals("back")) {
				// A showing dialog takes back first, as on a device; only without one does the
				// activity get onBackPressed.
				Dialog dialog = ShadowDialog.getLatestDialog();
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				} else {
					current.onBackPressed();
				}
			} else if (step.startsWith("sms:")) {
				deliverSms(argument.substring(0, argument.indexOf('=')), argument.substring(argument.indexOf('=') + 1));
			} else if (step.startsWith("passkeysms:")) {
				// The SMS comes from this fixed sender, and its body is the last text
				// KidharHaiServer sent to the given number.
				deliverSms("+911234500000", KidharHaiServer.lastSms(argument));
			} else if (step.startsWith("fix:")) {
				giveFix(Double.parseDouble(argument.split(",")[0]), Double.parseDouble(argument.split(",")[1]));
			}
			// wait:MS only sets how long to settle; every other step settles 500 ms.
			settle(step.startsWith("wait:") ? Long.parseLong(argument) : 500);
			print();
		}
	}

	/**
	 * Lets background work run and moves the main looper's clock with the time waited, then
	 * follows a newly started activity.
	 */
	private void settle(long millis) throws Exception {
		// Time moves in 20 ms slices with a real sleep in each, so background threads get wall
		// time while the looper clock keeps pace; for 50 ms the looper idles for 20, 20 and then
		// 10 ms.
		for (long waited = 0; waited < millis; waited += 20) {
			Thread.sleep(20);
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.min(20, millis - waited)));
		}
		Intent next;
		// Drains every started intent; intents for other packages, or with no component, are only
		// printed.
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) {
				System.out.println("[started outside the app] " + next);
				continue;
			}
			current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			// The new activity gets the same settle time and may start others in turn, which this
			// recursion follows.
			settle(millis);
		}
	}

	/**
	 * Searches a showing dialog rather than the activity. It tries the id resource name first,
	 * then, when no such id exists or the view is not on screen, the first view whose text
	 * matches.
	 */
	private View find(String name) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : current.getWindow().getDecorView();
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		View found = id != 0 ? root.findViewById(id) : null;
		if (found == null) {
			java.util.ArrayList<View> matches = new java.util.ArrayList<View>();
			root.findViewsWithText(matches, name, View.FIND_VIEWS_WITH_TEXT);
			found = matches.isEmpty() ? null : matches.get(0);
		}
		if (found == null) {
			throw new IllegalArgumentException("No view " + name + " on the screen");
		}
		// A text inside a clickable row or overlay clicks that.
		while (!found.isClickable() && found.getParent() instanceof View) {
			found = (View) found.getParent();
		}
		return found;
	}

	private void print() {
		System.out.println("=== Screen: " + current.getClass().getSimpleName()
				+ (current instanceof ActionBarActivity && ((ActionBarActivity) current).getSupportActionBar() != null
						? " | title: " + ((ActionBarActivity) current).getSupportActionBar().getTitle() : ""));
		printViews(current.getWindow().getDecorView(), "  ");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  --- dialog ---");
			printViews(dialog.getWindow().getDecorView(), "  ");
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private void printViews(View view, String indent) {
		// Returning here also skips the whole subtree of a hidden view.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only ids in the app's own 0x7f resource package are named; other ids print with no name.
		String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? app.getResources().getResourceEntryName(view.getId()) : "";
		// Spinners show their selection and item count; TextViews print when they have text, and
		// EditTexts print even when empty, so blank fields still appear.
		if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null) {
			System.out.println(indent + "Spinner " + id + ": " + ((Spinner) view).getSelectedItem() + " (" + ((Spinner) view).getCount() + " items)");
		} else if (view instanceof TextView && (((TextView) view).getText().length() > 0 || view instanceof EditText)) {
			String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [on]" : " [off]") : "";
			System.out.println(indent + view.getClass().getSimpleName() + " " + id + ": " + ((TextView) view).getText() + state);
		}
		if (view instanceof ViewGroup) {
			// Children print with the same indent, so the output is a flat list rather than a
			// tree.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printViews(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
