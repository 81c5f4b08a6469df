/*
 * Checks that the ColumnType formats write dates as day.month.year and times as
 * hours:minutes:seconds, hand back values they cannot format, and that Item equality and hashing
 * go by the value.
 */
package de.obrivik.rest.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class ColumnTypeFormatTest
{
	@Test
	void dateColumnsFormatDatesAndHandBackOtherValues()
	{
		// 24 December 2026 becomes "24.12.2026", and 7:05:09 keeps its leading zeros.
		assertEquals("24.12.2026", ColumnType.DateColumn.formatValue(Date.valueOf(LocalDate.of(2026, 12, 24))));
		assertEquals("07:05:09", ColumnType.TimeColumn.formatValue(Timestamp.valueOf(LocalDateTime.of(2026, 12, 24, 7, 5, 9))));
		// a value the date format can't take stays as it is
		assertEquals("2026-12-24", ColumnType.DateColumn.formatValue("2026-12-24"));
		assertEquals(42, ColumnType.IntegerColumn.formatValue(42));
	}

	@Test
	void itemsOfTheSameValueAreOneInHashSetsAndDifferFromItemsWithoutValue()
	{
		// Two Items with different labels and the same value "1" become one HashSet entry.
		assertEquals(1, new HashSet<>(List.of(new Item("Ja", "1"), new Item("Yes", "1"))).size());
		assertFalse(new Item("1").equals(new Item()));
	}
}
