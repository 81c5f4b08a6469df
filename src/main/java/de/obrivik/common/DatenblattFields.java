package de.obrivik.common;

import de.obrivik.servlet.SxPools;
import de.obrivik.servlet.SxSQL_Server;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

/**
 * Template method DatenblattFields("table"): the fields of a data sheet table, in column order.
 */
public class DatenblattFields implements TemplateMethodModelEx {

	@Override
	public Object exec(List arguments) throws TemplateModelException {
		if (arguments.size() != 1) {
			throw new TemplateModelException("DatenblattFields needs a table");
		}
		return TableFieldExists.getColumns(SxPools.get(SxSQL_Server.DEFAULT_MANDANTEN_ID).getDataSource(), arguments.get(0).toString());
	}
}
