/*
 * Launches the app, runs its looper half a second longer, then prints the class of the body
 * activity and every visible text in the window. It then saves the whole window as
 * target/start.png.
 */
package com.renlator.videodetector;

import com.renlator.videodetector.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start: runs the app in its host, prints the texts on screen and saves target/start.png.
 * mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		MainActivity main = AppHost.launch();
		// Gives work that the first body started time to post its results before the texts are
		// read.
		AppHost.run(500);
		System.out.println("Body: " + main.getCurrentActivity().getClass().getSimpleName());
		for (String text : AppHost.texts(main.getWindow().getDecorView())) {
			System.out.println("  " + text);
		}
		File png = new File("target/start.png");
		AppHost.savePng(main, png);
		System.out.println("Window saved: " + png.getAbsolutePath());
	}
}
