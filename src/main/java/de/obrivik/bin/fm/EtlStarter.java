package de.obrivik.bin.fm;

import de.obrivik.spring.batch.His1DataSources;
import de.obrivik.spring.service.ApplicationContextHolder;

import java.util.Map;

import org.pentaho.di.core.KettleEnvironment;
import org.pentaho.di.core.database.util.DatabaseUtil;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.job.Job;
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs Kettle jobs (.kjb) and transformations (.ktr) inside this JVM. Kettle gets its named
 * connections from the data sources of the program (the bean His1DataSources).
 */
public class EtlStarter {

	private static final Logger logger = LoggerFactory.getLogger(EtlStarter.class);

	private final String mandantenId;

	public EtlStarter(String mandantenId) {
		this.mandantenId = mandantenId;
	}

	/**
	 * Runs the file with the given parameters as Kettle variables. With waitUntilFinished a job or
	 * transformation that ends with errors throws, so the calling step fails.
	 */
	public void kettleCallEmbedded(String path, Map<?, ?> params, boolean waitUntilFinished) throws Exception {
		logger.info("Kettle: running " + path + " for mandant " + mandantenId);
		KettleEnvironment.init();
		His1DataSources dataSources = ApplicationContextHolder.getBean(null, His1DataSources.class);
		if (dataSources != null) {
			DatabaseUtil.setDataSourceProviderInterface(dataSources);
		}
		try {
			run(path, params, waitUntilFinished);
		} catch (KettleException e) {
			logger.error(e.getMessage());
			throw e;
		}
	}

	private void run(String path, Map<?, ?> params, boolean waitUntilFinished) throws Exception {
		int errors;
		if (path.endsWith(".ktr")) {
			Trans trans = new Trans(new TransMeta(path));
			params.forEach((k, v) -> trans.setVariable(String.valueOf(k), String.valueOf(v)));
			trans.execute(null);
			if (!waitUntilFinished) {
				return;
			}
			trans.waitUntilFinished();
			errors = trans.getErrors();
		} else {
			Job job = new Job(null, new JobMeta(path, null));
			params.forEach((k, v) -> job.setVariable(String.valueOf(k), String.valueOf(v)));
			job.start();
			if (!waitUntilFinished) {
				return;
			}
			job.waitUntilFinished();
			errors = job.getErrors();
		}
		if (errors > 0) {
			throw new KettleException("Kettle: " + path + " finished with " + errors + " error(s)");
		}
		logger.info("Kettle: " + path + " finished");
	}
}
