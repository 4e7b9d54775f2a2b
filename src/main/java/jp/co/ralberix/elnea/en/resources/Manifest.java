/*
 * Holds the same C2D_MESSAGE permission name as a constant in this resources package.
 */
package jp.co.ralberix.elnea.en.resources;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.co.ralberix.elnea.en.permission.C2D_MESSAGE";
    }
}
