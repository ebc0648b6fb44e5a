package jp.valdefen.cr2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

	@Test
	public void launchLoadsTheStartPageFromTheSettings() {
		StartActivity start = launch();
		assertEquals(server.url("/start"), web(start).getLastLoadedUrl());
	}
}
