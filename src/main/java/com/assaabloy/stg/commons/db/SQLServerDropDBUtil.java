/*
 * Command-line tool that recreates a SQL Server database as an empty one over the jTDS driver. It
 * takes the server, instance name, database name, user, password and error-file path as six
 * positional arguments. On one auto-committing statement it drops the database, creates it again
 * and then sets the size and growth of its primary file, in that order, and any failure stops the
 * remaining steps. The exit code is 0 on success, 1 after a database or driver error whose message
 * is written to the error file, and 2 if that file cannot be written.
 */
package com.assaabloy.stg.commons.db;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.io.FileUtils;

public class SQLServerDropDBUtil {

	// jdbc password as args
	public static void main(String[] args) throws Exception {

		String server = args[0];
		String instanceName = args[1];
		String databaseName = args[2];
		String userName = args[3];
		String password = args[4];
		String filePath = args[5];
		
		deleteOldErrorFile(filePath);
		
		// Connects to master rather than to the target, because SQL Server cannot drop the
		// database a session is using.
		String connectionUrl = buildDatabaseUrl(server, instanceName);

		Connection conn = null;

		try {			
			conn = getConfiguredDataBaseConnection(userName, password, connectionUrl);
			// SQL Server does not allow CREATE DATABASE inside a user transaction, so each
			// statement has to commit on its own.
			conn.setAutoCommit(true);
			try (Statement stmt = conn.createStatement()) {
				String dbDropQuery = dbDropQuery(databaseName);
				// If the database does not exist or is still in use, this throws, the create never
				// runs, and the process exits with code 1.
				stmt.executeUpdate(dbDropQuery);
				String createDatabaseQuery = dbCreateQuery(databaseName);
				stmt.executeUpdate(createDatabaseQuery);
				
				// sets the size and growth of the new database's primary file
				String alterConfQuery = alterConfigurationQuery(databaseName);
				// MODIFY FILE names the logical file, and this relies on CREATE DATABASE giving
				// the primary file the database's own name by default.
				stmt.executeUpdate(alterConfQuery);
			}

			System.exit(0);
		} catch (SQLException e) {
			writeErrorToFile(filePath, e);
			System.exit(1);
		} catch (ClassNotFoundException e) {
			writeErrorToFile(filePath, e);
			System.exit(1);
		} finally {
			
			try {
				conn.close();
			} catch (SQLException e) {
				writeErrorToFile(filePath, e);
				System.exit(1);
			}
		}
	}

	private static void writeErrorToFile(String filePath, Exception e) {
		try {
			FileUtils.writeStringToFile(new File(filePath), e.getLocalizedMessage());
		} catch (IOException e1) {
			System.exit(2);
		}
	}

	private static void deleteOldErrorFile(String filePath) throws IOException {
		File errorFile = new File(filePath);
		if(errorFile.exists()) {
			FileUtils.forceDelete(errorFile);
		}
	}

	private static Connection getConfiguredDataBaseConnection(String userName, String password, String connectionUrl)
			throws SQLException, ClassNotFoundException {
		// If the jTDS driver is not on the classpath, this throws ClassNotFoundException, which
		// main turns into exit code 1.
		Class.forName("net.sourceforge.jtds.jdbc.Driver");
		return DriverManager.getConnection(connectionUrl, userName, password);
	}

	private static String dbDropQuery(String databaseName) {

		StringBuilder dbDropQuery = new StringBuilder();
		dbDropQuery.append("drop database ");
		dbDropQuery.append(quoteIdentifier(databaseName));

		return dbDropQuery.toString();
	}
	
	private static String dbCreateQuery(String databaseName) {

		StringBuilder dbCreateQuery = new StringBuilder();
		dbCreateQuery.append("create database ");
		dbCreateQuery.append(quoteIdentifier(databaseName));

		return dbCreateQuery.toString();
	}
	
	private static String alterConfigurationQuery(String databaseName) {

		StringBuilder alterConfigurationQuery = new StringBuilder();
		alterConfigurationQuery.append(" ALTER DATABASE ");
		alterConfigurationQuery.append(quoteIdentifier(databaseName));
		alterConfigurationQuery.append(" MODIFY FILE ");
		alterConfigurationQuery.append("(NAME = ");
		// The logical name is a string literal, so single quotes are doubled: o'brien becomes
		// 'o''brien'.
		alterConfigurationQuery.append("'" + databaseName.replace("'", "''") + "'");
		alterConfigurationQuery.append(", SIZE = 2048MB, FILEGROWTH = 256MB)");
		return alterConfigurationQuery.toString();
	}

	private static String quoteIdentifier(String name) {
		// A closing bracket inside a bracketed identifier is doubled, so my]db becomes [my]]db].
		return "[" + name.replace("]", "]]") + "]";
	}

	private static String buildDatabaseUrl(String server, String instanceName) {
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("jdbc:jtds:sqlserver://");
		urlBuilder.append(server);
		urlBuilder.append("/master");
		urlBuilder.append(";");
		urlBuilder.append("instance=");
		urlBuilder.append(instanceName);
		urlBuilder.append(";");
		urlBuilder.append("sendStringParametersAsUnicode=false");

		return urlBuilder.toString();
	}
}
