/*
 * Starts Payara Micro as a child process on a free loopback port, deploying the built WAR, and
 * waits until the index page renders a room link before any test runs. The tests then read room
 * pages through one shared HttpClient, join rooms as raw WebSocket clients, and drive two headless
 * Chromium browsers against the same server. await and Client build their URLs from base, which
 * startServer sets, so it must run first. stopServer ends the process, forcibly if it has not
 * exited within 30 seconds, and server output goes to target/payara-micro.log.
 */
package es.weldatro.apprtc.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Runs the built WAR on Payara Micro and uses the room pages over HTTP, the WebSocket endpoint and Chromium.
 */
class RoomPageIT {

	/**
	 * Following redirects lets a request for a full room end on the page it was redirected to, and
	 * the test then reads that final URI.
	 */
	private static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
	private static Process server;
	private static String base;

	@BeforeAll
	static void startServer() throws Exception {
		int port;
		// Port 0 asks the OS for a free port, and the socket is closed again so Payara can bind
		// the same port.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		base = "http://localhost:" + port + "/apprtc/";
		// Runs the server on the same Java installation as the tests, without clustering.
		server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-jar",
				"target/payara-micro.jar", "--deploy", "target/apprtc.war", "--port", String.valueOf(port), "--nocluster")
				.redirectErrorStream(true).redirectOutput(new File("target/payara-micro.log")).start();
		// Blocks until the application serves its index page, so no test starts against a server
		// that is still deploying.
		await("index.xhtml", "roomLink");
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.destroy();
		if (!server.waitFor(30, TimeUnit.SECONDS)) {
			server.destroyForcibly();
		}
	}

	/** Gets the page until its body holds the text, for up to three minutes. */
	private static HttpResponse<String> await(String page, String text) throws Exception {
		// 360 tries with a 500 ms sleep give the three minutes, plus the time each request takes.
		for (int i = 0; i < 360; i++) {
			// Fails at once if the process has died, instead of polling for the full time.
			assertTrue(server.isAlive(), "Payara Micro stopped, see target/payara-micro.log");
			try {
				HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(base + page)).build(),
						HttpResponse.BodyHandlers.ofString());
				if (response.body().contains(text)) {
					return response;
				}
			} catch (java.io.IOException e) {
				// not serving yet
			}
			Thread.sleep(500);
		}
		throw new AssertionError(page + " never held " + text);
	}

	private static String attribute(HttpResponse<String> page, String name) {
		// Takes the first name="..." in the body; the value stays HTML-escaped, which is why the
		// assertions expect &amp;.
		Matcher matcher = Pattern.compile(name + "=\"([^\"]*)\"").matcher(page.body());
		assertTrue(matcher.find(), name);
		return matcher.group(1);
	}

	@Test
	void theRoomPageGivesTheRoomAndItsSettings() throws Exception {
		// An empty path serves the root page, whose link must end in ?r= and eight digits, a
		// generated room key, with default constraints that include DtlsSrtpKeyAgreement.
		HttpResponse<String> page = await("", "roomLink");
		assertTrue(attribute(page, "href").matches(".*/apprtc/\\?r=\\d{8}"), attribute(page, "href"));
		assertTrue(attribute(page, "data-pc-constraints").contains("DtlsSrtpKeyAgreement"));

		// compat=false drops DtlsSrtpKeyAgreement from the constraints, and the stereo flag is
		// echoed into data-stereo.
		page = await("index.xhtml?r=key1&compat=false&stereo=true", "roomLink");
		assertTrue(attribute(page, "href").endsWith("/index.xhtml?r=key1&amp;compat=false&amp;stereo=true"));
		assertFalse(attribute(page, "data-pc-constraints").contains("DtlsSrtpKeyAgreement"));
		assertEquals("true", attribute(page, "data-stereo"));
	}

	@Test
	void theRoomFillsUpOverTheEndpoint() throws Exception {
		Client first = new Client("key2", "first");
		// Waits until a new visitor to key2 is shown as data-initiator="1", which the test relies
		// on as a sign that the first join has been registered.
		await("index.xhtml?r=key2", "data-initiator=\"1\"");
		Client second = new Client("key2", "second");
		// With two members, the room page redirects to full.xhtml with the same query, and its
		// link leads back to index with those parameters.
		HttpResponse<String> full = await("index.xhtml?r=key2&stereo=true", "room is full");
		assertTrue(full.uri().toString().endsWith("/full.xhtml?r=key2&stereo=true"), full.uri().toString());
		assertTrue(attribute(full, "href").endsWith("/index.xhtml?r=key2&amp;stereo=true"));

		// Messages go from first to second unchanged; next returns null after 10 seconds without
		// one, which fails the comparison.
		first.send("{\"type\":\"offer\",\"sdp\":\"x\"}");
		assertEquals("{\"type\":\"offer\",\"sdp\":\"x\"}", second.next());
		first.send("{\"type\":\"bye\"}");
		assertEquals("{\"type\":\"bye\"}", second.next());
	}

	@Test
	void twoBrowsersInOneRoomSeeEachOther() throws Exception {
		WebDriver first = chromium();
		WebDriver second = chromium();
		try {
			first.get(base + "?r=key3");
			// Makes sure the first browser has joined before the second opens the room, so the
			// first is the waiting member.
			await("index.xhtml?r=key3", "data-initiator=\"1\"");
			second.get(base + "?r=key3&stereo=true");
			for (WebDriver browser : List.of(first, second)) {
				// A nonzero videoWidth means frames from the fake camera of the other browser are
				// being decoded, so media flows both ways.
				new WebDriverWait(browser, Duration.ofSeconds(60)).until(b -> script(b, "return remoteVideo.videoWidth > 0"));
			}
			// The second browser opened with stereo=true, so the offer the first one receives must
			// carry stereo=1.
			assertTrue(script(first, "return pc.remoteDescription.type == 'offer' && pc.remoteDescription.sdp.includes('stereo=1')"));
			// Navigating away makes the second browser leave; the first must then clear its remote
			// video and drop pc within 30 seconds.
			second.get("about:blank");
			new WebDriverWait(first, Duration.ofSeconds(30)).until(b -> script(b, "return remoteVideo.srcObject == null && pc == null"));
		} finally {
			// Quits both browsers even when a wait times out.
			first.quit();
			second.quit();
		}
	}

	private static boolean script(WebDriver browser, String script) {
		// The cast expects each script to return a boolean.
		return (Boolean) ((JavascriptExecutor) browser).executeScript(script);
	}

	private static WebDriver chromium() {
		// Fake devices stand in for camera and microphone, the permission prompt is accepted
		// automatically, and every host but localhost fails to resolve, so the pages only reach
		// the test server.
		ChromeOptions options = new ChromeOptions().setBinary("/usr/bin/chromium").addArguments("--headless=new",
				"--no-sandbox", "--disable-gpu", "--use-fake-device-for-media-stream", "--use-fake-ui-for-media-stream",
				"--host-resolver-rules=MAP * ~NOTFOUND, EXCLUDE localhost");
		return new ChromeDriver(new ChromeDriverService.Builder().usingDriverExecutable(new File("/usr/bin/chromedriver"))
				.build(), options);
	}

	/** A room member over the WebSocket endpoint that keeps what it receives. */
	private static class Client implements WebSocket.Listener {
		/**
		 * Filled on the listener thread and drained by next, in arrival order.
		 */
		private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
		private final WebSocket socket;

		Client(String roomKey, String username) {
			// Replacing the http prefix gives the ws URL; join blocks until the handshake is done,
			// so the join message below goes over an open socket.
			socket = HTTP.newWebSocketBuilder().buildAsync(URI.create(base.replace("http", "ws") + "roomendpoint"), this)
					.join();
			send("{\"type\":\"join\",\"roomKey\":\"" + roomKey + "\",\"username\":\"" + username + "\"}");
		}

		@Override
		public CompletionStage<?> onText(WebSocket webSocket, CharSequence text, boolean last) {
			received.add(text.toString());
			// Asks for one more message; without it the WebSocket would deliver no further
			// messages. Each fragment is queued separately, since last is not checked.
			webSocket.request(1);
			return null;
		}

		void send(String message) {
			// Waits until the frame is sent, so messages leave in the order the test sends them.
			socket.sendText(message, true).join();
		}

		String next() throws InterruptedException {
			return received.poll(10, TimeUnit.SECONDS);
		}
	}
}
