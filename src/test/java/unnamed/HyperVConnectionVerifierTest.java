/*
 * Drives HyperVConnectionVerifier.test against a share folder in the app home while a background
 * thread waits for the verifier's touch file and writes a DONE or FAILED reply. The tests check
 * the HyperVInfo.xml written on success, the failure message and the share being emptied on
 * failure, and the refusal of a user without a domain or a config without a password.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.TestHome.HOME;

import com.cs.core.probe.conf.ProbeConfig;

import java.io.File;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 10: the test plays the Windows Probe server's part on the share.
 */
public class HyperVConnectionVerifierTest {
	private static final File SHARE = new File(HOME, "share/WindowsProbe_127.0.0.1");

	@BeforeClass
	public static void home() throws Exception {
		// Runs once for the class, so every test uses the same share and must leave its touch
		// folders empty for the next.
		TestHome.reset("HyperV.SharePath=" + new File(HOME, "share").getAbsolutePath());
	}

	private static ProbeConfig config(String user) throws Exception {
		// In the properties text a backslash escapes the space, so the key reads as "HyperV
		// ProbeName"; the IP list is comma separated.
		return TestHome.probeFile("hv", "ProbeType=HyperV", "HyperV\\ ProbeName=hv", "WindowsProbeIP=127.0.0.1",
				"HyperV\\ IPs=127.0.0.2, 127.0.0.3", "Username=" + user, "Password=secret");
	}

	/**
	 * Answers the touch file VERIFY_PROBE_hv with the given Out file and text.
	 */
	private static void answer(String outFile, String text) {
		// Runs alongside the blocking test() call, so the reply appears only after the verifier
		// has created its touch file.
		new Thread(() -> {
			try {
				File touch = new File(SHARE, "TouchFiles/In/VERIFY_PROBE_hv");
				TestHome.waitFor("touch file", touch::exists);
				TestHome.write("share/WindowsProbe_127.0.0.1/TouchFiles/Out/" + outFile, text);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
	}

	@Test
	public void verifiedWhenServerAnswersDone() throws Exception {
		answer("VERIFY_PROBE_DONE_hv", "");
		StringBuilder details = new StringBuilder();
		ProbeConfig config = config("DOMAIN\\\\user");
		// Replaced in memory with markup characters, so the XML must escape them.
		config.getProps().setProperty("Password", "se<c>&ret");
		assertTrue(new HyperVConnectionVerifier().test(config, details, null));
		File info = new File(SHARE, "InitInfo/hv/HyperVInfo.xml");
		String xml = Files.readString(info.toPath());
		// a value holding markup reads back as it was
		assertEquals("se<c>&ret", DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(info)
				.getElementsByTagName("Password").item(0).getTextContent());
		// Each comma-separated HyperV IP gets its own HyperVName element.
		assertTrue(xml.contains("<HyperVName>127.0.0.2</HyperVName>") && xml.contains("<HyperVName>127.0.0.3</HyperVName>"));
		assertTrue(xml.contains("<DomainName>DOMAIN</DomainName>"));
		// The DONE reply is consumed by the verifier.
		assertFalse(new File(SHARE, "TouchFiles/Out/VERIFY_PROBE_DONE_hv").exists());
		// On success the In touch file stays, so the test removes it to keep the share empty.
		new File(SHARE, "TouchFiles/In/VERIFY_PROBE_hv").delete();
	}

	@Test
	public void failedAnswerGivesReasonAndCleansUp() throws Exception {
		answer("VERIFY_PROBE_FAILED_hv", "Access denied");
		StringBuilder details = new StringBuilder();
		assertFalse(new HyperVConnectionVerifier().test(config("DOMAIN\\\\user"), details, null));
		assertEquals("Verification failed. Access denied", details.toString());
		// On failure the probe's InitInfo folder is removed and both touch folders are emptied.
		assertFalse(new File(SHARE, "InitInfo/hv").exists());
		assertEquals(0, new File(SHARE, "TouchFiles/In").list().length);
		assertEquals(0, new File(SHARE, "TouchFiles/Out").list().length);
	}

	@Test
	public void badInputIsRefused() throws Exception {
		StringBuilder details = new StringBuilder();
		// No answer thread is started: the user has no domain part, and the verifier returns
		// without a reply.
		assertFalse(new HyperVConnectionVerifier().test(config("user"), details, null));
		assertEquals("Invalid User Info passed: user", details.toString());

		ProbeConfig noPassword = config("DOMAIN\\\\user");
		// Without Password the message is the generic "Insufficient data.".
		noPassword.getProps().remove("Password");
		details = new StringBuilder();
		assertFalse(new HyperVConnectionVerifier().test(noPassword, details, null));
		assertEquals("Insufficient data.", details.toString());
	}
}
