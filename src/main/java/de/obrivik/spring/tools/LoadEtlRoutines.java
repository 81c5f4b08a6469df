/*
 * Loads the ETL job definitions for one component into the database from the command line. main
 * checks for one or two arguments, optionally points ObriVikManager at a given obrivik directory,
 * and builds a Spring context from that directory's WEB-INF/standaloneApplicationContext.xml.
 * loadEtlRoutinesIntoDb then takes the data source and two job services from the context and
 * writes the job trees in a fixed order: the load-and-transform job, each special job, and, if one
 * exists, the unload job followed by a container that holds the unload job and the load job.
 */
package de.obrivik.spring.tools;

import de.obrivik.job.ContainerNode;
import de.obrivik.job.Timestamp;
import de.obrivik.job.UnloadParams;
import de.obrivik.servlet.ObriVikManager;
import de.obrivik.spring.service.DbJobDescriptionAdapter;
import de.obrivik.spring.service.JobDescriptionSource;

import java.io.File;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

public class LoadEtlRoutines {

   public static void main(String[] args) {
      System.out.println("Load ETL Routines");
      // Exactly one or two arguments: the component abbreviation, then optionally the obrivik
      // directory.
      if (args.length == 0 || args.length > 2) {
         System.err.println("Es werden ein (Komponentenk\u00fcrzel) oder zwei Parameter (Komponentenk\u00fcrzel, Pfad zu obrivik) erwartet!");
         return;
      }
      
      String obrivikDir = "obrivik";
      if (args.length == 2) {
         obrivikDir = "file:" + args[1];
         System.out.println("OBRIVIK_DIR: " + obrivikDir);
         // The WEB-INF path is a plain file path without the "file:" prefix, and it is set before
         // the context is created.
         ObriVikManager.setWEB_INFPfad(args[1] + File.separator + "WEB-INF");
      }
      
      // With "/opt/obrivik" as second argument this loads
      // "file:/opt/obrivik/WEB-INF/standaloneApplicationContext.xml". Without it, the path starts
      // at "obrivik" relative to the working directory.
      ApplicationContext appContext = new FileSystemXmlApplicationContext(String.join(File.separator, new String[] {obrivikDir, "WEB-INF",  "standaloneApplicationContext.xml"}));
      
      // args[0] is passed through unchanged as the component abbreviation.
      loadEtlRoutinesIntoDb(args[0], appContext);
      
   }

   /**
    * Liest ein LoadAndTransform-Template ein, instanziiert die Templates und schreibt sie in die Datenbank.
    */
   public static void loadEtlRoutinesIntoDb(String componentAbbreviation, ApplicationContext appContext ) {

   	   // getBean fails if no bean has this name, and the cast fails if the bean has another type.
   	   // The same holds for the two service beans below.
   	   DataSource dsEduetl  = (DataSource) appContext.getBean("dataSource");
	   JdbcTemplate jt = new JdbcTemplate(dsEduetl);
	   // With "if exists", the statement does nothing when the index is absent, so a repeated run
	   // does not fail at this step.
	   jt.execute ("drop index if exists ix_etl_step1");

           JobDescriptionSource entityJobDescriptionSource = (JobDescriptionSource) appContext.getBean("entityJobDescriptionSource");

	   DbJobDescriptionAdapter dbJobDescriptionAdapter = (DbJobDescriptionAdapter) appContext.getBean("dbJobDescriptionAdapter");
	   
      ContainerNode root = entityJobDescriptionSource.getLoadAndTransformJob(componentAbbreviation);
      // The Timestamp is added after the job's existing children and carries the root job's
      // systemInfoId.
      root.add(new Timestamp(root.systemInfoId));
      dbJobDescriptionAdapter.writeToDb (root);
      
      // Spezialjobs importieren
      List<ContainerNode> ulrs = entityJobDescriptionSource.getSpecialJobs(componentAbbreviation);
      // An empty list writes nothing here.
      for (ContainerNode ulr : ulrs) {
         // Unload Parameter nach vorne kopieren
         ulr.getActions().add(0, new UnloadParams (ulr.systemInfoId));
         dbJobDescriptionAdapter.writeToDb (ulr);
      }
      
      // Unload Routine übernehmen (falls vorhanden)
      ContainerNode rootUnl = entityJobDescriptionSource.getUnloadJob(componentAbbreviation);
      if (rootUnl != null) {
	      // load unload und root job in einem container
      	rootUnl.getActions().add(0, new UnloadParams (rootUnl.systemInfoId));
      	dbJobDescriptionAdapter.writeToDb (rootUnl);

      	// For "abc" the name is "ABC Unload, Load And Transform" and the id is
      	// "abc_unload_load_transform". The container reuses the load job's systemInfoId.
      	ContainerNode rootComplete = new ContainerNode (componentAbbreviation.toUpperCase() +" Unload, Load And Transform", componentAbbreviation+"_unload_load_transform", root.systemInfoId);
      	// The unload job is added before the load job, so it is the container's first child.
      	rootComplete.add (rootUnl);
      	rootComplete.add (root);
      	dbJobDescriptionAdapter.writeToDb (rootComplete);
      }

   }

}
