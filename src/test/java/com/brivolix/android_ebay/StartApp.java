/*
 * Launches the main menu from a launcher intent, then prints its title and the text of each
 * visible, non-empty TextView found by walking the view tree depth first. It then measures and
 * lays out the window at 480 by 800 and draws it into an ARGB bitmap written as PNG. Native
 * graphics mode lets the drawing produce real pixels.
 */
package com.brivolix.android_ebay;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivolix.android_ebay.activity.ebay_MainMenu;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start example (README): launches the app's launcher screen as Android would, against the
 * back-end stand-in, lets the start-up request finish, prints what the screen shows and saves a
 * screenshot to target/main_menu.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.brivolix.android_ebay", ebay_MainMenu.class.getName());
		ebay_MainMenu main = start(ebay_MainMenu.class, launcher);

		System.out.println("Title: " + main.getTitle());
		View root = main.getWindow().getDecorView();
		printTexts(root);

		// Exact measure and layout give every view its bounds before draw; a root never laid out
		// would draw at zero size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/main_menu.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/main_menu.png");
	}

	/**
	 * Visibility is checked only on the TextView itself, so visible text inside a hidden parent is
	 * still printed.
	 */
	private static void printTexts(View v) {
		if ((v instanceof TextView) && (v.getVisibility() == View.VISIBLE) && (((TextView) v).getText().length() > 0))
			System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}
}
