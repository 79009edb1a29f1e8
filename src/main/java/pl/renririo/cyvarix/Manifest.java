package pl.renririo.cyvarix;

/**
 * Holds the C2D_MESSAGE permission name under this app's package.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "pl.renririo.cyvarix.permission.C2D_MESSAGE";
    }
}
