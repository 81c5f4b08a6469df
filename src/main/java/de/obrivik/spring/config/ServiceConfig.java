/*
 * Registers a UserServiceImpl as the UserService bean, which DataSourceDiscardingUserStuff injects
 * to look up the current user.
 */
package de.obrivik.spring.config;

import de.obrivik.spring.service.UserService;
import de.obrivik.spring.service.UserServiceImpl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ServiceConfig {

	@Bean
	public UserService userService() {
		return new UserServiceImpl();
	}

}
