/*
 * Servlet filter in the Spring Security chain that, when an authentication is already present but
 * the HTTP session has no "user" attribute, reads the authenticated name and logs a debug message
 * if it is non-null, then passes the request on unchanged.
 */
package de.obrivik.saiku;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.AnonymousAuthenticationFilter;

public class SuperXLDAPAnmeldungFilter extends AnonymousAuthenticationFilter {

    public static Logger logger = Logger.getLogger(SuperXLDAPAnmeldungFilter.class);

    public SuperXLDAPAnmeldungFilter(String key) {
        super(key);
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;

        if (SecurityContextHolder.getContext().getAuthentication() != null) {
            // getSession() without an argument creates a session when none exists, so this check
            // can open one.
            if (req.getSession().getAttribute("user") == null) {
                String kennungImRequest = SecurityContextHolder.getContext().getAuthentication().getName();
                if (kennungImRequest != null) {
                    logger.debug("Gastanmeldung kennung=gast* im Request gefunden");

                }
            }
        }

        // Reached on every path, and super.doFilter is never called, so the parent class's own
        // handling does not run here.
        chain.doFilter(request, response);
    }
}
