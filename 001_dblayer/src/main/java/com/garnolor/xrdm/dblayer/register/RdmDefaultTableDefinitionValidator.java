/*
 * Checks proposed table and column names against the database's maximum name lengths, a set of
 * reserved words and a name pattern. Both checks return false on the first rule that fails, and
 * null rather than true when all rules pass, leaving the final answer to the caller.
 */
package com.garnolor.xrdm.dblayer.register;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.xrdm.dblayer.persistence.IRdmDbInfo;
import com.garnolor.xrdm.dblayer.persistence.RdmSqlUtil;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.sql.DataSource;

public class RdmDefaultTableDefinitionValidator implements IRdmTableDefinitionValidator {

    private final int maxColumnNameSize;
    private final int maxTableNameSize;
    private final Set<String> keyWords = new HashSet<>();
    /**
     * The first character must be an ASCII letter, followed by letters, digits, '_' or '#'. For
     * example 'a_1#' matches, while '1a' and '_a' do not.
     */
    private Pattern nameRegex = Pattern.compile("[a-zA-Z]{1,1}[a-zA-Z_#0-9]*");

    /**
     * The limits are read once from the data source's metadata here and kept in final fields.
     */
    public RdmDefaultTableDefinitionValidator(DataSource ds) throws SQLException {
        final IRdmDbInfo dbInfo = RdmSqlUtil.getDbInfo(ds);
        this.maxColumnNameSize = dbInfo.getMaxColumnNameLength();
        this.maxTableNameSize = dbInfo.getMaxTableNameLength();
        this.keyWords.add("group");
        this.keyWords.add("table");
        this.keyWords.add("column");
        this.keyWords.add("number");
        this.keyWords.add("date");
        this.keyWords.add("datetime");
        this.keyWords.add("desc");
        this.keyWords.add("default");
        this.keyWords.add("for");
        this.keyWords.add("loop");
        this.keyWords.add("int");
        this.keyWords.add("integer");
        this.keyWords.add("alter");
        this.keyWords.add("system");
    }

    @Override
    public Boolean checkColumnName(String columnName) {
        AssertUtil.assertNotNull(columnName, "Column name can't be null.");
        if (columnName.length() > this.maxColumnNameSize) {
            return false;
        }
        // Matching ignores case: 'GROUP' is rejected because its lowercase form is in the set.
        if (this.keyWords.contains(columnName.toLowerCase())) {
            return false;
        }
        if (!this.nameRegex.matcher(columnName).matches()) {
            return false;
        }
        // Null means none of the local rules failed; RegisterTools then probes the database.
        return null;
    }

    @Override
    public Boolean checkTableName(String tableName) {
        AssertUtil.assertNotNull(tableName, "Table name can't be null.");
        if (tableName.length() > this.maxTableNameSize) {
            return false;
        }
        if (this.keyWords.contains(tableName.toLowerCase())) {
            return false;
        }
        if (!this.nameRegex.matcher(tableName).matches()) {
            return false;
        }
        return null;
    }

    /**
     * The keyword is stored as given, while the checks look up the lowercased name.
     */
    public void registerKeyWord(String keyWord) {
        this.keyWords.add(keyWord);
    }
}
