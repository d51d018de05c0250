/*
 * Starts the SqlServerStandIn program from stubs as a child process once per class, collects
 * everything it prints on a background thread, and runs the drop-database tool against it through
 * jTDS. Tests check the tool's exit code and error file and the statement log the server prints,
 * which both tests share and which only grows.
 */
package com.assaabloy.stg.commons.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the tool through jTDS against the SQL Server stand-in in stubs/, started here in a child
 * process, and reads what the stand-in prints of each statement.
 */
public class SQLServerDropDBUtilTest {

	private static final String INSTANCE = "ACCESSTEST";
	private static final String USER = "sa";
	private static final String PASSWORD = "St4nd-in";
	/**
	 * StringBuffer is synchronized, because the reader thread appends while test methods search
	 * it.
	 */
	private static final StringBuffer standInOutput = new StringBuffer();
	private static Process standIn;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startStandIn() throws Exception {
		int port;
		// Port 0 lets the OS pick a free port, which is released again so the child can bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// The source path is relative, so tests must run from the project root; stderr is merged
		// so the one reader sees both streams.
		standIn = CommandLine.java("stubs/SqlServerStandIn.java", INSTANCE, String.valueOf(port), USER, PASSWORD)
				.redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader lines = new BufferedReader(new InputStreamReader(standIn.getInputStream()))) {
				for (String line; (line = lines.readLine()) != null;) {
					standInOutput.append(line).append('\n');
				}
			} catch (Exception e) {
				standInOutput.append(e).append('\n');
			}
		});
		// Daemon, so the reader does not keep the test JVM alive after the child is destroyed.
		reader.setDaemon(true);
		reader.start();
		// The child prints this line only after binding its sockets, so no test connects too
		// early.
		waitForOutput("instance " + INSTANCE);
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.destroy();
	}

	private static void waitForOutput(String text) throws Exception {
		// Polls every 100 ms for up to 300 rounds, about 30 seconds, then fails with all output so
		// far as the message.
		for (int i = 0; i < 300 && standInOutput.indexOf(text) < 0; i++) {
			Thread.sleep(100);
		}
		assertTrue(standInOutput.toString(), standInOutput.indexOf(text) >= 0);
	}

	private static int runTool(String database, String password, File errorFile) throws Exception {
		return CommandLine.run(SQLServerDropDBUtil.class.getName(), "localhost", INSTANCE, database, USER, password,
				errorFile.getPath());
	}

	@Test
	public void dropsCreatesAndResizesTheDatabase() throws Exception {
		Class.forName("net.sourceforge.jtds.jdbc.Driver");
		// No port in the URL: jTDS asks the Browser service on UDP 1434 for the instance's TCP
		// port.
		try (Connection conn = DriverManager.getConnection("jdbc:jtds:sqlserver://localhost/master;instance=" + INSTANCE,
				USER, PASSWORD); Statement stmt = conn.createStatement()) {
			// Inside brackets ]] stands for ], so this database is named access]control.
			stmt.executeUpdate("create database [access]]control]");
		}
		File errorFile = new File(folder.getRoot(), "error.txt");
		assertEquals(0, runTool("access]control", PASSWORD, errorFile));
		assertFalse(errorFile.exists());
		// The three lines must appear together and in this order, showing the tool brackets the
		// raw name with ] doubled.
		waitForOutput("drop database [access]]control] -> database 'access]control' dropped\n"
				+ "create database [access]]control] -> database 'access]control' created\n"
				+ "ALTER DATABASE [access]]control] MODIFY FILE (NAME = 'access]control', SIZE = 2048MB, FILEGROWTH = 256MB)"
				+ " -> file 'access]control' of database 'access]control': size 2048 MB, growth 256 MB\n");
	}

	@Test
	public void missingDatabaseAndWrongPasswordGoToTheErrorFile() throws Exception {
		File errorFile = new File(folder.getRoot(), "error.txt");
		assertEquals(1, runTool("missing", PASSWORD, errorFile));
		assertEquals("Cannot drop the database 'missing', because it does not exist or you do not have permission.",
				Files.readString(errorFile.toPath()));
		waitForOutput("drop database [missing] -> error 3701");
		// Once the drop fails, the tool must not go on to create the database.
		assertTrue(standInOutput.indexOf("create database [missing]") < 0);

		// The same file is reused; the exact match shows the earlier message was replaced.
		assertEquals(1, runTool("missing", "wrong", errorFile));
		assertEquals("Login failed for user 'sa'.", Files.readString(errorFile.toPath()));
	}
}
