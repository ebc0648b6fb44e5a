/*
 * Exposes the package's C2D_MESSAGE permission name as a constant.
 */
package jp.valdefen.cr2;

public final class Manifest {
    public static final class permission {

        public static final String C2D_MESSAGE="jp.valdefen.cr2.permission.C2D_MESSAGE";
    }

}
