/*
 * Defines each kind of statistics data as an enum constant. A constant holds the settings for
 * selecting, checking and turning rows into records: survey and plausibility names, the key field,
 * the plausibility table, field names with their lengths, an optional field-name-to-column map,
 * the SELECT text, the ORDER BY text, the reporting-period query and the record class. The
 * constructor pairs field names with lengths into fieldNameLength.
 * translateFieldNameToDatabaseField turns field names into column names. getStatisticsRecord
 * creates an empty record by reflection, and skipEmptyExaminationData lets callers drop
 * examination records that have no examination data.
 */
package de.obrivik.stat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hinterlegt alle Informationen für die Datengenerierung / Verteilung anhand der Verteilungstypen. Potenzielle Ergebnis-Typen.
 */
public enum DistributionType {

	/**
	 * The erhebungsId and the field-name map are both null here. Every field name therefore goes
	 * through the zero-padding branch of translateFieldNameToDatabaseField.
	 */
	COMPLETE2016("Studenten_Pruefungen",
			null,
			"ERHEBUNG_STUDENTEN_PRUEFUNGEN_AB_2017",
			"Ablauf_Studenten_Prüfungen_ab_SS2017",
			"EF6",
			"astat_plausi",
			StudentAndExaminationStatistics2016.fieldSet,
			null,
			StudentAndExaminationStatistics2016.fieldLength,
			"SELECT " +
					"berichtseinheitid, ef001 , ef002 , ef003 , ef004 , ef005 , ef006 , ef007 , ef008u1 , ef008u2 , ef008u3 , ef009 , ef010 , ef011 , ef012u1 , ef012u2 , ef013u1 , ef013u2 , ef014 , ef015 , ef016 , ef017 , ef018 , ef019 , ef020 , ef021 , ef022 , ef023 , ef024 , ef025 , ef026 , ef027 , ef028 , ef029 , ef030 , ef031 , ef032 , ef033 , ef034u1 , ef034u2 , ef035 , ef036 , ef037 , ef038 , ef039 , ef040 , ef041 , ef042 , ef043 , ef044 , ef045 , ef046 , ef047 , ef048 , ef049 , ef050u1 , ef050u2 , ef051 , ef052 , ef053 , ef054 , ef055 , ef056 , ef057 , ef058 , ef059 , ef060 , ef061 , ef062 , ef063 , ef064 , ef065 , ef066 , ef067 , ef068 , ef069 , ef070 , ef071 , ef072 , ef073 , ef074 , ef075 , ef076 , ef077 , ef078 , ef079 , ef080 , ef081 , ef082 , ef083 , ef084 , ef085 , ef086 , ef087 , ef088 , ef089 , ef090 , ef091 , ef092 , ef093 , ef094 , ef095 , ef096 , ef097 , ef098 , ef099 , ef100 , ef101 , ef102 , ef103 , ef104 , ef105 , ef106 , ef107 , ef108 , ef109 , ef110 , ef111 , ef112 , ef113 , ef114 , ef115 , ef116 , ef117 , ef118 , ef119u1 , ef119u2 , ef120 , ef121 , ef122 , ef123 , ef124 , ef125 , ef126 , ef127 , ef128 , ef129 , ef130 , ef131 , ef132 , ef133 , ef134 , ef135 , ef136 , ef137 , ef138 , ef139 , ef140 , ef141 , ef142 , ef143 , ef144 , ef145 , ef146 , ef147 , ef148 , ef149 , ef150 , ef151 , ef152 , ef153 , ef154 , ef155 , ef156 , ef157 , ef158 , ef159 , ef160 , ef161 , ef162 , ef163 , ef164 , ef165 , ef166 , ef167 , ef168 , ef169 , ef170 , ef171 , ef172 , ef173 , ef174 , ef175 , ef176 , ef177 , ef178 , ef179 , ef180 , ef181 , ef182 , ef183 , ef184 , ef185 , ef186 , ef187 , ef188 , ef189 , ef190 , ef191 , ef192 , ef193 , ef194 , ef195 , ef196 , ef197 , ef198 , ef199 " +
					"FROM astat_astat",
			"ef006",
			"select substring(semester from 1 for 4) || 'S' || substring(semester from 5 for 1) from astat_info where lieferungsart='statistik2016'",
			StudentAndExaminationStatistics2016.class),
	/**
	 * Shares the field set, lengths, SELECT and reporting-period query with COMPLETE2016. It
	 * differs in survey id, field-name map and record class.
	 */
	STUDENTS2016("Studenten",
			"0206",
			"ERHEBUNG_STUDENTEN_PRUEFUNGEN_AB_2017",
			"Ablauf_Studenten_Prüfungen_ab_SS2017",
			"EF6",
			"astat_plausi",
			StudentAndExaminationStatistics2016.fieldSet,
			StudentStatistics2016.FIELDNAME_TO_DATABASE_MAP,
			StudentAndExaminationStatistics2016.fieldLength,
			"SELECT " +
					"berichtseinheitid, ef001 , ef002 , ef003 , ef004 , ef005 , ef006 , ef007 , ef008u1 , ef008u2 , ef008u3 , ef009 , ef010 , ef011 , ef012u1 , ef012u2 , ef013u1 , ef013u2 , ef014 , ef015 , ef016 , ef017 , ef018 , ef019 , ef020 , ef021 , ef022 , ef023 , ef024 , ef025 , ef026 , ef027 , ef028 , ef029 , ef030 , ef031 , ef032 , ef033 , ef034u1 , ef034u2 , ef035 , ef036 , ef037 , ef038 , ef039 , ef040 , ef041 , ef042 , ef043 , ef044 , ef045 , ef046 , ef047 , ef048 , ef049 , ef050u1 , ef050u2 , ef051 , ef052 , ef053 , ef054 , ef055 , ef056 , ef057 , ef058 , ef059 , ef060 , ef061 , ef062 , ef063 , ef064 , ef065 , ef066 , ef067 , ef068 , ef069 , ef070 , ef071 , ef072 , ef073 , ef074 , ef075 , ef076 , ef077 , ef078 , ef079 , ef080 , ef081 , ef082 , ef083 , ef084 , ef085 , ef086 , ef087 , ef088 , ef089 , ef090 , ef091 , ef092 , ef093 , ef094 , ef095 , ef096 , ef097 , ef098 , ef099 , ef100 , ef101 , ef102 , ef103 , ef104 , ef105 , ef106 , ef107 , ef108 , ef109 , ef110 , ef111 , ef112 , ef113 , ef114 , ef115 , ef116 , ef117 , ef118 , ef119u1 , ef119u2 , ef120 , ef121 , ef122 , ef123 , ef124 , ef125 , ef126 , ef127 , ef128 , ef129 , ef130 , ef131 , ef132 , ef133 , ef134 , ef135 , ef136 , ef137 , ef138 , ef139 , ef140 , ef141 , ef142 , ef143 , ef144 , ef145 , ef146 , ef147 , ef148 , ef149 , ef150 , ef151 , ef152 , ef153 , ef154 , ef155 , ef156 , ef157 , ef158 , ef159 , ef160 , ef161 , ef162 , ef163 , ef164 , ef165 , ef166 , ef167 , ef168 , ef169 , ef170 , ef171 , ef172 , ef173 , ef174 , ef175 , ef176 , ef177 , ef178 , ef179 , ef180 , ef181 , ef182 , ef183 , ef184 , ef185 , ef186 , ef187 , ef188 , ef189 , ef190 , ef191 , ef192 , ef193 , ef194 , ef195 , ef196 , ef197 , ef198 , ef199 " +
					"FROM astat_astat",
			"ef006",
			"select substring(semester from 1 for 4) || 'S' || substring(semester from 5 for 1) from astat_info where lieferungsart='statistik2016'",
			StudentStatistics2016.class),
	/**
	 * Uses the same SELECT as STUDENTS2016 but sorts by ef006 in descending order.
	 */
	EXAMINATIONS2016("Pruefungen",
			"0647",
			"ERHEBUNG_STUDENTEN_PRUEFUNGEN_AB_2017",
			"Ablauf_Studenten_Prüfungen_ab_SS2017",
			"EF6",
			"astat_plausi",
			StudentAndExaminationStatistics2016.fieldSet,
			ExaminationStatistics2016.FIELDNAME_TO_DATABASE_MAP,
			StudentAndExaminationStatistics2016.fieldLength,
			"SELECT " +
					"berichtseinheitid, ef001 , ef002 , ef003 , ef004 , ef005 , ef006 , ef007 , ef008u1 , ef008u2 , ef008u3 , ef009 , ef010 , ef011 , ef012u1 , ef012u2 , ef013u1 , ef013u2 , ef014 , ef015 , ef016 , ef017 , ef018 , ef019 , ef020 , ef021 , ef022 , ef023 , ef024 , ef025 , ef026 , ef027 , ef028 , ef029 , ef030 , ef031 , ef032 , ef033 , ef034u1 , ef034u2 , ef035 , ef036 , ef037 , ef038 , ef039 , ef040 , ef041 , ef042 , ef043 , ef044 , ef045 , ef046 , ef047 , ef048 , ef049 , ef050u1 , ef050u2 , ef051 , ef052 , ef053 , ef054 , ef055 , ef056 , ef057 , ef058 , ef059 , ef060 , ef061 , ef062 , ef063 , ef064 , ef065 , ef066 , ef067 , ef068 , ef069 , ef070 , ef071 , ef072 , ef073 , ef074 , ef075 , ef076 , ef077 , ef078 , ef079 , ef080 , ef081 , ef082 , ef083 , ef084 , ef085 , ef086 , ef087 , ef088 , ef089 , ef090 , ef091 , ef092 , ef093 , ef094 , ef095 , ef096 , ef097 , ef098 , ef099 , ef100 , ef101 , ef102 , ef103 , ef104 , ef105 , ef106 , ef107 , ef108 , ef109 , ef110 , ef111 , ef112 , ef113 , ef114 , ef115 , ef116 , ef117 , ef118 , ef119u1 , ef119u2 , ef120 , ef121 , ef122 , ef123 , ef124 , ef125 , ef126 , ef127 , ef128 , ef129 , ef130 , ef131 , ef132 , ef133 , ef134 , ef135 , ef136 , ef137 , ef138 , ef139 , ef140 , ef141 , ef142 , ef143 , ef144 , ef145 , ef146 , ef147 , ef148 , ef149 , ef150 , ef151 , ef152 , ef153 , ef154 , ef155 , ef156 , ef157 , ef158 , ef159 , ef160 , ef161 , ef162 , ef163 , ef164 , ef165 , ef166 , ef167 , ef168 , ef169 , ef170 , ef171 , ef172 , ef173 , ef174 , ef175 , ef176 , ef177 , ef178 , ef179 , ef180 , ef181 , ef182 , ef183 , ef184 , ef185 , ef186 , ef187 , ef188 , ef189 , ef190 , ef191 , ef192 , ef193 , ef194 , ef195 , ef196 , ef197 , ef198 , ef199 " +
					"FROM astat_astat",
			"ef006 DESC",
			"select substring(semester from 1 for 4) || 'S' || substring(semester from 5 for 1) from astat_info where lieferungsart='statistik2016'",
			ExaminationStatistics2016.class),

	/**
	 * Reads astat_guest. Its reporting-period query keeps only the first four characters of the
	 * semester and appends no 'S' suffix.
	 */
	GUEST_LISTENERS2019("Gasthoerer",
			"0210",
			"ERHEBUNG_GASTHOERER_2019",
			"Gasthoerer_Ablauf",
			"EF4",
			"astat_plausi",
			GuestListenerStatistics.fieldSet,
			GuestListenerStatistics.FIELDNAME_TO_DATABASE_MAP,
			GuestListenerStatistics.fieldLength,
			"SELECT berichtseinheitid, ef001, ef002, ef003, ef004, ef005, ef006u1, ef006u2, ef007, ef008, ef009, ef010, ef011, ef012 FROM astat_guest",
			"ef004",
			"select substring(semester from 1 for 4) from astat_info where lieferungsart='gasthoerer'",
			GuestListenerStatistics.class),
	/**
	 * Unlike the other constants, it uses prom_stat_plausi and prom_astat, sorts by two columns
	 * and reads the period from the jahr column of prom_stat_info.
	 */
	DOCTORAL_CANDIDATE("Promovierende",
			"0320",
			"ERHEBUNG_PROMOVIERENDE_AB_2017",
			"Ablauf_Promovierende_ab_2017",
			"EF4",
			"prom_stat_plausi",
			DoctoralCandidateStatistics.fieldSet,
			DoctoralCandidateStatistics.FIELDNAME_TO_DATABASE_MAP,
			DoctoralCandidateStatistics.fieldLength,
			"SELECT " +
					"berichtseinheitid, ef001, ef002, ef003, ef004, ef005, ef006u1, ef006u2, ef006u3, ef007, ef008, ef009, ef010, ef011, ef012, ef013u1, ef013u2, ef014u1, ef014u2," +
					"ef015, ef016, ef017, ef018, ef019, ef020, ef021, ef022, ef023, ef024, ef025, ef026, ef027, ef028, ef029, ef030, ef031, ef032, ef033u1, ef033u2, " +
					"ef034, ef035, ef036, ef037, ef038 " +
					"FROM prom_astat",
			"berichtseinheitid, ef004",
			"SELECT jahr FROM prom_stat_info",
			DoctoralCandidateStatistics.class),
	/**
	 * Uses the shorter field set and lengths from ExaminationStatistics2016Short, with a SELECT
	 * that lists only part of the columns. It still translates names through the
	 * ExaminationStatistics2016 map.
	 */
	EXAMINATIONS2016_SHORT("Pruefungen",
			"0207",
			"ERHEBUNG_STUDENTEN_PRUEFUNGEN_AB_2017",
			"Ablauf_Studenten_Prüfungen_ab_SS2017",
			"EF6",
			"astat_plausi",
			ExaminationStatistics2016Short.SHORT_FIELD_SET,
			ExaminationStatistics2016.FIELDNAME_TO_DATABASE_MAP,
			ExaminationStatistics2016Short.SHORT_FIELD_LENGTHS,
			"SELECT " +
					"berichtseinheitid,ef001,ef002,ef003,ef004,ef005,ef006,ef007,ef008u1,ef008u2,ef008u3,ef009,ef010,ef011,ef017,ef018,ef019,ef020,ef021,ef117,ef118,ef119u1,ef119u2,ef120,ef126,ef127,ef128,ef129,ef130,ef131,ef132,ef133,ef134,ef135,ef136,ef137,ef138,ef139,ef140,ef141,ef142,ef143,ef144,ef145,ef146,ef147,ef148,ef149,ef150,ef151,ef152,ef153,ef154,ef155,ef156,ef157,ef158,ef159,ef160,ef161,ef162,ef163,ef164,ef165,ef166,ef167,ef168,ef169,ef170,ef171,ef172,ef173,ef174,ef175,ef176,ef177,ef178,ef179,ef180,ef181,ef182,ef183,ef184,ef185,ef186,ef187,ef188,ef189,ef190,ef191,ef192,ef193,ef194,ef195,ef196,ef197,ef198,ef199 " +
					"FROM astat_astat",
			"ef006 DESC",
			"select substring(semester from 1 for 4) || 'S' || substring(semester from 5 for 1) from astat_info where lieferungsart='statistik2016'",
			ExaminationStatistics2016Short.class);

	private static Logger logger = LoggerFactory.getLogger(GuestListenerStatistics.class);

	private String description;
	private String erhebungsId;
	private String plausi;
	private String plausiAblauf;
	private String key;
	private String selectionSql;
	private String orderBy;
	private String berichtszeitraumSql;
	private String plausiTable;
	/**
	 * fieldSet and fieldLength are parallel: entry i of fieldLength is the length of entry i of
	 * fieldSet.
	 */
	public List<String> fieldSet;
	public int[] fieldLength;

	/**
	 * This map may be null, as it is for COMPLETE2016. Translation then falls back to padding.
	 */
	private Map<String, String> fieldNameToDatabaseMap;

	/**
	 * The class must have a no-argument constructor that getStatisticsRecord can call.
	 */
	private Class<? extends StatisticsBase> statisticsRecordClass;

	/**
	 * It is keyed by the names in fieldSet and filled only in the constructor.
	 */
	public Map<String, Integer> fieldNameLength = new HashMap<>();

	DistributionType(String description, String erhebungsId, String plausi, String plausiAblauf, String key, String plausiTable, List<String> fieldSet, Map<String, String> fieldNameToDatabaseMap, int[] fieldLength, String selectionSql, String orderBy, String berichtszeitraumSql, Class<? extends StatisticsBase> statisticsRecordClass) {
		this.description = description;
		this.erhebungsId = erhebungsId;
		this.plausi = plausi;
		this.plausiAblauf = plausiAblauf;
		this.key = key;
		this.plausiTable = plausiTable;
		this.fieldSet = fieldSet;
		this.fieldLength = fieldLength;
		this.fieldNameLength = new HashMap<>();
		this.selectionSql = selectionSql;
		this.orderBy = orderBy;
		this.berichtszeitraumSql = berichtszeitraumSql;
		this.fieldNameToDatabaseMap = fieldNameToDatabaseMap;
		this.statisticsRecordClass = statisticsRecordClass;
		int index = 0;
		// When fieldLength is null, fieldNameLength stays empty. Otherwise fieldSet must not be
		// null, and fieldLength needs at least as many entries as fieldSet, or an
		// ArrayIndexOutOfBoundsException occurs. Extra lengths are ignored.
		if (fieldLength != null) {
			for (String field : fieldSet) {
				// A field name that appears twice keeps the length from its later position.
				fieldNameLength.put(field, fieldLength[index]);
				index++;
			}
		}
	}

	public String getDescription() {
		return description;
	}

	public String getErhebungsId() {
		return erhebungsId;
	}

	/**
	 * Returns the SQL text only. The caller runs it.
	 */
	public String getBerichtszeitraumSql() {
		return berichtszeitraumSql;
	}

	public String getPlausi() {
		return plausi;
	}

	public String getPlausiAblauf() {
		return plausiAblauf;
	}

	public String getKey() {
		return key;
	}

	public String getPlausiTable() { return plausiTable; }

	public String getSelectionSql() {
		return selectionSql;
	}

	public String getOrderBy() {
		return orderBy;
	}

	/**
	 * A mapped name is returned as is. Otherwise the name is lower-cased, its first two characters
	 * are replaced by "ef", and the number is left-padded to three digits. For example, "EF6"
	 * gives "ef006", "EF8u1" gives "ef008u1", and "EF119u2" gives "ef119u2" without padding.
	 */
	public String translateFieldNameToDatabaseField(String fieldName) {
		String result = null;
		// A key that is mapped to null returns null and does not fall back to padding.
		if (fieldNameToDatabaseMap != null && fieldNameToDatabaseMap.containsKey(fieldName)) {
			result = fieldNameToDatabaseMap.get(fieldName);
		} else {
			// A null name that the map does not resolve causes a NullPointerException here.
			String fieldNameLower = fieldName.toLowerCase();
			result = "ef";
			// The first two characters are dropped without checking what they are. A name shorter
			// than two characters throws a StringIndexOutOfBoundsException.
			String numPart = fieldNameLower.substring(2);
			// Bei Mehrfachkategorien den Teil hinter dem u abschneiden und für die Gesamtlänge relevant berücksichtigen
			String lenNumPart = numPart;
			// Only the digits before the first 'u' count toward the three-digit width, but the 'u'
			// suffix is still appended in full.
			if (numPart.contains("u")) {
				lenNumPart = numPart.substring(0, numPart.indexOf('u'));
			}
			// Numbers with three or more digits get no zeros.
			for (int len = lenNumPart.length(); len < 3; len++) {
				result += "0";
			}
			result += numPart;
		}
		return result;
	}

	public StatisticsBase getStatisticsRecord() {
		try {
			// Each call returns a new instance built with the no-argument constructor.
			// Class.newInstance also passes on exceptions thrown by that constructor without
			// wrapping them.
			return statisticsRecordClass.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			// The checked reflection failures are wrapped, so callers do not have to declare them.
			throw new RuntimeException("Couldn't create instance of class " + statisticsRecordClass.getSimpleName(), e);
		}
	}

	/**
	 * Returns true only for the two examination constants, and only when the record is one of the
	 * two examination record classes and reports no examination data. Any other constant, any
	 * other record class, or a null record gives false.
	 */
	public boolean skipEmptyExaminationData(StatisticsBase record) {
		boolean result = false;
		if (this == EXAMINATIONS2016 || this == EXAMINATIONS2016_SHORT) {
			// The check goes by the record's runtime class, not by which of the two constants is
			// in use.
			if (record instanceof ExaminationStatistics2016) {
				result = !((ExaminationStatistics2016) record).hasExaminationData();
			} else if (record instanceof ExaminationStatistics2016Short) {
				result = !((ExaminationStatistics2016Short) record).hasExaminationData();
			}
		}
		return result;
	}
}
