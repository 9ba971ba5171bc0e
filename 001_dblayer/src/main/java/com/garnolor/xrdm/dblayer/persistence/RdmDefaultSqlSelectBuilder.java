/*
 * Keeps, next to the SQL text held by RdmDefaultSqlBuilder, the metadata a select needs: result
 * columns, order columns, bound parameters in placeholder order, and generated columns keyed by
 * prefix. Builders are composed by creating a child builder and appending it back with
 * append(IRdmSqlSelectBuilder), which copies the child's parameters, columns and order columns in
 * after its text.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.IRdmSelect.RdmGeneratedColumnNames;
import com.garnolor.xrdm.dblayer.persistence.IRdmSelect.RdmSelectParameter;
import com.garnolor.xrdm.dblayer.persistence.IRdmSqlBuilder.IRdmSqlTemplateVariablesProvider;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatements.IRdmSqlSelectBuilder;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Defaultni implementace {@link IRdmSqlSelectBuilder}
 * 
 */
public class RdmDefaultSqlSelectBuilder extends RdmDefaultSqlBuilder implements IRdmSqlSelectBuilder, IRdmSqlSelectBuilderInternals {

    public RdmDefaultSqlSelectBuilder(IRdmSqlTemplateVariablesProvider variablesProvider, IRdmStatements statementsProvider) {
        super(variablesProvider, statementsProvider);
    }

	public RdmDefaultSqlSelectBuilder(IRdmStatements statementsProvider) {
		super(statementsProvider);
	}

	private final List<IRdmTableNaturalColumn> columns = new ArrayList<IRdmTableNaturalColumn>();

	@Override
	public IRdmTableNaturalColumn[] getColumns() {
		return columns.toArray(new IRdmTableNaturalColumn[] {});
	}

	
	@Override
	public IRdmTableNaturalColumn[] getOrderColumns() {
		// Returns null, not an empty array, when no order column is registered;
		// append(IRdmSqlSelectBuilder) checks for that null.
		return orderColumns.size() == 0 ? null : orderColumns.toArray(new IRdmTableNaturalColumn[] {});
	}

	@Override
	public List<RdmSelectParameter> getParameters() {
		// Returns the live list, and both append methods add to it through this getter.
		return parameters;
	}

	private final List<IRdmTableNaturalColumn> orderColumns = new ArrayList<IRdmTableNaturalColumn>();
	private final List<RdmSelectParameter> parameters = new ArrayList<RdmSelectParameter>();
	
	@Override
	public IRdmTableNaturalColumn registerColumn(IRdmTableNaturalColumn c) {
		columns.add(c);
		return c;
	}
	
	@Override
	public IRdmTableNaturalColumn registerOrderColumn(IRdmTableNaturalColumn c) {
		orderColumns.add(c);
		return c;
	}
	
	@Override
	public void registerParameter(RdmColumnType type, Object value) {
		parameters.add(new RdmSelectParameter(type, value));
	}
	
	@Override
	public IRdmTableNaturalColumn[] generateNonExistingColumns(Object... prefixes) {
		// The loop reads prefixes only at even indices and uses prefixes[2k] as the key of the
		// k-th generated column. Example: prefixes (P, x, Q, y) map column 0 to P and column 1 to
		// Q.
		IRdmTableNaturalColumn[] generateColumns = statementsProvider.generateColumns(prefixes);
		int i = 0;
		for (IRdmTableNaturalColumn c: generateColumns) {
			Object prefix = prefixes[i];
			generatedColumns.put(prefix, c);
			i += 2;
		}
		return generateColumns;
	}
	
	@Override
	public IRdmSqlSelectBuilder createSqlBuilder(final boolean registerColumns) {
		// The child starts with its own empty lists and gets only the statements provider; when
		// registerColumns is false it returns columns without recording them, so appending the
		// child back adds none of its columns or order columns.
		return new RdmDefaultSqlSelectBuilder(statementsProvider) {
			@Override
			public IRdmTableNaturalColumn registerColumn(IRdmTableNaturalColumn c) {
				if (registerColumns) {
					return super.registerColumn(c);
				} else {
					return c;
				}
			}
			
			@Override
			public IRdmTableNaturalColumn registerOrderColumn(IRdmTableNaturalColumn c) {
				if (registerColumns) {
					return super.registerOrderColumn(c);
				} else {
					return c;
				}
			}
		};
	}

	@Override
	public IRdmSqlSelectBuilder createSqlBuilder(IRdmSqlBuilder.IRdmSqlTemplateVariablesProvider variablesProvider) {
		// The child resolves template variables through a provider that combines this builder's
		// provider with the given one.
		return new RdmDefaultSqlSelectBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider("", this.variablesProvider, "", variablesProvider), statementsProvider) {
		};
	}

	@Override
	public IRdmTableNaturalColumn getGeneratedColumn(RdmGeneratedColumnNames name) {
		return generatedColumns.get(name);
	}

	private final Map<Object, IRdmTableNaturalColumn> generatedColumns = new HashMap<Object, IRdmTableNaturalColumn>();
	@Override
	public Map<RdmGeneratedColumnNames, IRdmTableNaturalColumn> getGeneratedColumns() {
		// Copies only entries whose prefix key is an RdmGeneratedColumnNames; any other prefix
		// objects are left out of the returned map.
		Map<RdmGeneratedColumnNames, IRdmTableNaturalColumn> convertedColumns = new HashMap<RdmGeneratedColumnNames, IRdmTableNaturalColumn>();
		for (Map.Entry<Object, IRdmTableNaturalColumn> pc: generatedColumns.entrySet()) {
			Object prefix = pc.getKey();
			if (prefix instanceof RdmGeneratedColumnNames) {
				convertedColumns.put((RdmGeneratedColumnNames)prefix, pc.getValue());
			}
		}
		return convertedColumns;
	}

	@Override
	public IRdmSqlSelectBuilder append(IRdmSqlBuilder b, Collection<RdmSelectParameter> parameters) {
		// Appends the text first and the parameters after it, so they follow the parameters of
		// earlier text; a null collection adds no parameters.
		append(b);
		if (parameters != null) {
			for (RdmSelectParameter p: parameters) {
				getParameters().add(p);
			}
		}
		return this;
	}
	
	@Override
	public IRdmSqlSelectBuilder append(String s) {
		super.append(s);
		return this;
	}

	@Override
	public IRdmSqlSelectBuilder append(IRdmSqlSelectBuilder o) {
		super.append(o);
		// o must implement IRdmSqlSelectBuilderInternals, otherwise an IllegalStateException is
		// thrown.
		if (!(o instanceof IRdmSqlSelectBuilderInternals)) {
			throw new IllegalStateException("Internal error");
		}
		for (RdmSelectParameter c: ((IRdmSqlSelectBuilderInternals)o).getParameters()) {
			getParameters().add(c);
		}
		columns.addAll(Arrays.asList(((IRdmSqlSelectBuilderInternals)o).getColumns()));
		IRdmTableNaturalColumn[] otherOrderColumns = ((IRdmSqlSelectBuilderInternals) o).getOrderColumns();
		if (otherOrderColumns != null) {
			orderColumns.addAll(Arrays.asList(otherOrderColumns));
		}
		return this;
	}
}
