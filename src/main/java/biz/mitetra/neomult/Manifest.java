package biz.mitetra.neomult;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Permission name scoped to this application's package, as declared in the manifest.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "biz.mitetra.neomult.permission.C2D_MESSAGE";
    }
}
