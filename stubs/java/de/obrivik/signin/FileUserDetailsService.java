/*
 * Stand-in for the sign-in service (the identity provider outside this program that knows the users,
 * their roles and rights). It reads the users from a YAML file (setting users.file) each time one
 * signs in and answers them as SxUser. Passwords carry the prefix of Spring Security's delegating
 * password encoder, e.g. {noop}secret or {bcrypt}...
 */
package de.obrivik.signin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import de.obrivik.common.SxUser;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class FileUserDetailsService implements UserDetailsService
{
	/** One entry of the users file. */
	public static class UserEntry
	{
		public String name;
		public String password;
		public String role;
		public int userId;
		public Integer orgUnitLid;
		/** right -> (parameter -> comma separated values) */
		public Map<String, Map<String, String>> rights = new LinkedHashMap<>();
	}

	private final File usersFile;

	public FileUserDetailsService(String usersFile)
	{
		this.usersFile = new File(usersFile);
	}

	@Override
	public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException
	{
		List<UserEntry> users;
		try
		{
			users = new ObjectMapper(new YAMLFactory()).readValue(usersFile, new TypeReference<List<UserEntry>>() {});
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Cannot read users file " + usersFile.getAbsolutePath(), e);
		}
		for (UserEntry u : users)
		{
			if (u.name.equals(username))
			{
				return new SxUser(u.name, u.password, u.userId, u.role, u.orgUnitLid, u.rights, new HashSet<>());
			}
		}
		throw new UsernameNotFoundException(username);
	}
}
