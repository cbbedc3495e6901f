// Stand-in for the host's validation library (dec): the numeric limits of the attributes.
package dec;

public class DECConst {
    /** Cel mai mare numar de n cifre (LONG_n); LONG_0 = 0. */
    public static final long LONG_0 = 0L;
    public static final long LONG_10 = 9999999999L;
    public static final long LONG_15 = 999999999999999L;
    public static final long LONG_18 = 999999999999999999L;
}
