/*
 * On web application startup, loads data source definitions into WMDriver from the XML resource
 * named by the ssa.config context init parameter; any failure is logged and rethrown, so startup
 * fails.
 */
package com.branerix.sce.wm9.jdbc;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.configuration.XMLConfiguration;
import org.apache.log4j.Logger;

public class WM9DriverContextListener implements ServletContextListener {

	private static final Logger log = Logger.getLogger(WM9DriverContextListener.class);
	private static final String SSA_CONFIG_KEY = "ssa.config";


	@Override
	public void contextDestroyed(ServletContextEvent sce) {
	}
	

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		try {
			ServletContext context = sce.getServletContext();
			String ssaConfig = context.getInitParameter(SSA_CONFIG_KEY);
			if (ssaConfig != null) {
				log.info("*** loading from servlet context parameter: " + ssaConfig);
				// The first use of WMDriver runs its static setup, so its system-property
				// configuration loads first and same-named entries here replace it.
				WMDriver.processConfig(new XMLConfiguration(context.getResource(ssaConfig)));
			}
        } catch (Throwable t) {
        	log.error("Exception initializing driver", t);
			throw new ExceptionInInitializerError(t);
		}
    }
}
