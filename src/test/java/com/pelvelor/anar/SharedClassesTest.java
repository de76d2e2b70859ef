/*
 * Checks the shared helper classes without a server. PhotoManager crops a bitmap to a circle, and
 * OAuthHandler swaps the token in a paging URL and reads the stored token. Native graphics mode is
 * used so the test can read back real drawn pixel values.
 */
package com.pelvelor.anar;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Rules of the classes every screen shares that need no server. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharedClassesTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void circularCropIsTheCentredSquareWithClearCorners() {
		// A 300 by 100 blue image with a red middle third. The centred 100 by 100 square is all
		// red, so any red seen after the crop proves the crop is centred.
		Bitmap wide = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
		wide.eraseColor(Color.BLUE);
		for (int y = 0; y < 100; y++)
			for (int x = 100; x < 200; x++)
				wide.setPixel(x, y, Color.RED);
		Bitmap round = new PhotoManager().completeCrop(wide, 64);
		assertEquals(64, round.getWidth());
		assertEquals(64, round.getHeight());
		// Pixel (1,1) is about 43 px from the centre (32,32), outside the radius of 32, so it must
		// be transparent. Pixel (2,32) is 30 px away, inside the circle, so it stays red.
		assertEquals(0, Color.alpha(round.getPixel(1, 1)));
		assertEquals(Color.RED, round.getPixel(32, 32));
		assertEquals(Color.RED, round.getPixel(2, 32));
	}

	@Test
	public void pagingUrlGetsTheCurrentTokenAndKeepsItsOtherParameters() {
		OAuthHandler oauth = new OAuthHandler(ctx);
		// Only access_token changes. The offset keeps its value, and the bracketed coordinates
		// parameter stays written as it was.
		String next = oauth.replaceUriParam(Uri.parse("http://api.example/apps/appanar/stream/fetch?offset=5b1&access_token=old&coordinates[]=1"),
				"access_token", "new token");
		Uri u = Uri.parse(next);
		assertEquals("new token", u.getQueryParameter("access_token"));
		assertEquals("5b1", u.getQueryParameter("offset"));
		assertTrue(next.contains("coordinates[]=1"));
		assertFalse(next.contains("old"));
	}

	@Test
	public void tokenIsReadAgainEachTime() {
		OAuthHandler oauth = new OAuthHandler(ctx);
		// The token is read from the anar_tokens preferences on each call, so writes and clears
		// made after the handler was built are seen.
		assertNull(oauth.tokenReturn());
		ctx.getSharedPreferences("anar_tokens", 0).edit().putString("access_token", "t1").commit();
		assertEquals("t1", oauth.tokenReturn());
		ctx.getSharedPreferences("anar_tokens", 0).edit().clear().commit();
		assertNull(oauth.tokenReturn());
	}
}
