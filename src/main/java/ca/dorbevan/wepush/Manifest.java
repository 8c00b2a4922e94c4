/*
 * Holds one permission-name constant, whose string value is exactly the same text as its own field
 * name.
 */
package ca.dorbevan.wepush;

public final class Manifest {
    public static final class permission {
        public static final String dollar_openBracket_applicationId_closeBracket="dollar_openBracket_applicationId_closeBracket";
    }
}
