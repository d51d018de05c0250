/*
 * Command-line tool that resets the password of the support-tool user named admin in a PostgreSQL
 * database. It takes the server, the database user, the database password, the new password and an
 * error-file path as five positional arguments. It reads the stored salt for admin, hashes the new
 * password with SHA-256 and that salt, and writes the hash back. The result is given by the exit
 * code: 0 on success, 1 after a database or driver error whose message goes to the error file, and
 * 2 if that file cannot be written.
 */
package com.assaabloy.stg.commons.db;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.io.FileUtils;
import org.springframework.security.authentication.encoding.ShaPasswordEncoder;

public class ChangeSupportToolUserPassword {

	// jdbc password as args
	public static void main(String[] args) throws Exception {

		System.out.println("Change password called..");
		
		// With fewer than five arguments, main throws ArrayIndexOutOfBoundsException before
		// touching any file or the database.
		String server = args[0];
		String userName = args[1];
		String password = args[2];
		String newpswd = args[3];
		String filePath = args[4];
		
		// Removing the previous run's file means an error file exists after the run only if this
		// run failed.
		deleteOldErrorFile(filePath);
		
		String connectionUrl = buildDatabaseUrl(server);

		Connection conn = null;

		try {			
			conn = getConfiguredDataBaseConnection(userName, password, connectionUrl);
			conn.setAutoCommit(true);	
			
			
			String select = saltForUserQuery("admin");

			String salt = null;
			try (Statement stmt = conn.createStatement()) {
				try (ResultSet rs = stmt.executeQuery(select)) {
					// Only the first row is read; if no admin row exists, salt stays null and is
					// passed to the encoder as null.
					if (rs.next()) {
						salt = rs.getString(1);
					}
				}
			}
			
            // The strength 256 selects SHA-256.
            ShaPasswordEncoder sha = new ShaPasswordEncoder(256);
            String pswdHash = sha.encodePassword (newpswd, salt);
            String update = changePasswordQuery(pswdHash);
            try (Statement stmt = conn.createStatement()) {
            	stmt.executeUpdate(update);
            }

			// System.exit does not return, so this path and both catch branches never reach the
			// finally block; it runs only when some other exception type leaves the try.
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
			// Overwrites any file at that path, using the platform default charset.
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
		
		
		Class.forName("org.postgresql.Driver");
		return DriverManager.getConnection(connectionUrl, userName, password);
	}

	private static String changePasswordQuery(String password) {

		StringBuilder changePasswordQuery = new StringBuilder();
		changePasswordQuery.append("update assaabloy_supporttool_user ");
		changePasswordQuery.append("set password='"+password +"' ");
		changePasswordQuery.append("where user_name='admin' ");
		
		return changePasswordQuery.toString();
	}
	private static String saltForUserQuery(String uname) {

		StringBuilder saltForUserQuery = new StringBuilder();
		saltForUserQuery.append("select salt from assaabloy_supporttool_user ");
		saltForUserQuery.append("where user_name='"+uname+"'");
		
		return saltForUserQuery.toString();
	}

	private static String buildDatabaseUrl(String server) {
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("jdbc:postgresql://");
		urlBuilder.append(server);
		
		return urlBuilder.toString();
	}
}
