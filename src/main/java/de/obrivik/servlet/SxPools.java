package de.obrivik.servlet;

import de.obrivik.spring.service.ApplicationContextHolder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

/**
 * The pools of the clients (Mandanten), each on the program's data source bean "dataSource".
 */
public class SxPools {
	private static final Map<String, SxPool> pools = new ConcurrentHashMap<>();

	public static SxPool get(String mandantenId) {
		return pools.computeIfAbsent(mandantenId, id -> new SxPool(id, ApplicationContextHolder.getBean("dataSource", DataSource.class)));
	}
}
