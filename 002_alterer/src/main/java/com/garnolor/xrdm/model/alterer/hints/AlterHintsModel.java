package com.garnolor.xrdm.model.alterer.hints;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.xrdm.model.alterer.AlterUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Alterer hints meta model.
 *
 */
public class AlterHintsModel {

    /**
     * Every entity hint is stored in both maps, keyed by its source name here and by its target
     * name below, so each name maps to exactly one hint.
     */
    private final Map<String, EntityHintModel> entityModelsBySrc = new HashMap<String, EntityHintModel>();
    private final Map<String, EntityHintModel> entityModelsByTgt = new HashMap<String, EntityHintModel>();

    /**
     * Gets hint for source entity.
     *
     * @param entity entity name
     * @return hint or null.
     */
    public EntityHintModel getEntityHintForSource(String entity) {
        return entityModelsBySrc.get(entity);
    }

    /**
     * Gets hint for a target entity
     *
     * @param entity target entity name
     * @return hint or null
     */
    public EntityHintModel getEntityHintForTarget(String entity) {
        return entityModelsByTgt.get(entity);
    }

    /**
     * Adds hint for an entity.
     *
     * @param entityHint hint
     */
    public void addEntityHint(EntityHintModel entityHint) {
        // The source name is checked first, so a duplicate source name is reported before the
        // target map is touched.
        if (entityModelsBySrc.put(entityHint.getSourceName(), entityHint) != null) {
            throw new IllegalStateException("Invalid hint configuration, it contains multiple hints for the source entity '" + entityHint.getSourceName() + "'");
        }
        if (entityModelsByTgt.put(entityHint.getTargetName(), entityHint) != null) {
            throw new IllegalStateException("Invalid hint configuration, it contains multiple hints for the target entity '" + entityHint.getTargetName() + "'");
        }
    }

    /**
     * Selects which entity name is looked up and which column names are checked during validation.
     */
    private enum DirectionType {
        SOURCE, TARGET
    }

    /**
     * Walks every hint and throws on the first problem. SOURCE looks the entity up by its source
     * name and TARGET by its target name, so entityColumns must be keyed by the names of that
     * side.
     */
    private void validateModel(MultiHashMap<String, String> entityColumns, MultiHashMap<String, String> foreignColumns, DirectionType type) {
        for (EntityHintModel entityModel : entityModelsBySrc.values()) {
            String name;
            if (DirectionType.SOURCE.equals(type)) {
                name = entityModel.getSourceName();
            } else {
                name = entityModel.getTargetName();
            }
            // The entity itself must be known. Its foreign columns may be absent, because
            // isInColumns treats a null list as empty.
            if (!entityColumns.containsKey(name)) {
                throw new IllegalStateException("Invalid alter-hint file, there's no "
                        + type + " entity '" + name + "' in the model.");
            }
            // Column checks run only after the entity check passes for this hint.
            validateEntityModel(entityColumns.get(name), foreignColumns.get(name), entityModel, type);
        }
    }

    /**
     * For TARGET, every column hint's target name must exist among the entity's columns or
     * reference columns. For SOURCE, only permission source columns are checked, and only when
     * set; expressions are never checked. The message always names the target entity. It throws on
     * the first bad column.
     */
    private void validateEntityModel(List<String> columns, List<String> foreignColumns, EntityHintModel hints, DirectionType type) {
        String entityName = hints.getTargetName();
        StringBuilder error = new StringBuilder();
        if (DirectionType.TARGET.equals(type)) {
            for (ColumnHintModel hint : hints.getColumnHints()) {
                String name = hint.getTargetName();
                if (!isInColumns(name, columns, foreignColumns)) {
                    error.append("invalid alter-hint file, entity '").append(entityName).append("' does not have ").append(type).append(" column '")
                            .append(name).append("'");
                    throw new IllegalStateException(error.toString());
                }
            }
        } else {
            for (ColumnHintModel hint : hints.getColumnHints()) {
                String permCol = hint.getPermissionsSourceColumn();
                if (permCol != null) {
                    if (!isInColumns(permCol, columns, foreignColumns)) {
                        error.append("invalid alter-hint file, permission source column '").append(permCol).append("' does not exist in the source table.");
                        throw new IllegalStateException(error.toString());
                    }
                }
            }
        }
    }

    /**
     * Returns true when col is in either list. A null list counts as empty, so two nulls give
     * false.
     */
    private boolean isInColumns(String col, List<String> direct, List<String> refs) {
        if (direct != null) {
            if (direct.contains(col)) {
                return true;
            }
        }
        if (refs != null) {
            if (refs.contains(col)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Validates model including target columns for hints.
     *
     * @param entityColumns  columns for the entities
     * @param foreignColumns reference columns for entities
     */
    public void validateToTarget(MultiHashMap<String, String> entityColumns, MultiHashMap<String, String> foreignColumns) {
        validateModel(entityColumns, foreignColumns, DirectionType.TARGET);
    }

    /**
     * Validates model including source columns for hints.
     *
     * @param entityColumns  columns for the entities
     * @param foreignColumns reference columns for entities
     */
    public void validateToSource(MultiHashMap<String, String> entityColumns, MultiHashMap<String, String> foreignColumns) {
        validateModel(entityColumns, foreignColumns, DirectionType.SOURCE);
    }

    /**
     * Entity hint model.
     *
     */
    public static class EntityHintModel {

        private final String sourceName;
        private final String targetName;
        /**
         * Keyed by the trimmed target column name, because ColumnHintModel trims it. At most one
         * hint is kept per target column.
         */
        private final Map<String, ColumnHintModel> columnHintsTgt = new HashMap<String, ColumnHintModel>();

        /**
         * Create a new entity hint model.
         *
         * @param sourceName  source entity name
         * @param targetName  target entity name
         * @param columnHints column hints
         */
        public EntityHintModel(String sourceName, String targetName, RdmColumnAlterHint[] columnHints) {
            // Both names are trimmed. A null or whitespace-only name fails the assertion, so both
            // fields are always non-empty.
            this.sourceName = StringUtil.trimToNull(sourceName);
            AssertUtil.assertNotNull(this.sourceName, "alter-hint problem: entity's sourceName value is empty");
            this.targetName = StringUtil.trimToNull(targetName);
            AssertUtil.assertNotNull(this.targetName, "alter-hint problem: entity's targetname value is empty");

            // A null array gives an entity hint with no column hints.
            if (columnHints != null) {
                for (RdmColumnAlterHint hint : columnHints) {
                    String sColName = StringUtil.trimToNull(hint.getSourceName());
                    String sColExpr = StringUtil.trimToNull(hint.getExpression());
                    // This check runs before the hint is added, because addColumnHint itself would
                    // silently replace an existing hint.
                    if (columnHintsTgt.get(StringUtil.trimToNull(hint.getTargetName())) != null) {
                        throw new IllegalStateException("Multiple hints are defined for the target column '" + hint.getTargetName()
                                + "' in the target entity '" + this.targetName + "'");
                    }
                    // Exactly one of sourceName and expression must be given. Both are trimmed
                    // first, so a whitespace-only value counts as missing.
                    if (sColName != null && sColExpr != null) {
                        throw new IllegalStateException("Invalid column hint, both 'sourceName' and 'expression' is defined for the column");
                    }
                    if (sColName == null && sColExpr == null) {
                        throw new IllegalStateException("Invalid column hint, neither 'sourceName' nor 'expression' is defined for the column");
                    }
                    // After this step every column hint carries an expression only, whichever
                    // attribute the file used.
                    if (sColName != null) {
                        // value for the source name is present, convert it to expression
                        sColExpr = ColumnHintModel.convertNameToExpression(sColName);
                    }
                    // permissionsFrom is passed on untrimmed and may be null.
                    ColumnHintModel model = new ColumnHintModel(sColExpr, hint.getTargetName(), hint.getPermissionsFrom());
                    addColumnHint(model);
                }
            }
        }

        /**
         * Returns column hint defined for a target column.
         *
         * @param columnName target column name
         * @return hint for the target column or null
         */
        public ColumnHintModel getColumnHintForTarget(String columnName) {
            return columnHintsTgt.get(columnName);
        }

        /**
         * Gets source name of the entity.
         *
         * @return name of the source entity
         */
        public String getSourceName() {
            return sourceName;
        }

        /**
         * Gets target name of the entity.
         *
         * @return name of the target entity
         */
        public String getTargetName() {
            return targetName;
        }

        /**
         * Adds column hint for the entity.
         *
         * @param columnHint hint to be added
         */
        public void addColumnHint(ColumnHintModel columnHint) {
            // Replaces any hint already stored for the same target column.
            columnHintsTgt.put(columnHint.getTargetName(), columnHint);
        }

        /**
         * @return true if both names for the entity are same.
         */
        public boolean hasSameEntityNames() {
            return AlterUtils.compareNames(sourceName, targetName);
        }

        /**
         * Return ID of the hint
         *
         * @return source name + target name.
         */
        public String getId() {
            // Plain concatenation with no separator; for example, source "CUST" and target
            // "CLIENT" give "CUSTCLIENT".
            return sourceName + targetName;
        }

        /**
         * Returns all column hints defined.
         *
         * @return all column hints defined for target columns.
         */
        public List<ColumnHintModel> getColumnHints() {
            // Returns a new list, so changing it does not change the hint. The order follows the
            // HashMap, not the order in the file.
            return new ArrayList<ColumnHintModel>(columnHintsTgt.values());
        }
    }

    /**
     * Model of a column hint
     *
     */
    public static class ColumnHintModel {
        private final String expression;
        private final String targetName;
        private final String permissionsColumn;

        /**
         * Creates column hint with required attributes.
         *
         * @param expression expression to evaluate for the column.
         * @param targetName target name for the column
         * @param permissionsSourceColumn source column the permissions are taken from, or null
         */
        public ColumnHintModel(String expression, String targetName, String permissionsSourceColumn) {
            // Trimmed. A null or blank expression or target name fails the assertion.
            this.expression = StringUtil.trimToNull(expression);
            AssertUtil.assertNotNull(this.expression, "alter-hint problem: column's expression is empty");
            this.targetName = StringUtil.trimToNull(targetName);
            AssertUtil.assertNotNull(this.targetName, "alter-hint problem: column's targetName is empty");
            // Stored as given: not trimmed and possibly null.
            permissionsColumn = permissionsSourceColumn;
        }

        /**
         * @return the expression
         */
        public String getExpression() {
            return expression;
        }

        /**
         * @return the targetName
         */
        public String getTargetName() {
            return targetName;
        }

        /**
         * Converts name of needed source column to an expression. The name is used as the expression unchanged.
         *
         * @param columnName source column name
         * @return expression
         */
        public static String convertNameToExpression(String columnName) {
            // Identity mapping; a source column name is itself a valid expression.
            return columnName;
        }

        /**
         * Null when no permission source is set. Only these non-null values are checked by
         * validateToSource.
         */
        public String getPermissionsSourceColumn() {
            return permissionsColumn;
        }
    }
}
