package com.assaabloy.stg.commons.db;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a command-line tool as its users do, in a child JVM on the test class path.
 */
class CommandLine {

	static ProcessBuilder java(String... arguments) {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.addAll(Arrays.asList(arguments));
		return new ProcessBuilder(command);
	}

	static int run(String... arguments) throws Exception {
		return java(arguments).inheritIO().start().waitFor();
	}
}
