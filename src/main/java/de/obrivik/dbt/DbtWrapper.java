/*
 * Turns a DbtRunRequest into a command line and runs it as a process. Two threads read stdout and
 * stderr while the caller waits, optionally with a timeout, and stdout lines drive the progress
 * callback. After both readers are joined, toResult derives the node count or the staging table
 * names.
 */
package de.obrivik.dbt;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Runs the dbt or SQLFluff command line of a request in the dbt project folder (the folder that
 * holds the models folder). The output is read by threads named "DBT-..." and logged line by line,
 * so the job log keeps it.
 */
@Component
public class DbtWrapper {

	private static final Logger logger = LoggerFactory.getLogger(DbtWrapper.class);

	/** A line dbt prints when a node is done, e.g. "3 of 12 OK created sql table model ...". */
	private static final Pattern NODE_DONE = Pattern.compile("\\b\\d+ of \\d+ (OK|PASS|FAIL|ERROR|WARN|SKIP)\\b");

	/** A line SQLFluff prints per linted file, e.g. "== [models/x.sql] PASS". */
	private static final Pattern FILE_DONE = Pattern.compile("^== \\[.*\\] (PASS|FAIL)");

	/**
	 * On a nonzero exit, stdout lines matching this (the words case-insensitively) are copied into
	 * the error list.
	 */
	private static final Pattern ERROR_LINE = Pattern.compile("(?i)error|fail|\\| L");

	/**
	 * Appended only for NODE_COUNT_BUILD, so the listing covers models, seeds, snapshots and
	 * tests.
	 */
	private static final String[] BUILD_TYPES = {"--resource-type", "model", "--resource-type", "seed",
			"--resource-type", "snapshot", "--resource-type", "test"};

	@Value("${dbt.executable:dbt}")
	private String dbtExecutable = "dbt";

	@Value("${sqlfluff.executable:sqlfluff}")
	private String sqlfluffExecutable = "sqlfluff";

	public DbtRunResult execute(DbtRunRequest request) {
		File projectDir = DbtUtils.getDbtModelsDirectory(request.project).getParent().toFile();
		List<String> command = buildCommand(request);
		logger.info("Running " + String.join(" ", command) + " in " + projectDir);
		// Synchronized because the reader threads add to these lists while this thread may read
		// them.
		List<String> output = Collections.synchronizedList(new ArrayList<>());
		List<String> errors = Collections.synchronizedList(new ArrayList<>());
		if (!projectDir.isDirectory()) {
			return new DbtRunResult(DbtExecutionState.FAILED, output, List.of("No dbt project folder " + projectDir), 0);
		}
		DbtExecutionState state;
		Process process;
		try {
			process = new ProcessBuilder(command).directory(projectDir).start();
		} catch (IOException e) {
			logger.error("Could not start " + command.get(0), e);
			return new DbtRunResult(DbtExecutionState.FAILED, output, List.of("Could not start " + command.get(0) + ": " + e.getMessage()), 0);
		}
		Pattern done = request.action == DbtAction.SQLFLUFF_LINT ? FILE_DONE : NODE_DONE;
		// Counts matching lines, so the callback gets 1, 2, 3 and so on as nodes or files finish.
		AtomicInteger finished = new AtomicInteger();
		Thread out = pump(request.action + "-out", process.getInputStream(), line -> {
			output.add(line);
			if (request.progress != null && done.matcher(line).find()) {
				request.progress.accept(finished.incrementAndGet());
			}
		});
		Thread err = pump(request.action + "-err", process.getErrorStream(), errors::add);
		try {
			// A timeout of 0 skips the timed wait and blocks until exit; 3600000 ms kills the
			// process and reports 3600 s.
			if (request.timeoutMs > 0 && !process.waitFor(request.timeoutMs, TimeUnit.MILLISECONDS)) {
				process.destroyForcibly();
				errors.add(command.get(0) + " was stopped after the timeout of " + request.timeoutMs / 1000 + " s");
				state = DbtExecutionState.TIMEOUT;
			} else {
				int exitCode = process.waitFor();
				state = exitCode == 0 ? DbtExecutionState.SUCCESS : DbtExecutionState.FAILED;
				if (exitCode != 0) {
					// Matching stdout lines go into errors ahead of the exit code line.
					output.stream().filter(l -> ERROR_LINE.matcher(l).find()).forEach(errors::add);
					errors.add(command.get(0) + " exited with code " + exitCode);
				}
			}
			// Joining makes sure every line is read before the result is built; once the process
			// ends, its streams reach their end and both readers stop.
			out.join();
			err.join();
		} catch (InterruptedException e) {
			// Kills the process and restores the interrupt flag for the caller; output read so far
			// is kept, but the node count is 0.
			process.destroyForcibly();
			Thread.currentThread().interrupt();
			return new DbtRunResult(DbtExecutionState.FAILED, output, List.of("Interrupted: " + command.get(0)), 0);
		}
		return toResult(request.action, state, output, errors);
	}

	private static DbtRunResult toResult(DbtAction action, DbtExecutionState state, List<String> output, List<String> errors) {
		// Trimmed, with blank lines dropped, so each line counts as one listed node.
		List<String> lines = output.stream().map(String::trim).filter(l -> !l.isEmpty()).collect(Collectors.toList());
		// "hisinone.person" and "other.person" both become "person", and distinct keeps one.
		if (action == DbtAction.STAGING_TABLES) {
			// "dbt ls --output name" names a source as "<source>.<table>"
			lines = lines.stream().map(l -> l.substring(l.lastIndexOf('.') + 1)).distinct().collect(Collectors.toList());
		}
		boolean counting = action == DbtAction.NODE_COUNT_BUILD || action == DbtAction.NODE_COUNT_TEST;
		// For example, a successful NODE_COUNT_TEST that lists 12 names gives a count of 12; every
		// other case gives 0.
		return new DbtRunResult(state, lines, new ArrayList<>(errors), counting && state == DbtExecutionState.SUCCESS ? lines.size() : 0);
	}

	private List<String> buildCommand(DbtRunRequest request) {
		String dbt = executable(dbtExecutable);
		List<String> command = new ArrayList<>();
		switch (request.action) {
		case BUILD -> command.addAll(List.of(dbt, "build"));
		case TEST -> command.addAll(List.of(dbt, "test"));
		case GENERATE_DOCS -> command.addAll(List.of(dbt, "docs", "generate"));
		// --quiet keeps dbt's log lines off stdout, so stdout holds only the listed names.
		case NODE_COUNT_BUILD -> command.addAll(List.of(dbt, "--quiet", "ls", "--output", "name"));
		case NODE_COUNT_TEST -> command.addAll(List.of(dbt, "--quiet", "ls", "--output", "name", "--resource-type", "test"));
		case STAGING_TABLES -> command.addAll(List.of(dbt, "--quiet", "ls", "--output", "name", "--resource-type", "source"));
		// Returns early, so BUILD_TYPES and --select never apply to the lint.
		case SQLFLUFF_LINT -> {
			return List.of(executable(sqlfluffExecutable), "lint", DbtUtils.getDbtModelsDirectory(request.project).toString());
		}
		}
		if (request.action == DbtAction.NODE_COUNT_BUILD) {
			command.addAll(Arrays.asList(BUILD_TYPES));
		}
		// The selection is split on whitespace; for STAGING_TABLES, "stg_a +stg_b" becomes
		// --select +stg_a +stg_b. Docs generation ignores the selection.
		if (request.select != null && !request.select.isBlank() && request.action != DbtAction.GENERATE_DOCS) {
			command.add("--select");
			for (String s : request.select.trim().split("\\s+")) {
				// the staging tables are the sources upstream of the selection
				command.add(request.action == DbtAction.STAGING_TABLES && !s.startsWith("+") ? "+" + s : s);
			}
		}
		return command;
	}

	/** A setting with a path in it is taken from the working folder of the program. */
	private static String executable(String setting) {
		// "tools/dbt" becomes an absolute path from the working folder; a bare "dbt" is left for
		// the PATH lookup.
		return setting.contains(File.separator) ? new File(setting).getAbsolutePath() : setting;
	}

	/**
	 * Reading each stream on its own thread keeps the process from stalling on a full pipe while
	 * the caller waits.
	 */
	private static Thread pump(String name, InputStream in, Consumer<String> lineHandler) {
		Thread t = new Thread(() -> {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					logger.info(line);
					lineHandler.accept(line);
				}
			} catch (IOException e) {
				logger.warn("Reading the output stopped: " + e.getMessage());
			}
		}, "DBT-" + name);
		t.start();
		return t;
	}
}
