/*
 * Downloads two URLs into two temporary files with one DownloadUtil, waiting for each to report
 * before starting the next. It checks that both report 4 and that each file holds its own URL's
 * page, so the instance carries no earlier URL into the second call.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentanix.adlib.util.DownloadUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/** The dialog page download: DownloadUtil fetches a URL into a file and reports 4 (done) or -4. */
public class DownloadUtilTest extends SdkTestBase {

	@Test
	public void aSecondDownloadOnTheSameInstanceFetchesItsOwnUrl() throws Exception {
		File dir = Files.createTempDirectory("dlg").toFile();
		File first = new File(dir, "first.html");
		File second = new File(dir, "second.html");
		DownloadUtil download = new DownloadUtil();

		download.downloadDialog(server.baseUrl() + "/landing", first.getPath(), handler);
		waitFor(() -> messages.size() == 1);
		// The second download starts only after the first has reported, on the same instance.
		download.downloadDialog(server.baseUrl() + "/clk", second.getPath(), handler);
		waitFor(() -> messages.size() == 2);

		// Both downloads report 4 and no -4 arrives.
		assertEquals(List.of(4, 4), messages);
		assertTrue(new String(Files.readAllBytes(first.toPath()), "UTF-8").contains("landing page"));
		// The second file holds the /clk page, which has a link, and not a second copy of the
		// landing page.
		assertTrue(new String(Files.readAllBytes(second.toPath()), "UTF-8").contains("href="));
	}
}
