package de.obrivik.servlet;

import de.obrivik.spring.service.ApplicationContextHolder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

/**
 * The pools of the clients (Mandanten), each on the program's data source bean "dataSource" (of the
 * context that runs now: a pool of an earlier, closed context is made anew).
 */
public class SxPools {
	private static final Map<String, SxPool> pools = new ConcurrentHashMap<>();

	public static SxPool get(String mandantenId) {
		DataSource dataSource = ApplicationContextHolder.getBean("dataSource", DataSource.class);
		return pools.compute(mandantenId, (id, pool) -> pool != null && pool.getDataSource() == dataSource ? pool : new SxPool(id, dataSource));
	}
}
