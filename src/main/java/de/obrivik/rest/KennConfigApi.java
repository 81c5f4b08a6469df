/*
 * Serves the REST endpoints under /api/kenn-config that read and edit Stichtage, Lieferfreigaben
 * and their lookup lists. Every endpoint first calls a UserService rights check. Reads combine
 * repository loads with raw SQL run through a JdbcTemplate built per request from the DataSource.
 * Writes reject client-supplied tids, check the input against the active rows of kenn_stichtagsart
 * and related tables, and then save through the repositories. Saving Stichtage and both delete
 * endpoints each run in one manual transaction, so a single failure rolls back the whole batch.
 */
package de.obrivik.rest;

import de.obrivik.jdbc.entity.kenn.ReportStichtagsart;
import de.obrivik.jdbc.entity.kenn.Stichtag;
import de.obrivik.jdbc.entity.kennx.Lieferfreigabe;
import de.obrivik.jdbc.entity.kennx.LieferfreigabeFilter;
import de.obrivik.jdbc.entity.kennx.LieferfreigabeHs;
import de.obrivik.jdbc.entity.kennx.LieferfreigabeStichtagsart;
import de.obrivik.jdbc.entity.kennx.LieferfreigabeStichtagsartBezugszeit;
import de.obrivik.jdbc.repository.kenn.StichtagRepository;
import de.obrivik.jdbc.repository.kennx.LieferfreigabeFilterRepository;
import de.obrivik.jdbc.repository.kennx.LieferfreigabeRepository;
import de.obrivik.spring.service.UserService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/kenn-config")
public class KennConfigApi extends RestControllerBase {
	/**
	 * Static and shared by all requests; it is also returned by getLogger.
	 */
	static Logger logger = Logger.getLogger(KennConfigApi.class);

	@Autowired
	DataSource dataSource;

	@Autowired
	LieferfreigabeRepository kennxLieferfreigabeRepository;

	@Autowired
	StichtagRepository stichtagRepository;

	@Autowired
	LieferfreigabeFilterRepository kennxLieferfreigabeFilterRepository;

	@Autowired
	PlatformTransactionManager transactionManager;

	@Autowired
	UserService userService;

	@Override
	protected Logger getLogger() {
		return logger;
	}

	@RequestMapping(method = RequestMethod.GET, path = "/stichtage")
	public List<Stichtag> getStichtageConfig() {
		userService.checkStichtageRights();

		// Sorted by Stichtagsart and then Bezugszeit. getStichtagId also calls this method, so
		// that lookup repeats the rights check.
		return stichtagRepository.findAllByOrderByStichtagsartAscBezugszeitAsc();
	}

	@RequestMapping(method = RequestMethod.POST, path = "/stichtage")
	public Boolean saveStichtageConfig(@RequestBody List<Stichtag> stichtage) {
		userService.checkStichtageRights();

		JdbcTemplate jt = new JdbcTemplate(dataSource);

		// The whole list is saved in one transaction, so one invalid Stichtag leaves none of the
		// list stored.
		TransactionStatus transaction = this.transactionManager.getTransaction(null);
		try {
			for (Stichtag stichtag : stichtage) {
				// Validate
				validateNoOverwriting(stichtag.tid);
				// May also fill in stichtag.bezugsart from the database before the save.
				validateStichtagIntegrity(jt, stichtag);

				// Reuses the tid of a stored Stichtag with the same Bezugszeit and Stichtagsart. A
				// resubmitted pair is therefore saved under its existing id and does not become a
				// second row. It is null when no such row exists.
				stichtag.tid = getStichtagId(stichtag);

				// And save
				Stichtag saved = stichtagRepository.save(stichtag);
				if (saved.tid == null)
					throw new RuntimeException("Couldn't save");
			}
			this.transactionManager.commit(transaction);
		} catch (InputValidationError err) {
			this.transactionManager.rollback(transaction);
			logger.error("Could not save Stichtage", err);
			throw err;
		} catch (Exception e) {
			this.transactionManager.rollback(transaction);
			logger.error("Could not save Stichtage", e);
			throw new RuntimeException("Could not save Stichtage");
		}
		return Boolean.TRUE;
	}

	/**
	 * Reloads the full stored list for each Stichtag being saved, so the cost grows with list
	 * length times table size.
	 */
	private Integer getStichtagId(Stichtag stichtag) {
		List<Stichtag> stichtage = getStichtageConfig();
		int stichtagsIndex = indexOfStichtag(stichtage, stichtag);
		if (stichtagsIndex != -1) {
			return stichtage.get(stichtagsIndex).tid;
		}
		return null;
	}

	/**
	 * Matching is by equal Bezugszeit (both null counts as equal) and by Stichtagsart id after
	 * trimming. For example, a stored "AB  " matches an incoming "AB". It returns the first match
	 * or -1.
	 */
	public static int indexOfStichtag(List<Stichtag> stichtage, Stichtag stichtag) {
		for (int i = 0; i < stichtage.size(); i++) {
			if (Objects.equals(stichtage.get(i).bezugszeit, stichtag.bezugszeit)
					&& stichtage.get(i).stichtagsart_id.trim().equals(stichtag.stichtagsart_id.trim())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Requires exactly one active kenn_stichtagsart row for the id. It enforces the date
	 * requirement, defaults or checks the Bezugsart, and checks the Bezugszeit format against it.
	 */
	private static void validateStichtagIntegrity(JdbcTemplate jt, Stichtag stichtag) {
		//Check that Bezugsart and Stichtagsart are set correctly	
		Object[] args = new Object[] { stichtag.stichtagsart_id };
		int[] typesArg = new int[] { Types.CHAR };
		SqlRowSet bezugsartRs = jt.queryForRowSet(
				"SELECT bezugsart, druck AS stichtagsart, datum_wird_ausgewertet FROM kenn_stichtagsart WHERE apnr = ? AND aktiv = '1';",
				args, typesArg);

		// last() is false on an empty result, and getRow() is 2 or more when there are duplicates.
		// Both cases fall to the else branch. On success the cursor stays on the single row that
		// the following getters read.
		if (bezugsartRs.last() && bezugsartRs.getRow() == 1) {
			int datumWirdAusgewertet = bezugsartRs.getInt("datum_wird_ausgewertet");
			// A flag value of 1 means the Stichtagsart needs a concrete date; any other value
			// allows a null stichtag.
			if (datumWirdAusgewertet == 1 && stichtag.stichtag == null) {
				throw new InputValidationError("Für die Stichtagsart '" + stichtag.stichtagsart_id
						+ "' ist ein Datum zwingend erforderlich.");
			}

			String bezugsartLookup = bezugsartRs.getString("bezugsart");
			if (stichtag.bezugsart == null) {
				// Set Bezugsart automatically
				stichtag.bezugsart = bezugsartLookup;
			} else if (!bezugsartLookup.equals(stichtag.bezugsart)) {
				throw new InputValidationError("Bezugsart '" + stichtag.bezugsart
						+ "' ist ungültig für Stichtagsart '" + stichtag.stichtagsart_id + "'");
			}

			// After the preceding branch, stichtag.bezugsart equals the looked-up value. For
			// Bezugsart "S", a Bezugszeit of 20231 matches ^[0-9]{4}[1-2]$ but 20233 is rejected.
			// A null Bezugszeit skips this check.
			if (stichtag.bezugszeit != null && !stichtag.bezugszeit.toString()
					.matches(bezugszeitPatternFunction(stichtag.bezugsart))) {
				throw new InputValidationError("Bezugszeit '" + stichtag.bezugszeit
						+ "' passt nicht zur Bezugsart '" + bezugsartLookup + "' der Stichtagart '"
						+ stichtag.stichtagsart_id);
			}

		} else {
			throw new InputValidationError("Konnte keine (eindeutige) Bezugsart für Stichtagsart '"
					+ stichtag.stichtagsart_id + "' finden");
		}
	}

	@RequestMapping(method = RequestMethod.POST, path = "/deleteStichtage")
	public Boolean deleteStichtage(@RequestBody int[] stichtageIds) {
		userService.checkStichtageRights();

		// All ids are deleted or none. The caught exception is rethrown as it is, not wrapped.
		TransactionStatus transaction = this.transactionManager.getTransaction(null);
		try {
			for (int stichtageId : stichtageIds) {
				this.stichtagRepository.deleteById(stichtageId);
			}
			this.transactionManager.commit(transaction);
		} catch (Exception e) {
			this.transactionManager.rollback(transaction);
			logger.error("Could not delete Stichtag", e);
			throw e;
		}
		return Boolean.TRUE;
	}

	@RequestMapping(method = RequestMethod.GET, path = "/reportStichtagsartIds")
	public List<ReportStichtagsart> getReportStichtage() {
		userService.checkStichtageRights();

		JdbcTemplate jt = new JdbcTemplate(dataSource);
		// The LEFT JOIN to kenn_stichtag combined with IS NOT NULL keeps only Stichtagsarten that
		// have at least one stored Stichtag. DISTINCT removes repeated report/Stichtagsart pairs
		// that come from several Stichtage.
		SqlRowSet report_stichtagsart = jt.queryForRowSet("SELECT DISTINCT trim(krfs.druck) AS report_name, trim(krs.stichtagsart_id) AS stichtagsart_id\n" 
														+ "FROM kenn_report_stichtagsart krs\n"
														+ "LEFT JOIN kenn_stichtag ks ON ks.stichtagsart_id = krs.stichtagsart_id\n"
														+ "LEFT JOIN kenn_report kr ON kr.apnr = krs.report_id\n"
														+ "LEFT JOIN kenn_report_fuer_stichtagsarten krfs on kr.gruppe=krfs.apnr\n"
														+ "WHERE ks.stichtagsart_id IS NOT NULL");
		report_stichtagsart.beforeFirst();

		// Groups Stichtagsart ids by report display name. A row with no report name is grouped
		// under a null key, which HashMap allows.
		HashMap<String,List<String>> report_stichtagsarten = new HashMap<>();
		while (report_stichtagsart.next()) {
			report_stichtagsarten.computeIfAbsent(report_stichtagsart.getString("report_name"), k -> new ArrayList<>()).add(report_stichtagsart.getString("stichtagsart_id"));
		}

		List<ReportStichtagsart> report_stichtagsart_ids = new ArrayList<>();
		// HashMap iteration order is unspecified, so the returned list has no defined order.
		for (Map.Entry<String,List<String>> entry : report_stichtagsarten.entrySet())
		{
			report_stichtagsart_ids.add(new ReportStichtagsart(entry.getKey(), entry.getValue()));
		}
		
		return report_stichtagsart_ids;

	}

	@RequestMapping(method = RequestMethod.GET, path = "/lieferfreigaben")
	public List<Lieferfreigabe> getLieferfreigabenConfig() {
		userService.checkLieferfreigabeRights();

		// fill in the display names of reports, filters, Stichtagsarten and Hochschulen
		JdbcTemplate jt = new JdbcTemplate(dataSource);
		
		// The inner joins mean only Lieferfreigaben whose report resolves get names here; the
		// others keep null report and filter names. The LEFT JOIN leaves filter_name null when no
		// additional filter is set.
		SqlRowSet report_lookup = jt.queryForRowSet("SELECT lfg.tid, trim(krfs.druck) AS report_name, trim(af.defaulttext) AS filter_name "
												  + "FROM kennx_lieferfreigabe lfg "
												  + "JOIN kenn_report_fuer_stichtagsarten krfs ON lfg.report_id = krfs.apnr JOIN kenn_report kr ON krfs.apnr = kr.gruppe "
												  + "LEFT JOIN kennx_lieferfreigabe_filter AS af ON lfg.additional_filter_id = af.tid");
		

		// The entities are enriched in place. Each lookup row is matched to entities by tid in
		// nested loops, so the cost is rows times entities.
		List<Lieferfreigabe> lfgn = kennxLieferfreigabeRepository.findAll();

		report_lookup.beforeFirst();
		while (report_lookup.next()) {
			int tid = report_lookup.getInt("tid");
			String report_name = report_lookup.getString("report_name");
			String filter_name = report_lookup.getString("filter_name");
			for (Lieferfreigabe target : lfgn) {
				if (target != null) {
					if (target.tid == tid) {
						target.report_name = report_name;
						target.additional_filter_name = filter_name;
					}
				}
			}
		}

		SqlRowSet stichtagsart_lookup = jt.queryForRowSet("SELECT lfs.tid, lfs.lieferfreigabe_id, lfs.stichtagsart_id, sta.druck AS stichtagsart_name, sta.bezugsart\n"
														+ "FROM kennx_lieferfreigabe_stichtagsart lfs JOIN kenn_stichtagsart sta ON lfs.stichtagsart_id = sta.apnr");

		stichtagsart_lookup.beforeFirst();
		while (stichtagsart_lookup.next()) {
			int tid = stichtagsart_lookup.getInt("tid"); 
			int lieferfreigabe_id = stichtagsart_lookup.getInt("lieferfreigabe_id"); 
			String stichtagsart_name = stichtagsart_lookup.getString("stichtagsart_name"); 
			String stichtagsart_bezugsart = stichtagsart_lookup.getString("bezugsart"); 

			for (Lieferfreigabe report_target : lfgn) {
				if (report_target != null) {
					if (report_target.tid == lieferfreigabe_id) {
						for (LieferfreigabeStichtagsart target : report_target.lieferfreigabeStichtagsart) {
							// The null check guards the unboxing in the == comparison below, which
							// would throw on a null tid.
							if (target.tid != null)
							{
								if (target.tid == tid) {
									target.stichtagsart_name = stichtagsart_name;
									// Every stored Bezugszeit of the matched Stichtagsart receives
									// the Bezugsart of that Stichtagsart.
									for (LieferfreigabeStichtagsartBezugszeit target_bezugszeit : target.kennxLieferfreigabeStichtagsartBezugszeit) {
										if (target_bezugszeit.tid != null)
										{
											target_bezugszeit.bezugsartId = stichtagsart_bezugsart;
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// The '' || step turns hs_nr into text so it can be compared with key_apnr. A Hochschule
		// without an organigramm match is shown as 'unbekannt'.
		SqlRowSet hochschule_lookup = jt.queryForRowSet("SELECT lfghs.tid, lfghs.lieferfreigabe_id, coalesce(o.drucktext, 'unbekannt') AS hochschule_name "
													  + "FROM kennx_lieferfreigabe_hs lfghs LEFT JOIN organigramm AS o ON '' || lfghs.hs_nr = o.key_apnr;");

		hochschule_lookup.beforeFirst();
		while (hochschule_lookup.next()) {
			int tid = hochschule_lookup.getInt("tid");
			int lieferfreigabe_id = hochschule_lookup.getInt("lieferfreigabe_id");
			String hochschule_name = hochschule_lookup.getString("hochschule_name");

			for (Lieferfreigabe report_target : lfgn) {
				if (report_target != null) {
					if (report_target.tid == lieferfreigabe_id) {
						for (LieferfreigabeHs target : report_target.lieferfreigabeHs) {
							if (target.tid != null)
							{
								if (target.tid == tid) {
									target.hochschule_name = hochschule_name;
								}
							}
						}
					}
				}
			}
		}

		kennxLieferfreigabeFilterRepository.findAll();

		return lfgn;
	}

	@RequestMapping(method = RequestMethod.POST, path = "/lieferfreigaben")
	public Boolean saveLieferfreigabe(@RequestBody Lieferfreigabe lieferfreigabe) {
		userService.checkLieferfreigabeRights();

		// Unlike saveStichtageConfig, this opens no explicit transaction; the repository save is
		// the only write.
		JdbcTemplate jt = new JdbcTemplate(dataSource);
		try {
			// Validate
			validateNoOverwriting(lieferfreigabe.tid);
			validateDateValidation(lieferfreigabe.gueltig_von, lieferfreigabe.gueltig_bis);
			validateAdditionalFilterIntegrity(lieferfreigabe, jt);

			// Each Stichtagsart in the Lieferfreigabe must resolve to one active row, and all of
			// its Bezugszeiten must fit that row's Bezugsart.
			for (LieferfreigabeStichtagsart stichtagsart : lieferfreigabe.lieferfreigabeStichtagsart)
			{
				  validateStichtagsartIntegrity(jt, stichtagsart);
			}

			// And save
			Lieferfreigabe saved = kennxLieferfreigabeRepository.save(lieferfreigabe);
			if (saved.tid == null)
				throw new RuntimeException("Couldn't save");
		} catch (InputValidationError err) {
			logger.error("Could not save Lieferfreigabe", err);
			throw err;
		} catch (Exception e) {
			logger.error("Could not save Lieferfreigabe", e);
			throw new RuntimeException("Could not save Lieferfreigabe");
		}
		return Boolean.TRUE;
	}
	
	/**
	 * Saves may only create new rows; any non-null tid is rejected.
	 */
	private static void validateNoOverwriting(Integer tid) {
		if(tid != null)
			throw new InputValidationError("Zum speichern darf keine tid angegeben werden. Ein Objekt könnte überschrieben werden.");
	}
	
	/**
	 * Either bound may be null and is then open. Equal dates pass; only a start after the end is
	 * rejected.
	 */
	private static void validateDateValidation(LocalDate gueltigVon, LocalDate gueltigBis) {
		if (gueltigVon != null && gueltigBis != null && gueltigVon.isAfter(gueltigBis))
			throw new InputValidationError("'gueltig_von' darf nicht nach 'gueltig_bis' sein");
	}
	
	private static void validateStichtagsartIntegrity(JdbcTemplate jt, LieferfreigabeStichtagsart stichtagsart) {

		// check that StichtagsartID is a valid ID
		Object[] args = new Object[] { stichtagsart.stichtagsartId };
		int[] typesArg = new int[] { Types.CHAR };
		SqlRowSet stichtagsartActiv = jt.queryForRowSet(
				"SELECT apnr, bezugsart FROM kenn_stichtagsart WHERE apnr = ? AND aktiv = '1';", args, typesArg);

		if (stichtagsartActiv.last() && stichtagsartActiv.getRow() == 1) {
			String bezugsartLookup = stichtagsartActiv.getString("bezugsart");
			// check that Bezugszeit matches bezugsart
			for (LieferfreigabeStichtagsartBezugszeit bezugszeit : stichtagsart.kennxLieferfreigabeStichtagsartBezugszeit) {
				// The pattern comes from the database Bezugsart, not from any Bezugsart sent by
				// the client.
				if (!bezugszeit.value.toString().matches(bezugszeitPatternFunction(bezugsartLookup))) {
					throw new InputValidationError("Bezugszeit '" + bezugszeit + "' passt nicht zur Bezugsart '"
							+ bezugsartLookup + "' der Stichtagart '" + stichtagsart.stichtagsartId);
				}
			}
		} else {
			// no unique active Stichtagsart found
			throw new InputValidationError(
					"Konnte Stichtage nicht speichern, da für Stichtagsart-ID '" + stichtagsart.stichtagsartId
							+ "' keine (eindeutige) Stichtagsart gefunden wurde");
		}
	}

	/**
	 * When a filter id is set, the filter must exist and also belong to the same report_id. A
	 * filter from another report is rejected.
	 */
	private static void validateAdditionalFilterIntegrity(Lieferfreigabe lieferfreigabe, JdbcTemplate jt) {
		//check if additional filter exists if set
		if (lieferfreigabe.additional_filter_id != null)
		{
			Object[] args = new Object[] { lieferfreigabe.additional_filter_id, lieferfreigabe.report_id };
			int[] typesArg = new int[] { Types.INTEGER, Types.CHAR };
			SqlRowSet additional_filter = jt.queryForRowSet(
				"SELECT tid, report_id FROM kennx_lieferfreigabe_filter WHERE tid = ? AND report_id = ?;", args,
				typesArg);
			if (!additional_filter.last() || !(additional_filter.getRow() == 1)) {
				throw new InputValidationError("Konnte keinen Unterbericht mit Id '" + lieferfreigabe.additional_filter_id
						+ "' des Berichts '" + lieferfreigabe.report_name + "' finden");
			}
		}
	}

	/**
	 * The patterns are: "J" for exactly four digits, such as 2023; "S" for four digits plus 1 or
	 * 2; "Q" for four digits plus 1 to 4. An unknown Bezugsart logs an error and returns an empty
	 * pattern, which only an empty string matches. A null argument makes the switch throw a
	 * NullPointerException.
	 */
	private static String bezugszeitPatternFunction(String bezugsartId) {
		switch (bezugsartId) {
			case "J":
				return "^[0-9]{4}$";
			case "S":
				return "^[0-9]{4}[1-2]$";
			case "Q":
				return "^[0-9]{4}[1-4]$";
			default:
				logger.error("Unbekannte Bezugsart: " + bezugsartId);
				return "";
		}
	}

	@RequestMapping(method = RequestMethod.POST, path = "/deleteLieferfreigaben")
	public Boolean deleteLieferfreigaben(@RequestBody int[] lieferfreigabenIds) {
		userService.checkLieferfreigabeRights();

		// Same all-or-nothing pattern as deleteStichtage.
		TransactionStatus transaction = this.transactionManager.getTransaction(null);
		try {
			for (int lieferfreigabeId : lieferfreigabenIds) {
				this.kennxLieferfreigabeRepository.deleteById(lieferfreigabeId);
			}
			this.transactionManager.commit(transaction);
		} catch (Exception e) {
			this.transactionManager.rollback(transaction);
			logger.error("Could not delete Lieferfreigabe", e);
			throw e;
		}
		return Boolean.TRUE;
	}

	@RequestMapping(method = RequestMethod.GET, path = "/reports")
	public List<de.obrivik.rest.model.kenn.Report> getKennReports() {
		userService.checkReportDeliveryRights();
		JdbcTemplate jt = new JdbcTemplate(dataSource);
		// Report ids and names are trimmed and deduplicated, then sorted by display name.
		return jt.query("SELECT distinct trim(krfs.apnr) as report_id,\n"
				+ "trim(krfs.druck) AS report_druck,\n"
				+ "trim(krfs.bezugsart) AS report_bezugsart\n"
				+ "FROM kenn_report_fuer_stichtagsarten krfs\n"
				+ "WHERE  krfs.land_apnr='14' /* Sachsen */\n"
				+ "ORDER BY report_druck;",
				new RowMapper<de.obrivik.rest.model.kenn.Report>() {
					@Override
					public de.obrivik.rest.model.kenn.Report mapRow(ResultSet rs, int rowNum) throws SQLException {
						return new de.obrivik.rest.model.kenn.Report(rs.getString("report_id"), rs.getString("report_druck"), rs.getString("report_bezugsart"));
					}
				});
	}


	@RequestMapping(method = RequestMethod.GET, path = "/stichtagsarten")
	public List<LieferfreigabeStichtagsart> getStichtagsarten(
			@RequestParam(required = false, value = "report_id") String report_id,
			@RequestParam(required = false, value = "bezugszeit_rpt") Integer bezugszeit_rpt) {
		userService.checkReportDeliveryRights();
		// report_id is compared with kr.gruppe. If it is null, the SQL comparison matches nothing
		// and the method returns an empty list.
		Object[] args = new Object[] { report_id };
		int[] typesArg = new int[] { java.sql.Types.CHAR };
		JdbcTemplate jt = new JdbcTemplate(dataSource);

		List<LieferfreigabeStichtagsart> stichtagsarten = new ArrayList<>();

		SqlRowSet result = jt.queryForRowSet("SELECT DISTINCT TRIM(krs.stichtagsart_id) AS stichtagsart_id, "
		+ "TRIM(ks.druck) AS stichtagsart_name, ks.datum_wird_ausgewertet "
		+ "FROM kenn_report kr, kenn_report_stichtagsart krs, kenn_stichtagsart ks "
		+ "WHERE ks.apnr=krs.stichtagsart_id and kr.apnr=krs.report_id and kr.gruppe= ? and ks.aktiv = '1' "
		+ "ORDER BY stichtagsart_name", args, typesArg);

		result.beforeFirst();
		while (result.next()) {
			String stichtagsart_id = result.getString("stichtagsart_id");
			String stichtagsart_name = result.getString("stichtagsart_name");
			String datumWirdAusgewertet = result.getString("datum_wird_ausgewertet");

			// One function call runs per Stichtagsart row, with the same report_id and the
			// optional bezugszeit_rpt. A null bezugszeit_rpt is passed as an SQL NULL integer.
			Object[] args2 = new Object[] { report_id, stichtagsart_id, bezugszeit_rpt};
			int[] typesArg2 = new int[] { java.sql.Types.CHAR, java.sql.Types.CHAR, java.sql.Types.INTEGER };

			// A HashSet keeps entries that are equal under the element class's equals only once.
			Set<LieferfreigabeStichtagsartBezugszeit> bezugszeiten = new HashSet<>();

			bezugszeiten.addAll(
					jt.query("SELECT * FROM sp_get_rpt_sta_bezugszeit( ?, ?, ?) AS sp "
							+ "LEFT JOIN kenn_stichtagsart ks on ks.apnr=sp.stichtagsart_id;", args2, typesArg2,
							new RowMapper<LieferfreigabeStichtagsartBezugszeit>() {
						@Override
						public LieferfreigabeStichtagsartBezugszeit mapRow(ResultSet rs, int rowNum) throws SQLException {
							return new LieferfreigabeStichtagsartBezugszeit(rs.getInt("bezugszeit"), rs.getString("bezugsart_stichtagsart"));
						}
					}));

			// datum_wird_ausgewertet is read as a string here, although validateStichtagIntegrity
			// reads it as an int.
			LieferfreigabeStichtagsart stichtagsart = new LieferfreigabeStichtagsart(stichtagsart_id, stichtagsart_name,
					bezugszeiten, datumWirdAusgewertet);
			stichtagsarten.add(stichtagsart);
		}

		return stichtagsarten;
	}

	@RequestMapping(method = RequestMethod.GET, path = "/lieferfreigabe_filter")
	public List<LieferfreigabeFilter> getLieferfreigabeFilter() {
		userService.checkLieferfreigabeRights();
		List<LieferfreigabeFilter> result = new ArrayList<>();
		// Copies the repository's Iterable into a List for the response.
		Iterable<LieferfreigabeFilter> it = this.kennxLieferfreigabeFilterRepository.findAll();
		it.forEach(result::add);

		return result;
	}

	@RequestMapping(method = RequestMethod.GET, path = "/hochschulen")
	public List<LieferfreigabeHs> getHochschulen() {
		userService.checkReportDeliveryRights();
		JdbcTemplate jt = new JdbcTemplate(dataSource);

		// Returns all organigramm rows with orgstruktur 10, plus one named entry that is only
		// valid for today's date. The CAST requires key_apnr to be numeric in every selected row,
		// or the query fails.
		return jt.query("SELECT CAST(key_apnr AS int) AS hs_nr, name FROM organigramm "
				+ "WHERE orgstruktur=10 OR (name = 'Muster-Hochschule' AND parent = 'Wurzel_Org' AND current_date BETWEEN gueltig_seit AND gueltig_bis AND sourcesystem=6) ORDER BY name",
				new RowMapper<LieferfreigabeHs>() {
					@Override
					public LieferfreigabeHs mapRow(ResultSet rs, int rowNum) throws SQLException {
						return new LieferfreigabeHs(rs.getInt("hs_nr"), rs.getString("name"));
					}
				});
	}
}
