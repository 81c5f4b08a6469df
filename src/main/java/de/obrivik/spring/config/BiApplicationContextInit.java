/*
 * Reacts to every refresh of a Spring context by taking the DataSource and EtlJobApi beans from
 * that context. It installs module functions only when the database is not empty and
 * ObriVikManager.isHis1 is set, passing each installed component's abbreviation to
 * installModuleFunctions. The dbFunctionsLoaded flag limits a completed installation to one per
 * instance.
 */
package de.obrivik.spring.config;

import de.obrivik.rest.EtlJobApi;
import de.obrivik.servlet.ObriVikManager;

import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Installs the database module functions of all installed components once the
 * application context has been refreshed.
 */
@Component
public class BiApplicationContextInit {

    Logger logger = Logger.getLogger(BiApplicationContextInit.class);
    /**
     * Set only after the loop finishes, so if an install throws, the flag stays false and the next
     * refresh tries every component again.
     */
    private boolean dbFunctionsLoaded = false;

    @EventListener
    void contextRefreshedEvent(ContextRefreshedEvent cre) {
        ApplicationContext ctx = cre.getApplicationContext();
        // getBean by type needs a single or primary DataSource bean in the refreshed context.
        DataSource ds = ctx.getBean(DataSource.class);
        // Checked on every refresh, before the flag, so an empty database is logged each time.
        if (ObriVikManager.checkDatabaseEmpty(ds)) {
            logger.warn("eduetl db empty. Not installing module functions.");
            return;
        }
        logger.info("Installing module functions:");
        if (ObriVikManager.isHis1) {
            if (!dbFunctionsLoaded) {
                EtlJobApi jobApi = ctx.getBean(EtlJobApi.class);
                List<de.obrivik.rest.model.job.Component> components = jobApi.getAllComponentAndConnectorDetails();
                for (de.obrivik.rest.model.job.Component component : components) {
                    if (component.isInstalled()) {
                        logger.info("Installing module funtions for " + component.getName());
                        jobApi.installModuleFunctions(component.getAbbreviation());
                    }
                }
                logger.info("Installing module funtions finished.");
                dbFunctionsLoaded = true;
            }
        }
    }

}
