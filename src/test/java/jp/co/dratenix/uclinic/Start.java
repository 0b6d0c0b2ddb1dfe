/*
 * Launches MainActivity through the shared test base and prints its visible views as text. It then
 * draws the window, and any open alert dialog centred on top, into one bitmap that is saved as a
 * PNG. print walks the view tree depth-first, so children print in layout order beneath their
 * parents.
 */
package jp.co.dratenix.uclinic;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import jp.co.dratenix.uclinic.activity.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on its host (README: mvn test -Dtest=Start): the stub server runs, MainActivity
 * launches under Robolectric, and what the screen shows is printed and saved to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {

	@Test
	public void start() throws Exception {
		Activity main = start(MainActivity.class, null);
		System.out.println("== screen: " + main.getClass().getSimpleName());
		print(main.getWindow().getDecorView());
		AlertDialog dialog = alert();
		View decor = main.getWindow().getDecorView();
		// The bitmap matches the window's laid-out size, and Android's createBitmap rejects a zero
		// width or height, so the window must already be measured.
		Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		decor.draw(canvas);
		if (dialog != null) {
			System.out.println("== dialog");
			View box = dialog.getWindow().getDecorView();
			print(box);
			// This centres the dialog over the window: a 1080-wide window and a 900-wide dialog
			// shift it by (1080 - 900) / 2 = 90.
			canvas.translate((decor.getWidth() - box.getWidth()) / 2f, (decor.getHeight() - box.getHeight()) / 2f);
			box.draw(canvas);
		}
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality value 100 has no effect on the output.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== picture: target/start.png");
	}

	/** Prints the texts that show, buttons and fields marked. */
	static void print(View view) {
		// An invisible or gone view ends the walk for its whole subtree, because its children are
		// never visited.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView t = (TextView) view;
			// Empty text falls back to the hint, so an empty field prints its hint inside the
			// markers.
			String text = t.getText().length() > 0 ? t.getText().toString() : String.valueOf(t.getHint());
			// Button and EditText both extend TextView, so they are tested first; a plain label
			// prints only when its own text is non-empty.
			if (view instanceof Button) {
				System.out.println("[" + text + "]");
			} else if (view instanceof EditText) {
				System.out.println("<" + text + ">");
			} else if (t.getText().length() > 0) {
				System.out.println(text);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
