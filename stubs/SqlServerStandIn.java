/*
 * Stand-in for Microsoft SQL Server and its Browser service, which do not run on these machines,
 * so that SQLServerDropDBUtil runs through the real jTDS 1.3.1 driver in its tests and tries. It
 * speaks the part of TDS (Microsoft's MS-TDS specification) that jTDS uses: the Browser's answer on
 * UDP 1434, LOGIN7 and SQL batches. It keeps its databases in memory, starting with master, and
 * carries out drop database, create database and ALTER DATABASE ... MODIFY FILE on them. It prints
 * each statement it receives and what came of it, a line each.
 *
 * Start: java stubs/SqlServerStandIn.java <instance> <tcp port> <user> <password>
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SqlServerStandIn {

	private static final int BROWSER_PORT = 1434;
	private static final String VERSION = "14.0.1000.169";
	private static final int SQL_BATCH = 0x01, REPLY = 0x04, LOGIN7 = 0x10;
	private static final int DONE_MORE = 0x01, DONE_ERROR = 0x02, DONE_COUNT = 0x10;
	private static final int PACKET_SIZE = 4096;

	/** Databases by name, compared as SQL Server's default collation does, regardless of case. */
	private static final Map<String, DatabaseFile> DATABASES = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	private static String instance, user, password;
	private static int port;

	/** The one primary file of a database; its logical name is the database's name. */
	static class DatabaseFile {
		final String name;
		long sizeMb = 8, growthMb = 64;

		DatabaseFile(String name) {
			this.name = name;
		}
	}

	static class SqlError extends RuntimeException {
		final int number, state, severity;

		SqlError(int number, int state, int severity, String message) {
			super(message);
			this.number = number;
			this.state = state;
			this.severity = severity;
		}
	}

	public static void main(String[] args) throws Exception {
		instance = args[0];
		port = Integer.parseInt(args[1]);
		user = args[2];
		password = args[3];
		DATABASES.put("master", new DatabaseFile("master"));
		ServerSocket server = new ServerSocket(port);
		DatagramSocket browser = new DatagramSocket(BROWSER_PORT);
		Thread browserThread = new Thread(() -> answerBrowser(browser));
		browserThread.setDaemon(true);
		browserThread.start();
		System.out.println("instance " + instance + " on tcp port " + port + ", browser on udp port " + BROWSER_PORT);
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	/** Answers a client's request (0x02) with this instance's name and TCP port. */
	private static void answerBrowser(DatagramSocket socket) {
		byte[] buffer = new byte[1024];
		try {
			while (true) {
				DatagramPacket request = new DatagramPacket(buffer, buffer.length);
				socket.receive(request);
				if (request.getLength() < 1 || buffer[0] != 0x02) {
					continue;
				}
				byte[] text = ("ServerName;" + InetAddress.getLocalHost().getHostName() + ";InstanceName;" + instance
						+ ";IsClustered;No;Version;" + VERSION + ";tcp;" + port + ";;").getBytes(StandardCharsets.US_ASCII);
				byte[] answer = new byte[text.length + 3];
				answer[0] = 0x05;
				answer[1] = (byte) text.length;
				answer[2] = (byte) (text.length >> 8);
				System.arraycopy(text, 0, answer, 3, text.length);
				socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
			}
		} catch (IOException e) {
			System.out.println("browser stopped: " + e);
		}
	}

	private static void serve(Socket socket) {
		try (socket; DataInputStream in = new DataInputStream(socket.getInputStream());
				OutputStream out = socket.getOutputStream()) {
			byte[] login = readMessage(in, LOGIN7);
			String loginUser = loginString(login, 40, false);
			Tokens reply = new Tokens();
			if (!user.equals(loginUser) || !password.equals(loginString(login, 44, true))) {
				String message = "Login failed for user '" + loginUser + "'.";
				reply.error(18456, 1, 14, message).done(DONE_ERROR, 0);
				writeMessage(out, reply);
				System.out.println("login " + loginUser + " -> error 18456: " + message);
				return;
			}
			reply.envChange(1, "master", "master").collation().loginAck().done(0, 0);
			writeMessage(out, reply);
			System.out.println("login " + loginUser + " -> ok");
			while (true) {
				writeMessage(out, execute(new String(readMessage(in, SQL_BATCH), StandardCharsets.UTF_16LE)));
			}
		} catch (EOFException e) {
			// the client closed the connection
		} catch (IOException e) {
			System.out.println("connection ended: " + e);
		}
	}

	/** Reads the packets of one message, checking its type, and returns their data joined. */
	private static byte[] readMessage(DataInputStream in, int type) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int status;
		do {
			byte[] header = new byte[8];
			in.readFully(header);
			if (header[0] != type) {
				throw new IOException("packet type " + header[0] + " where " + type + " was expected");
			}
			status = header[1];
			byte[] body = new byte[((header[2] & 0xFF) << 8 | header[3] & 0xFF) - 8];
			in.readFully(body);
			data.write(body);
		} while ((status & 0x01) == 0);
		return data.toByteArray();
	}

	private static void writeMessage(OutputStream out, Tokens reply) throws IOException {
		byte[] data = reply.toByteArray();
		int offset = 0, packetId = 1;
		do {
			int length = Math.min(PACKET_SIZE - 8, data.length - offset);
			boolean last = offset + length == data.length;
			out.write(new byte[] { REPLY, (byte) (last ? 1 : 0), (byte) ((length + 8) >> 8), (byte) (length + 8), 0, 0,
					(byte) packetId++, 0 });
			out.write(data, offset, length);
			offset += length;
		} while (offset < data.length);
		out.flush();
	}

	/** A LOGIN7 string from its offset and length in characters at the given place; the password is scrambled. */
	private static String loginString(byte[] login, int place, boolean scrambled) {
		int offset = (login[place] & 0xFF) | (login[place + 1] & 0xFF) << 8;
		int length = ((login[place + 2] & 0xFF) | (login[place + 3] & 0xFF) << 8) * 2;
		byte[] text = Arrays.copyOfRange(login, offset, offset + length);
		for (int i = 0; scrambled && i < text.length; i++) {
			int b = (text[i] ^ 0xA5) & 0xFF;
			text[i] = (byte) (b << 4 | b >> 4);
		}
		return new String(text, StandardCharsets.UTF_16LE);
	}

	/** Runs the statements of a batch in turn, up to the first error. */
	private static Tokens execute(String batch) {
		Tokens reply = new Tokens();
		Parser sql;
		try {
			sql = new Parser(batch);
		} catch (SqlError e) {
			System.out.println(batch.trim() + " -> error " + e.number + ": " + e.getMessage());
			return reply.error(e.number, e.state, e.severity, e.getMessage()).done(DONE_ERROR, 0);
		}
		if (!sql.more()) {
			return reply.done(0, 0);
		}
		while (sql.more()) {
			int start = sql.start();
			try {
				reply.rowCount = -1;
				String outcome = run(sql, reply);
				System.out.println(sql.text(start) + " -> " + outcome);
				reply.done((reply.rowCount < 0 ? 0 : DONE_COUNT) | (sql.more() ? DONE_MORE : 0), Math.max(0, reply.rowCount));
			} catch (SqlError e) {
				System.out.println(batch.substring(start).trim() + " -> error " + e.number + ": " + e.getMessage());
				return reply.error(e.number, e.state, e.severity, e.getMessage()).done(DONE_ERROR, 0);
			}
		}
		return reply;
	}

	private static String run(Parser sql, Tokens reply) {
		String verb = sql.word();
		switch (verb.toUpperCase()) {
		case "SET":
			// the settings that jTDS sends when it connects
			sql.skipToEnd();
			return "acknowledged";
		case "SELECT":
			sql.expect("@@MAX_PRECISION");
			sql.end();
			reply.tinyintRow(38);
			return "38";
		case "DROP": {
			sql.expect("DATABASE");
			String name = sql.name();
			sql.end();
			synchronized (DATABASES) {
				if (DATABASES.remove(name) == null) {
					throw new SqlError(3701, 1, 11, "Cannot drop the database '" + name
							+ "', because it does not exist or you do not have permission.");
				}
			}
			return "database '" + name + "' dropped";
		}
		case "CREATE": {
			sql.expect("DATABASE");
			String name = sql.name();
			sql.end();
			synchronized (DATABASES) {
				if (DATABASES.containsKey(name)) {
					throw new SqlError(1801, 3, 16, "Database '" + name + "' already exists. Choose a different database name.");
				}
				DATABASES.put(name, new DatabaseFile(name));
			}
			return "database '" + name + "' created";
		}
		case "ALTER": {
			sql.expect("DATABASE");
			String name = sql.name();
			sql.expect("MODIFY");
			sql.expect("FILE");
			sql.expect("(");
			sql.expect("NAME");
			sql.expect("=");
			String fileName = sql.name();
			Long sizeMb = null, growthMb = null;
			while (sql.next(",")) {
				String option = sql.word().toUpperCase();
				sql.expect("=");
				if (option.equals("SIZE")) {
					sizeMb = sql.megabytes();
				} else if (option.equals("FILEGROWTH")) {
					growthMb = sql.megabytes();
				} else {
					throw Parser.syntaxError(option);
				}
			}
			sql.expect(")");
			sql.end();
			synchronized (DATABASES) {
				DatabaseFile file = DATABASES.get(name);
				if (file == null) {
					throw new SqlError(911, 1, 16, "Database '" + name
							+ "' does not exist. Make sure that the name is entered correctly.");
				}
				if (!file.name.equalsIgnoreCase(fileName)) {
					throw new SqlError(5041, 1, 16, "MODIFY FILE failed. File '" + fileName + "' does not exist.");
				}
				file.sizeMb = sizeMb == null ? file.sizeMb : sizeMb;
				file.growthMb = growthMb == null ? file.growthMb : growthMb;
				return "file '" + file.name + "' of database '" + name + "': size " + file.sizeMb + " MB, growth "
						+ file.growthMb + " MB";
			}
		}
		default:
			throw Parser.syntaxError(verb);
		}
	}

	/** Reads a statement's words, bracketed or quoted names (]] or "") and string literals (''). */
	static class Parser {
		private static final List<String> STATEMENTS = List.of("SELECT", "SET", "DROP", "CREATE", "ALTER");
		private final String sql;
		private final List<String[]> tokens = new ArrayList<>();
		private final List<int[]> places = new ArrayList<>();
		private int next;

		Parser(String sql) {
			this.sql = sql;
			int i = 0;
			while (i < sql.length()) {
				char c = sql.charAt(i);
				int j = i + 1;
				if (c == '[' || c == '"' || c == '\'') {
					char close = c == '[' ? ']' : c;
					StringBuilder text = new StringBuilder();
					while (true) {
						if (j >= sql.length()) {
							throw new SqlError(105, 1, 15, "Unclosed quotation mark after the character string '" + text + "'.");
						}
						char d = sql.charAt(j++);
						if (d == close && j < sql.length() && sql.charAt(j) == close) {
							j++;
						} else if (d == close) {
							break;
						}
						text.append(d);
					}
					tokens.add(new String[] { c == '\'' ? "string" : "name", text.toString() });
				} else if (Character.isLetterOrDigit(c) || c == '_' || c == '@' || c == '#') {
					while (j < sql.length() && (Character.isLetterOrDigit(sql.charAt(j)) || "_@#$".indexOf(sql.charAt(j)) >= 0)) {
						j++;
					}
					tokens.add(new String[] { "word", sql.substring(i, j) });
				} else if (!Character.isWhitespace(c)) {
					tokens.add(new String[] { "symbol", String.valueOf(c) });
				}
				if (tokens.size() > places.size()) {
					places.add(new int[] { i, j });
				}
				i = j;
			}
		}

		static SqlError syntaxError(String near) {
			return new SqlError(102, 1, 15, "Incorrect syntax near '" + near + "'.");
		}

		private String[] take() {
			if (next == tokens.size()) {
				throw syntaxError(next == 0 ? "" : tokens.get(next - 1)[1]);
			}
			return tokens.get(next++);
		}

		String word() {
			String[] token = take();
			if (!token[0].equals("word")) {
				throw syntaxError(token[1]);
			}
			return token[1];
		}

		/** A plain, bracketed or quoted name, or a string literal where SQL Server takes one. */
		String name() {
			return take()[1];
		}

		boolean next(String text) {
			if (next < tokens.size() && !tokens.get(next)[0].equals("string") && tokens.get(next)[1].equalsIgnoreCase(text)) {
				next++;
				return true;
			}
			return false;
		}

		void expect(String text) {
			if (!next(text)) {
				throw syntaxError(next < tokens.size() ? tokens.get(next)[1] : text);
			}
		}

		/** A size such as 2048MB or 2 GB, in megabytes; without a unit, megabytes. */
		long megabytes() {
			String size = word();
			String unit = size.replaceFirst("^[0-9]+", "");
			if (unit.isEmpty() && next < tokens.size() && tokens.get(next)[1].matches("(?i)KB|MB|GB|TB")) {
				unit = word();
			}
			if (size.equals(unit)) {
				throw syntaxError(size);
			}
			long number = Long.parseLong(size.replaceFirst("[^0-9].*$", ""));
			switch (unit.toUpperCase()) {
			case "":
			case "MB":
				return number;
			case "KB":
				return number / 1024;
			case "GB":
				return number * 1024;
			case "TB":
				return number * 1024 * 1024;
			default:
				throw syntaxError(size);
			}
		}

		/** The end of a statement: the end of the batch, a semicolon or the start of the next statement. */
		private boolean atEnd() {
			return next == tokens.size() || tokens.get(next)[1].equals(";")
					|| tokens.get(next)[0].equals("word") && STATEMENTS.contains(tokens.get(next)[1].toUpperCase());
		}

		void end() {
			if (!atEnd()) {
				throw syntaxError(tokens.get(next)[1]);
			}
			next(";");
		}

		void skipToEnd() {
			while (!atEnd()) {
				next++;
			}
			end();
		}

		boolean more() {
			return next < tokens.size();
		}

		int start() {
			return places.get(next)[0];
		}

		/** The statement's text, from its start to its last token. */
		String text(int start) {
			return sql.substring(start, places.get(Math.max(next - 1, 0))[1]);
		}
	}

	/** The tokens of one reply (MS-TDS 2.2.7), as TDS 7.1 lays them out. */
	static class Tokens extends ByteArrayOutputStream {
		int rowCount;

		private Tokens u16(int value) {
			write(value);
			write(value >> 8);
			return this;
		}

		private Tokens u32(int value) {
			return u16(value).u16(value >> 16);
		}

		private Tokens text(String value) {
			writeBytes(value.getBytes(StandardCharsets.UTF_16LE));
			return this;
		}

		/** A string with its length in characters in one byte. */
		private Tokens bVarchar(String value) {
			write(value.length());
			return text(value);
		}

		Tokens envChange(int type, String newValue, String oldValue) {
			write(0xE3);
			return u16(3 + 2 * (newValue.length() + oldValue.length())).u8(type).bVarchar(newValue).bVarchar(oldValue);
		}

		private Tokens u8(int value) {
			write(value);
			return this;
		}

		/** SQL_Latin1_General_CP1_CI_AS, from which jTDS takes the character set. */
		Tokens collation() {
			write(0xE3);
			u16(8).u8(7).u8(5);
			writeBytes(new byte[] { 0x09, 0x04, (byte) 0xD0, 0x00, 0x34 });
			return u8(0);
		}

		Tokens loginAck() {
			String program = "Microsoft SQL Server";
			write(0xAD);
			u16(10 + 2 * program.length()).u8(1);
			writeBytes(new byte[] { 0x71, 0x00, 0x00, 0x01 });
			bVarchar(program);
			writeBytes(new byte[] { 14, 0, 1000 >> 8, (byte) 1000 });
			return this;
		}

		Tokens error(int number, int state, int severity, String message) {
			String server = instance;
			write(0xAA);
			u16(4 + 1 + 1 + 2 + 2 * message.length() + 1 + 2 * server.length() + 1 + 2);
			u32(number).u8(state).u8(severity).u16(message.length()).text(message).bVarchar(server).bVarchar("");
			return u16(1);
		}

		/** One row of one unnamed tinyint column. */
		Tokens tinyintRow(int value) {
			write(0x81);
			u16(1).u16(0).u16(0).u8(0x30).u8(0);
			write(0xD1);
			rowCount = 1;
			return u8(value);
		}

		Tokens done(int status, int rowCount) {
			write(0xFD);
			return u16(status).u16(0).u32(rowCount);
		}
	}
}
