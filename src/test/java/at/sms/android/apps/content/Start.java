/*
 * Launches HomeActivity with a launcher intent, idles the main looper past the banner timeout,
 * then lets the content update run and settles three seconds before reporting. Who owns the
 * backend decides how the update runs: one started here can hold its answers for runContentUpdate,
 * an already running one cannot, so then only the started services are run. The report prints the
 * title and every visible non-empty text of the window and of a still showing dialog, then draws
 * the window into a 480x800 bitmap.
 */
package at.sms.android.apps.content;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.sms.android.apps.content.activity.HomeActivity;

import backend.ContentBackend;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start in its host, Robolectric (mvn -q test -Pstart; not a test): HomeActivity from
 * the launcher, past the banner, against the content backend replacement (started here unless it
 * already runs); prints the visible texts and saves target/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends TestSupport {

	@Test
	public void start() throws Exception {
		boolean own = true;
		try {
			startBackend(null);
		} catch (BindException e) {
			own = false;
			System.out.println("using the content backend replacement that runs on port " + ContentBackend.PORT);
		}
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity activity = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
		idle(activity.getResources().getInteger(R.integer.start_banner_timeout));
		if (own) {
			runContentUpdate();
		} else {
			runStartedServices();
		}
		settle(3000);

		System.out.println("== " + activity.getTitle());
		View root = activity.getWindow().getDecorView();
		print(root);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			print(dialog.getWindow().getDecorView());
		}

		// Measured and laid out at exactly 480x800 before drawing, so the view fills the bitmap of
		// that size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/home.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
	}

	private static void print(View view) {
		// isShown is false when the view or any ancestor is not visible, so hidden subtrees are
		// skipped whole.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// Newlines become spaces so each text stays on one printed line.
			System.out.println(((TextView) view).getText().toString().replace('\n', ' '));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
