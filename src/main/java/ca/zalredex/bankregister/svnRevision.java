package ca.zalredex.bankregister;

// supply revision from svn
public class svnRevision {
    /**
     * Compile-time constants, so classes using them inline the values when compiled.
     */
    public static final String revision    ="1411";
    public static final String lastChangedDate   ="31 Oct 2017";
}
