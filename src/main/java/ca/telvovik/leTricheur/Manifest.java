/*
 * Holds one permission-name constant: the C2D_MESSAGE permission, qualified by this package's
 * name.
 */
package ca.telvovik.leTricheur;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="ca.telvovik.leTricheur.permission.C2D_MESSAGE";
    }
}
