package cn.ralrotra.client75049;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.VideoView;

import cn.ralrotra.client75049.api.Content;
import cn.ralrotra.client75049.api.Model;
import cn.ralrotra.client75049.api.Utility;
import cn.ralrotra.client75049.api.WebIF;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
	static final String BASE = "http://127.0.0.1:18475";
	static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G' };

	@Before
	public void setUp() throws Exception {
		Support.server();
		Support.logout();
	}

	WebActivity web(boolean inGroup) throws Exception {
		String user = Support.login();
		Activity host = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		Model.ActionItem a = ActionTest.action(10, 0, 1, 120, BASE + "/web/news.html?u={0}", "");
		Intent intent = ActionHandle.GetIntent(host, a, "").putExtra("innerGroup", inGroup).putExtra("innerBasicTitle", "新闻");
		WebActivity w = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		assertEquals(BASE + "/web/news.html?u=" + user, shadowOf(w.webView).getLastLoadedUrl());
		return w;
	}

	static void event(WebActivity w, int id) throws Exception {
		Object js = shadowOf(w.webView).getJavascriptInterface("zhuievent");
		Method m = js.getClass().getMethod("webevent", int.class);
		m.setAccessible(true);
		m.invoke(js, id);
	}

	@Test
	public void webPageLoadsAndItsButtonsQuickActionsAndDownloadsWork() throws Exception {
		WebActivity w = web(false);
		GridView bar = (GridView) w.findViewById(R.id.BottomBar);
		shadowOf(w.webView).pushEntryToHistory(BASE + "/web/first.html");
		shadowOf(w.webView).pushEntryToHistory(BASE + "/web/second.html");
		bar.performItemClick(bar.getChildAt(1), 1, 1);
		bar.performItemClick(bar.getChildAt(3), 3, 3);
		assertEquals(1, shadowOf(w.webView).getGoBackInvocations());
		assertEquals(1, shadowOf(w.webView).getGoForwardInvocations());
		ListTest.clickQuickAction(w.quickAction, 0);
		assertEquals(1, shadowOf(w.webView).getReloadInvocations());
		ListTest.clickQuickAction(w.quickAction, 1);
		assertEquals(Intent.ACTION_VIEW, shadowOf(w).getNextStartedActivity().getAction());
		ListTest.clickQuickAction(w.quickAction, 2);
		assertEquals(".main", shadowOf(w).getNextStartedActivity().getComponent().getShortClassName());
		shadowOf(w.webView).getDownloadListener().onDownloadStart(BASE + "/a.apk", "", "", "application/zip", 1);
		Support.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(BASE + "/a.apk", shadowOf(w).getNextStartedActivity().getDataString());
		assertTrue(shadowOf(w.webView).getWebViewClient().shouldOverrideUrlLoading(w.webView, "nav:2"));
		assertTrue(shadowOf(w.webView).getWebViewClient().shouldOverrideUrlLoading(w.webView, "link:/web/page.html"));
		assertEquals(BASE + "/web/page.html", shadowOf(w.webView).getLastLoadedUrl());
		bar.performItemClick(bar.getChildAt(0), 0, 0);
		assertTrue(w.isFinishing());
	}

	@Test
	public void pageEventsCloseReloadAndGoHome() throws Exception {
		WebActivity w = web(false);
		event(w, 2);
		assertEquals(1, shadowOf(w.webView).getReloadInvocations());
		event(w, 7);
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, shadowOf(w).getNextStartedActivity().getFlags());
		event(w, 8);
		assertTrue(shadowOf(w).getNextStartedActivity().getBooleanExtra("RELOAD", false));
		event(w, 6);
		assertEquals(2, shadowOf(w).getResultCode());
		assertTrue(w.isFinishing());
		WebActivity other = web(false);
		event(other, 1);
		assertTrue(other.isFinishing());
	}

	@Test
	public void onlyTheServersPagesGetThePageEvents() throws Exception {
		WebActivity w = web(false);
		WebViewClient client = shadowOf(w.webView).getWebViewClient();
		client.onPageStarted(w.webView, "http://other.example/page.html", null);
		assertNull(shadowOf(w.webView).getJavascriptInterface("zhuievent"));
		client.onPageStarted(w.webView, BASE + "/web/second.html", null);
		event(w, 1);
		assertTrue(w.isFinishing());
	}

	@Test
	public void inAGroupTheTitleNamesTheGroup() throws Exception {
		WebActivity w = web(true);
		shadowOf(w.webView).getWebViewClient().onPageFinished(w.webView, BASE + "/web/news.html");
		assertTrue(w.getTitle().toString(), w.getTitle().toString().startsWith("新闻-"));
	}

	@Test
	public void imageViewerShowsTheOriginalOrSaysItCannot() throws Exception {
		final ImageViewerActivity shown = Robolectric.buildActivity(ImageViewerActivity.class,
				new Intent().putExtra("SourceID", "/img/item3.png")).setup().get();
		final ImageView image = (ImageView) shown.findViewById(R.id.webimagecontent);
		Support.waitFor(() -> "查看图片".equals(shown.getTitle().toString()));
		assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		final ImageViewerActivity missing = Robolectric.buildActivity(ImageViewerActivity.class,
				new Intent().putExtra("SourceID", "/img/none.gif")).setup().get();
		Support.waitFor(() -> "图片无法载入".equals(missing.getTitle().toString()));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("图片无法载入"));
	}

	@Test
	public void videoViewerPlaysItsUrl() {
		VideoViewerActivity v = Robolectric.buildActivity(VideoViewerActivity.class,
				new Intent().putExtra("url", BASE + "/v.mp4")).setup().get();
		VideoView view = (VideoView) v.findViewById(R.id.video_view);
		assertEquals(BASE + "/v.mp4", shadowOf(view).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
	}

	static String failure(String url) {
		try {
			WebIF.GetJSONObject(url);
		} catch (Exception e) {
			return e.getMessage();
		}
		fail("no failure for " + url);
		return null;
	}

	@Test
	public void aDownloadCutShortIsRetriedIntoTheFileFromItsStart() throws Exception {
		final byte[] body = new byte[12000];
		for (int i = 0; i < body.length; i++) body[i] = (byte) i;
		final ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
		Thread serving = new Thread(() -> {
			for (int i = 0; i < 2; i++) {
				try (Socket c = server.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(c.getInputStream()));
					String line;
					while ((line = request.readLine()) != null && !line.isEmpty()) {
					}
					OutputStream out = c.getOutputStream();
					out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nTransfer-Encoding: chunked\r\n\r\n"
							+ Integer.toHexString(body.length) + "\r\n").getBytes());
					// The first answer stops halfway through its one chunk.
					out.write(body, 0, i == 0 ? body.length / 2 : body.length);
					out.write(i == 0 ? new byte[0] : "\r\n0\r\n\r\n".getBytes());
				} catch (IOException e) {
				}
			}
		});
		serving.start();
		File cache = new File(Support.context().getCacheDir(), "cut");
		WebIF.DownloadImageToCacheFile("http://127.0.0.1:" + server.getLocalPort() + "/img/cut.png",
				new FileOutputStream(cache));
		serving.join(10000);
		server.close();
		assertArrayEquals(body, Files.readAllBytes(cache.toPath()));
	}

	@Test
	public void libraryCallsFetchPostDownloadAndReportFailures() throws Exception {
		Model.ActionItem item = new Model.ActionItem();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 300; i++) text.append("长文本");
		item.Description = text.toString();
		String url = Content.Share2AIID(Support.context(), item.Encode(), "t").URL;
		String aiid = url.substring(url.lastIndexOf('/') + 1);
		assertEquals("a long GET goes as a POST", item.Description,
				Content.Share2ActionItem(Support.context(), aiid).ActionItem.Description);

		File dir = Support.context().getCacheDir();
		String saved = WebIF.DownloadImageToFile(BASE + "/img/a.png", new File(dir, "a").getPath());
		assertTrue(saved.endsWith("a.png"));
		byte[] head = new byte[4];
		System.arraycopy(Files.readAllBytes(new File(saved).toPath()), 0, head, 0, 4);
		assertArrayEquals(PNG, head);
		File cache = new File(dir, "cache");
		WebIF.DownloadImageToCacheFile(BASE + "/img/b.png", new FileOutputStream(cache));
		assertTrue(cache.length() > 100);
		Bitmap scaled = Utility.ImageShow(Support.context(), "/img/b.png", 100);
		assertNotNull(scaled);
		assertEquals(100, scaled.getWidth());

		assertEquals(1, CacheHandle.GetJSONText("{\"a\":1}").optInt("a"));
		assertTrue(failure(BASE + "/web/page.html").startsWith("数据解析错误"));
		assertEquals("服务器端返回错误状态：404", failure(BASE + "/none.json"));
		assertTrue(failure("http://127.0.0.1:1/closed.json").startsWith("网络连接错误"));
	}
}
