/*
 * Tests the four static calls of CloudStorageClient (upload of a File, upload of a multipart file,
 * download and delete) against a StorageServiceStub that is started before each test on a free
 * loopback port and stopped after it. Every test passes the domain built from that port, together
 * with the single account the stub knows. The stub keeps each file under storageDir at the path
 * given by the returned URL, so the tests check results by reading storageDir directly. Failures
 * are expected as CloudStorageException, and several tests also compare its message text.
 */
package net.telvolin.cloud.storage.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import net.telvolin.cloud.storage.client.dto.StorageFileVO;
import net.telvolin.cloud.storage.exception.CloudStorageException;
import net.telvolin.cloud.storage.security.CloudStorageAccessType;
import net.telvolin.cloud.storage.stub.StorageServiceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockMultipartFile;

import com.sun.net.httpserver.HttpServer;

/**
 * The four jobs of CloudStorageClient against the stand-in storage service on loopback.
 */
public class CloudStorageClientTest {

	/**
	 * The only account the stub accepts; the name also shows up as a folder segment in every
	 * stored URL, as the regex in the upload test expects.
	 */
	private static final String	NAME	= "users";
	private static final String	KEY		= "secret";

	@Rule
	public TemporaryFolder		folder	= new TemporaryFolder();

	private File				storageDir;
	private StorageServiceStub	stub;
	private String				domain;

	@Before
	public void startStub() throws Exception {
		storageDir = folder.newFolder("storage");
		// Port 0 lets the system pick a free port, so getPort is needed to build the domain.
		stub = new StorageServiceStub(0, storageDir, Collections.singletonMap(NAME, KEY));
		domain = "http://127.0.0.1:" + stub.getPort();
	}

	@After
	public void stopStub() {
		stub.stop();
	}

	/**
	 * Writes the content as UTF-8 under the temporary root, so the bytes read back can be compared
	 * as a string.
	 */
	private File localFile(String name, String content) throws Exception {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void uploadFileStoresBytesUnderNewUrl() throws Exception {
		File file = localFile("report.txt", "first");
		// The same file is uploaded twice; the stub names each stored copy with a fresh random hex
		// name, so the two URLs must differ even though the content is the same.
		StorageFileVO first = CloudStorageClient.uploadFile(file, domain, NAME, KEY, CloudStorageAccessType.PUBLIC);
		StorageFileVO second = CloudStorageClient.uploadFile(file, domain, NAME, KEY, CloudStorageAccessType.PRIVATE);

		assertEquals("report.txt", first.getFileName());
		// A date folder of four digits, another of four digits, the account name, then 32
		// lowercase hex characters and the original extension.
		assertTrue(first.getUrl(), first.getUrl().matches("/\\d{4}/\\d{4}/users/[0-9a-f]{32}\\.txt"));
		assertNotEquals(first.getUrl(), second.getUrl());
		// The URL starts with a slash, and new File(storageDir, url) resolves it under storageDir,
		// which is the same way the stub stores it.
		assertEquals("first", new String(Files.readAllBytes(new File(storageDir, first.getUrl()).toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void uploadMultipartFileLeavesNoTempFile() throws Exception {
		File tmpDir = folder.newFolder("tmp");
		// Points java.io.tmpdir at an empty folder, so any temporary file the client creates and
		// leaves behind shows up in the count at the end; the finally block restores the old value
		// for the other tests.
		String oldTmpDir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", tmpDir.getPath());
		try {
			MockMultipartFile upload = new MockMultipartFile("file", "Photo.JPG", "image/jpeg", new byte[] { 1, 2, 3 });
			StorageFileVO vo = CloudStorageClient.uploadMultipartFile(upload, domain, NAME, KEY, CloudStorageAccessType.PUBLIC);

			// The name ends in ".JPG", but the stored URL must end in lowercase ".jpg".
			assertTrue(vo.getUrl(), vo.getUrl().endsWith(".jpg"));
			assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(storageDir, vo.getUrl()).toPath()));
			// A dot in a folder part of the name gives no extension and no folder under tmpdir.
			upload = new MockMultipartFile("file", "docs.2024/report", null, new byte[] { 4 });
			vo = CloudStorageClient.uploadMultipartFile(upload, domain, NAME, KEY, CloudStorageAccessType.PUBLIC);
			assertArrayEquals(new byte[] { 4 }, Files.readAllBytes(new File(storageDir, vo.getUrl()).toPath()));
			// Both uploads are done at this point, so the folder must still be empty.
			assertEquals(0, tmpDir.list().length);
		} finally {
			System.setProperty("java.io.tmpdir", oldTmpDir);
		}
	}

	@Test
	public void downloadFileWritesStoredBytes() throws Exception {
		StorageFileVO vo = CloudStorageClient.uploadFile(localFile("data.bin", "下载的内容"), domain, NAME, KEY, CloudStorageAccessType.PRIVATE);
		File dest = new File(folder.getRoot(), "copy.bin");

		CloudStorageClient.downloadFile(domain, NAME, KEY, vo.getUrl(), dest.getPath());

		assertEquals("下载的内容", new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8));
		// The first URL was never stored; the second is a real URL, but its destination lies in a
		// folder "missing" that does not exist.
		String[][] failures = { { "/2017/0606/users/none.txt", "none.bin" }, { vo.getUrl(), "missing/copy.bin" } };
		for (String[] f : failures) {
			File failedDest = new File(folder.getRoot(), f[1]);
			try {
				CloudStorageClient.downloadFile(domain, NAME, KEY, f[0], failedDest.getPath());
				fail("download must raise for " + f[1]);
			} catch (CloudStorageException ex) {
				// A failed download must leave no partial destination file.
				assertFalse(failedDest.exists());
			}
		}
	}

	@Test
	public void deleteFileRemovesItAndRefusalRaises() throws Exception {
		StorageFileVO vo = CloudStorageClient.uploadFile(localFile("old.txt", "old"), domain, NAME, KEY, CloudStorageAccessType.PUBLIC);

		CloudStorageClient.deleteFile(domain, NAME, KEY, vo.getUrl());
		assertFalse(new File(storageDir, vo.getUrl()).exists());
		try {
			// The stub answers a second delete with "文件不存在：" plus the URL, and the client must
			// pass that text on as the exception message.
			CloudStorageClient.deleteFile(domain, NAME, KEY, vo.getUrl());
			fail("deleting a missing file must raise");
		} catch (CloudStorageException ex) {
			assertEquals("文件不存在：" + vo.getUrl(), ex.getMessage());
		}
		// A server that verifies the account but gives an empty reply to the delete.
		HttpServer emptyReply = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		emptyReply.createContext("/", exchange -> {
			// Only the verify path gets a success reply with a token; every other path, the delete
			// among them, gets status 200 with an empty body.
			byte[] body = "/verifyStorageUser.htm".equals(exchange.getRequestURI().getPath())
					? "{\"status\":\"success\",\"message\":\"\",\"token\":\"t\"}".getBytes(StandardCharsets.UTF_8) : new byte[0];
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		emptyReply.start();
		try {
			CloudStorageClient.deleteFile("http://127.0.0.1:" + emptyReply.getAddress().getPort(), NAME, KEY, vo.getUrl());
			fail("an empty reply must raise");
		} catch (CloudStorageException ex) {
			assertEquals("删除文件失败", ex.getMessage());
		} finally {
			emptyReply.stop(0);
		}
	}

	@Test
	public void wrongKeyOrUnreachableDomainRaises() throws Exception {
		// Opens a socket on a free port and closes it at once, leaving a port that nothing is
		// listening on.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// A wrong key and a server that cannot be reached must both give the same verification
		// message.
		String[][] cases = { { domain, "wrong" }, { "http://127.0.0.1:" + closedPort, KEY } };
		for (String[] c : cases) {
			try {
				// The URL was never stored, so the expected message shows the call failed at
				// verification, before any file lookup.
				CloudStorageClient.deleteFile(c[0], NAME, c[1], "/2017/0606/users/none.txt");
				fail("verification must fail for " + c[0]);
			} catch (CloudStorageException ex) {
				assertEquals("用户身份不合法", ex.getMessage());
			}
		}
	}
}
