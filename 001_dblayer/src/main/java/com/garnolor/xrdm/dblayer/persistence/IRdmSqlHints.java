/*
 * Appends a hint to a builder only when it is present and is an RdmSqlTextHint; any other hint
 * type adds nothing.
 */
package com.garnolor.xrdm.dblayer.persistence;

import java.util.Optional;

public interface IRdmSqlHints {

    public static void appendHint(Optional<IRdmSqlHints> hint, IRdmSqlBuilder b) {
        hint.ifPresent(hintInner -> appendHint(b, hintInner));
    }

    public static void appendHint(IRdmSqlBuilder b, IRdmSqlHints hintInner) {
        if (hintInner instanceof RdmSqlTextHint) {
            b.append(((RdmSqlTextHint)hintInner).getHint());
        }
    }
}
