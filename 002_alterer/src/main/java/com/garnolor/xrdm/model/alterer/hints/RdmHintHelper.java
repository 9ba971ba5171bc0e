package com.garnolor.xrdm.model.alterer.hints;

import com.garnolor.dqc.commons.util.StringUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * Helper class for convenient loading of the alter-hints file.
 * 
 */
public class RdmHintHelper {

    /**
     * Loads hint configuration from the <code>config</code> model into <code>model</code>.
     * 
     * @param config configuration file
     * @param model meta model
     */
    public static void loadHints(RdmAlterHints config, AlterHintsModel model) {
        // A null config, or one with no entities, leaves the model unchanged, so running without
        // hints is allowed.
        if (config == null || config.getEntities() == null) {
            return;
        }
        // Duplicates are tracked by raw, untrimmed names. Names that differ only in surrounding
        // spaces are caught later by addEntityHint, which keys by trimmed names.
        Set<String> sources = new HashSet<String>();
        Set<String> targets = new HashSet<String>();
        for (RdmEntityAlterHint hint : config.getEntities()) {
            // basic check
            if (StringUtil.trimToNull(hint.getSourceName()) == null) {
                throw new IllegalStateException("Invalid hint, 'sourceName' value missing");
            }
            if (StringUtil.trimToNull(hint.getTargetName()) == null) {
                throw new IllegalStateException("Invalid hint, 'targetName' value missing");
            }

            // Checked before any set or model update, so the error names the file's own duplicate.
            if (sources.contains(hint.getSourceName())) {
                throw new IllegalStateException("Multiple hints defined for source entity '" + hint.getSourceName() + "'");
            }
            if (targets.contains(hint.getTargetName())) {
                throw new IllegalStateException("Multiple hints defined for target entity '" + hint.getTargetName() + "'");
            }
            sources.add(hint.getSourceName());
            targets.add(hint.getTargetName());

            // If the model already holds a hint with the same trimmed source or target name,
            // addEntityHint throws.
            model.addEntityHint(new AlterHintsModel.EntityHintModel(hint.getSourceName(), hint.getTargetName(), hint.getColumns()));
        }
    }
}
