package de.obrivik.spring.batch.job;

import de.obrivik.job.ContainerNode;
import de.obrivik.util.PathAndFileUtils;

import java.io.File;
import java.io.StringWriter;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobExecutionListener;

/**
 * For the lifetime of one job, sends the listed loggers' output to a per-job file and to an
 * in-memory buffer. afterJob detaches both again.
 */
public class BiJobLoggingListener implements JobExecutionListener {

	static Logger logger = Logger.getLogger(BiJobLoggingListener.class);
	private static final String BATCH_JOB_FILE_APPENDER = "BATCH_JOB_FILE_APPENDER";
	private static final String BATCH_JOB_STRING_APPENDER = "BATCH_JOB_STRING_APPENDER";

	private static final List<String> loggerNames = List.of("de.obrivik.spring.batch","de.obrivik.dbt","de.obrivik.bin.fm.EtlStarter","de.obrivik.spring.service.BatchJobDescriptionAdapter","de.obrivik.spring.service.EntityJobDescriptionSource", "org.springframework.batch.core.job","org.springframework.jdbc.datasource.init.ScriptUtils");

	private static final Level logLevel = Level.DEBUG;
	private static final PatternLayout PATTERN_SHORT = new PatternLayout("%d{HH:mm:ss} %p|%c{1}| %m%n");
	private static final PatternLayout PATTERN_LONG = new PatternLayout("%d{ISO8601} [%p|%t|%c{1}] %m%n");
	private File logFile;
	private StringWriter logWriter;
	private String jobName;
	// this listener's own appenders: another job's listener attaches its own under the same names
	private Appender fileAppender;
	private Appender stringAppender;

	public BiJobLoggingListener(String jobName, ContainerNode.JobSource jobSource) {
		this.jobName = jobName;
		// This logger sits below "de.obrivik.spring.batch" in the log4j hierarchy. The next lines
		// reach the job appenders only because they are attached first.
		logWriter = attachJobAppenders();
		String readFrom = String.format("Job %s was read from %s\n", jobName, jobSource);
		logger.info(readFrom);
		logger.info("*".repeat(readFrom.length()-1) + "\n"); // -1, weil wg. \n ein Zeichen mehr ist.
	}

	@Override
	public void beforeJob(JobExecution jobExecution) {
	}

	public void afterJob(JobExecution jobExecution) {
		detachJobAppenders();
	}

	// Returns the log text written since the last call and clears the buffer.
	public String getNextLogSection() {
		if (logWriter == null) {
			return "";
		}
		logWriter.flush();
		// Only the length recorded here is read and then deleted. Text appended after it stays in
		// the buffer for the next call.
		int logWriterNextPos = logWriter.getBuffer().length();
		String logSection = logWriter.getBuffer().substring(0, logWriterNextPos);
		logWriter.getBuffer().delete(0, logWriterNextPos);
		return logSection;
	}

	@SuppressWarnings("deprecation")
	private StringWriter attachJobAppenders() {
		// The filter is bound to the name of the thread that constructs the listener, so
		// construction must happen on the thread that runs the job.
		EtlJobLoggingFilter logFilter = new EtlJobLoggingFilter(Thread.currentThread().getName());

		// jobName may contain slashes, spaces and commas;
		// replace or remove these to create valid filenames.
		String jobFileName = StringUtils.remove(StringUtils.replaceChars(jobName, " /", "_-"),",");

		StringWriter stringWriter = new StringWriter();
		WriterAppender writerAppender = new WriterAppender();
		writerAppender.setWriter(stringWriter);
		writerAppender.setName(BATCH_JOB_STRING_APPENDER); // named instance to remove it later
		writerAppender.setLayout(PATTERN_SHORT);
		writerAppender.setThreshold(logLevel);
		writerAppender.clearFilters();
		writerAppender.addFilter(logFilter);
		writerAppender.activateOptions();

		FileAppender fa = new FileAppender();
		fa.setName(BATCH_JOB_FILE_APPENDER);
		String logdir = PathAndFileUtils.getWebinfPath() + File.separator + "logs" + File.separator + "jobs" + File.separator;
		String logFilePath = logdir + jobFileName + ".log";
		fa.setFile(logFilePath);
		fa.setLayout(PATTERN_LONG);
		fa.setThreshold(logLevel);
		// false truncates the file on each run, so the file holds only the latest run of a job
		// with this name.
		fa.setAppend(false);
		fa.clearFilters();
		fa.addFilter(logFilter);
		fa.activateOptions();
		// Every logger shares the same two appender instances, so all output goes through one file
		// handle and one buffer.
		for (String loggerName : loggerNames) {
			Logger batchLogger = Logger.getLogger(loggerName);
			// Appenders already configured on these loggers are dropped, and detachJobAppenders
			// does not restore them.
			batchLogger.removeAllAppenders();
			batchLogger.addAppender(fa);
			batchLogger.addAppender(writerAppender);
			batchLogger.setLevel(logLevel);
		}

		fileAppender = fa;
		stringAppender = writerAppender;
		logFile = new File(logFilePath);
		return stringWriter;
	}


	public File getLogFile() {
		return logFile;
	}

	private void detachJobAppenders() {
		for (String loggerName : loggerNames) {
			Logger batchLogger = Logger.getLogger(loggerName);

			fileAppender.close();
			batchLogger.removeAppender(fileAppender);

			stringAppender.close();
			batchLogger.removeAppender(stringAppender);
			// A null level makes the logger inherit its parent's level again; not while the
			// appenders of a job started later are still attached.
			if (batchLogger.getAppender(BATCH_JOB_FILE_APPENDER) == null) {
				batchLogger.setLevel(null);
			}
		}
	}
}
