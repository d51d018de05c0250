/*
 * Runs the password tool in a child JVM against a scratch PostgreSQL database holding one admin
 * row, then checks what it stored and what it left in its error file. The database is rebuilt once
 * per class from a script on the class path; both tests set the same new password, so neither
 * depends on the other having run first.
 */
package com.assaabloy.stg.commons.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.security.authentication.encoding.ShaPasswordEncoder;

/**
 * Runs the tool against a real PostgreSQL server. The settings postgres.host, postgres.port,
 * postgres.user and postgres.password default to what .ci/run sets up.
 */
public class ChangeSupportToolUserPasswordTest {

	/**
	 * System properties let the build point the tests at another server without code changes.
	 */
	private static final String HOST = System.getProperty("postgres.host", "localhost");
	private static final String PORT = System.getProperty("postgres.port", "5432");
	private static final String USER = System.getProperty("postgres.user", "postgres");
	private static final String PASSWORD = System.getProperty("postgres.password", "postgres");
	private static final String DATABASE = "supporttool_test";
	/**
	 * Stored in the admin row; the second check in the first test proves the tool hashes with it.
	 */
	private static final String SALT = "s4lt";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void loadSchema() throws Exception {
		// Drop and create run from the postgres database, because PostgreSQL will not drop the
		// database a session is connected to.
		try (Connection conn = connect("postgres"); Statement stmt = conn.createStatement()) {
			stmt.executeUpdate("drop database if exists " + DATABASE);
			stmt.executeUpdate("create database " + DATABASE);
		}
		try (Connection conn = connect(DATABASE); Statement stmt = conn.createStatement()) {
			stmt.execute(IOUtils.toString(ChangeSupportToolUserPassword.class
					.getResourceAsStream("/assaabloy_supporttool_user.sql"), StandardCharsets.UTF_8));
			// The admin row starts with an empty password, so a later match can only come from the
			// tool.
			try (PreparedStatement insert = conn.prepareStatement(
					"insert into assaabloy_supporttool_user (user_name, password, salt) values ('admin', '', ?)")) {
				insert.setString(1, SALT);
				insert.executeUpdate();
			}
		}
	}

	private static Connection connect(String database) throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://" + HOST + ":" + PORT + "/" + database, USER, PASSWORD);
	}

	/**
	 * Passes host:port/database, user, database password, new password and error file path;
	 * returns the child's exit code.
	 */
	private static int runTool(String databasePassword, String newPassword, File errorFile) throws Exception {
		return CommandLine.run(ChangeSupportToolUserPassword.class.getName(), HOST + ":" + PORT + "/" + DATABASE,
				USER, databasePassword, newPassword, errorFile.getPath());
	}

	@Test
	public void storesTheSaltedHashOfTheNewPassword() throws Exception {
		File errorFile = new File(folder.getRoot(), "error.txt");
		assertEquals(0, runTool(PASSWORD, "N3w-secret", errorFile));
		// A successful run must not leave an error file behind.
		assertFalse(errorFile.exists());
		try (Connection conn = connect(DATABASE); Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("select password from assaabloy_supporttool_user where user_name = 'admin'")) {
			assertTrue(rs.next());
			ShaPasswordEncoder encoder = new ShaPasswordEncoder(256);
			assertTrue(encoder.isPasswordValid(rs.getString(1), "N3w-secret", SALT));
			// Without the salt the hash does not match, so the tool used it.
			assertFalse(encoder.isPasswordValid(rs.getString(1), "N3w-secret", null));
		}
	}

	@Test
	public void databaseErrorGoesToTheErrorFileUntilARunSucceeds() throws Exception {
		File errorFile = folder.newFile("error.txt");
		// Text from an earlier run, so the test can see a failed run report into an existing file
		// and a later success remove it.
		Files.writeString(errorFile.toPath(), "left by an earlier run");
		assertEquals(1, runTool("wrong-" + PASSWORD, "N3w-secret", errorFile));
		String error = Files.readString(errorFile.toPath());
		// The file text is the failure message, so a mismatch shows what the tool wrote.
		assertTrue(error, error.contains("password authentication failed for user \"" + USER + "\""));
		assertEquals(0, runTool(PASSWORD, "N3w-secret", errorFile));
		assertFalse(errorFile.exists());
	}
}
