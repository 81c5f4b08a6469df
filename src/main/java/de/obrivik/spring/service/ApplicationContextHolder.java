/*
 * Holds the Spring ApplicationContext in a static volatile field so code that is not a bean can
 * look up beans through static methods. Spring sets the field by calling setApplicationContext
 * when it creates this component, and clear resets it to null.
 */
package de.obrivik.spring.service;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class ApplicationContextHolder implements ApplicationContextAware {
	private static volatile ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext ctx) {
		context = ctx;
	}

	/**
	 * When no context has been stored yet, this returns null instead of looking anything up. A
	 * null or empty name falls back to a lookup by type alone.
	 */
	public static <T> T getBean(String beanName, Class<T> requiredType) {
		if (getContext() != null) {
			if (beanName != null && !beanName.isEmpty())
				return getContext().getBean(beanName, requiredType);
			else
				return getContext().getBean(requiredType);
		} else
			return null;
	}

	public static Object getBean(String name) {
		return getContext().getBean(name);
	}

	public static <T> T getBean(Class<T> requiredType) {
		return getContext().getBean(requiredType);
	}

	public static ApplicationContext getContext() {
		return context;
	}

	public static void clear() {
		context = null;
	}
}
