/*
 * Decides whether a string compiles as a name by compiling it against a single STRING column named
 * by that same string. The name passes only when compilation yields an expression and the result
 * reports FALSE for having children. A null flag counts as failure.
 */
package com.garnolor.xrdm.sql.parser;

/**
 * Validator of SQL names, implemented as compiler of input with simple names.
 * 
 */
public class RdmSqlNameValidator {

	/**
	 * One compiler per validator instance. hasName compares with String.equals, so case matters.
	 */
	private RdmCompilerColumnReplacer<Column> compiler = new RdmCompilerColumnReplacer<>(false, false, 
			new RdmCompilerColumnReplacer.IRdmCompilerColumnAdapter<Column>() {
		@Override
		public boolean hasName(Column column, String name) {
			return getName(column).equals(name);
		}
		@Override
		public String getSqlName(Column column) {
			return column.getName();
		}
		@Override
		public RdmExprType getType(Column column) {
			return RdmExprType.STRING;
		}
		@Override
		public String getName(Column c) {
			return c.getName();
		}
	});
	
	private static class Column {
		private final String name;
		Column(String name) {
			this.name = name;
		}
		public String getName() {
			return name;
		}		
	}
	
	public boolean validateName(String name) {
		RdmCompilerColumnReplacer.RdmCompilerColumnReplacerResult result = compiler.compile(name, new Column[] {new Column(name)}, false, null);
		return (result.isHasChildren() != null && result.isHasChildren() == false) && result.getCompiledExpression() != null;
	}
	
}
